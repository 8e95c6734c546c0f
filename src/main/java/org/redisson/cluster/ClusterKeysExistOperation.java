/*
 * Checks which keys exist across the cluster nodes and returns one 0 or 1 flag per key, in the
 * order the keys were given. The constructor groups the keys by node through MapKeyBatch and
 * registers those nodes as targets. Each node replies with a list of flags that lines up with that
 * node's keys. onNodeResult merges these flags into an insertion-ordered map, and onSuccess
 * returns that map's values as a list.
 */
package org.redisson.cluster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.RedissonObject;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class ClusterKeysExistOperation extends MultiNodeOperation<List<Long>> {

    protected final MapKeyBatch params;
    /**
     * LinkedHashMap keeps the input key order, so result position i matches key i. Duplicate keys
     * collapse into one entry, and the result list is then shorter than the key list.
     */
    private final Map<Object, Long> res = new LinkedHashMap<>();
    
    public ClusterKeysExistOperation(RedissonObject object, List<?> keys, CommandAsyncExecutor executor, int slots) {
        // Starts with an empty slot set. The inherited names collection can only be filled after
        // params has grouped the keys.
        super(new HashSet<>(), executor);
        this.params = new MapKeyBatch(object, keys, executor.getConnectionManager().getSlotGenerator(), slots);
        names.addAll(params.getNodeEntries());
        for (Object k : keys) {
            res.put(k, 0L);
        }
    }

    @Override
    protected void onNodeResult(List<ClusterNodeSlot> commandNodeSlots, List<?> commandResults) {
        for (int i = 0; i < commandNodeSlots.size(); i++) {
            ClusterNodeSlot nodeSlot = commandNodeSlots.get(i);
            // The iteration order of this key set must match the order of the flags in the node's
            // reply, because index pairs them by position.
            Set<Object> keys = params.getKeysOfSlot(nodeSlot.getNodeAddress());
            List<Long> nodeResult = (List<Long>) commandResults.get(i);
            int index = 0;
            for (Object key : keys) {
                // Once a key is set to 1 it stays 1. For example, if one node reports 0 and
                // another reports 1, the key ends as 1.
                if (nodeResult.get(index) == 1 && res.get(key) == 0) {
                    res.put(key, 1L);
                }
                index++;
            }
        }
    }

    @Override
    protected void onSuccess(RPromise<List<Long>> result) {
        List<Long> finalResult = new ArrayList<>(res.values());
        result.trySuccess(finalResult);
    }

}
