/*
 * Merges the map replies from several cluster nodes into one concurrent map. The promise is
 * completed with that map once onSuccess is called.
 */
package org.redisson.cluster;

import io.netty.util.internal.PlatformDependent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class ClusterMapCollector<K, V> extends MultiNodeOperation<Map<K, V>> {

    /**
     * A concurrent map tolerates putAll calls from several threads at once. When two replies
     * contain the same key, the value that is put last wins.
     */
    private final Map<K, V> map = PlatformDependent.newConcurrentHashMap();
    
    public ClusterMapCollector(String name, CommandAsyncExecutor executor, int nodeCount) {
        super(name, executor, nodeCount);
    }

    public ClusterMapCollector(Set<ClusterNodeSlot> nodeSlots, CommandAsyncExecutor executor) {
        super(nodeSlots, executor);
    }

    @Override
    protected void onNodeResult(List<ClusterNodeSlot> commandNodeSlots, List<?> commandResults) {
        for (Object result : commandResults) {
            Map<K, V> nodeMap = (Map<K, V>) result;
            map.putAll(nodeMap);
        }
    }

    @Override
    protected void onSuccess(RPromise<Map<K, V>> result) {
        // Completes the promise with this live map itself, not with a copy.
        result.trySuccess(map);
    }

}
