/*
 * Reduces the Boolean replies of a multi-node operation to one Boolean. Each true reply is counted
 * as its batch completes, and once every batch has finished the result is either "at least one
 * true" or "true count equals the number of node slots", chosen by checkAtLeastTrue.
 */
package org.redisson.cluster;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class BooleanMultiNodeOperation extends MultiNodeOperation<Boolean> {

    /**
     * Fixed at construction; the name-based constructor always sets it to true.
     */
    final boolean checkAtLeastTrue;
    final AtomicInteger truesCount = new AtomicInteger();

    public BooleanMultiNodeOperation(String name, CommandAsyncExecutor executorService, int slots) {
        super(name, executorService, slots);
        checkAtLeastTrue = true;
    }

    public BooleanMultiNodeOperation(Set<ClusterNodeSlot> names, CommandAsyncExecutor executorService) {
        this(names, executorService, true);
    }
    public BooleanMultiNodeOperation(Set<ClusterNodeSlot> names, CommandAsyncExecutor executorService, boolean checkAtLeastTrue) {
        super(names, executorService);
        this.checkAtLeastTrue = checkAtLeastTrue;
    }

    @Override
    protected void onNodeResult(List<ClusterNodeSlot> nodeSlots, List<?> value) {
        for (Boolean result : (List<Boolean>) value) {
            if (result) {
                truesCount.incrementAndGet();
            }
        }
    }

    @Override
    protected void onSuccess(RPromise<Boolean> result) {
        boolean res = truesCount.get() > 0;
        if (!checkAtLeastTrue) {
            // Compares against the number of node slots, so with 3 slots and 2 true replies the
            // result is false here but true in at-least-one mode.
            res = names.size() == truesCount.get();
        }
        result.trySuccess(res);
    }

  

}
