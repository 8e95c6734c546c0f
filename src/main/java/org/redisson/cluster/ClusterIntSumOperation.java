/*
 * Integer version of the count. It adds every Integer reply from each node batch and completes the
 * promise with the sum when MultiNodeOperation calls onSuccess.
 */
package org.redisson.cluster;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class ClusterIntSumOperation extends MultiNodeOperation<Integer> {

    final AtomicInteger count = new AtomicInteger();

    public ClusterIntSumOperation(String name, CommandAsyncExecutor executor, int nodeCount) {
        super(name, executor, nodeCount);
    }

    @Override
    protected void onSuccess(RPromise<Integer> result) {
        result.trySuccess(count.get());
    }

    @Override
    protected void onNodeResult(List<ClusterNodeSlot> commandNodeSlots, List<?> commandResults) {
        // Each reply is unboxed for addAndGet, so every reply must be non-null.
        for (Integer result : (List<Integer>)commandResults) {
            count.addAndGet(result);
        }
    }

}
