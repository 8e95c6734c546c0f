/*
 * Adds up the Long replies from a command that runs across several cluster nodes and returns one
 * count. MultiNodeOperation passes each batch of node replies to onNodeResult, which adds them to
 * a shared total. onSuccess then completes the promise with that total.
 */
package org.redisson.cluster;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class ClusterCountOperation extends MultiNodeOperation<Long> {

    /**
     * The total is shared by every batch. AtomicLong makes each addAndGet atomic, so concurrent
     * batches cannot lose updates.
     */
    protected final AtomicLong count = new AtomicLong();
    
    public ClusterCountOperation(String name, CommandAsyncExecutor executor, int nodeCount) {
        super(name, executor, nodeCount);
    }

    public ClusterCountOperation(Set<ClusterNodeSlot> nodeSlots, CommandAsyncExecutor executor) {
        super(nodeSlots, executor);
    }

    @Override
    protected void onNodeResult(List<ClusterNodeSlot> commandNodeSlots, List<?> commandResults) {
        for (Long result : (List<Long>) commandResults) {
            // A null reply is skipped, so it adds zero. For example, replies 3, null and 4 give 7.
            if (result != null) {
                count.addAndGet(result);
            }
        }
    }

    @Override
    protected void onSuccess(RPromise<Long> result) {
        result.trySuccess(count.get());
    }
    
}
