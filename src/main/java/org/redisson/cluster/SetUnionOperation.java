/*
 * Merges the set replies from all node slots into one concurrent set, so a value returned by
 * several nodes appears once, and completes the promise with that set after all batches finish.
 */
package org.redisson.cluster;

import io.netty.util.internal.PlatformDependent;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class SetUnionOperation<V> extends MultiNodeOperation<Set<V>> {

    /**
     * Backed by a concurrent map so callbacks for different entries can add at the same time;
     * iteration order is unspecified.
     */
    private final Set<V> values = Collections.newSetFromMap(PlatformDependent.newConcurrentHashMap());

    public SetUnionOperation(Set<ClusterNodeSlot> nodeSlots, CommandAsyncExecutor executorService) {
        super(nodeSlots, executorService);
    }

    public SetUnionOperation(String name, CommandAsyncExecutor executorService, int slots) {
        super(name, executorService, slots);
    }

    @Override
    protected void onNodeResult(List<ClusterNodeSlot> nodeSlots, List<?> list) {
        for (Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
            Set<V> entries = (Set<V>) iterator.next();
            values.addAll(entries);
        }
    }

    @Override
    protected void onSuccess(RPromise<Set<V>> result) {
        result.trySuccess(values);
    }

}
