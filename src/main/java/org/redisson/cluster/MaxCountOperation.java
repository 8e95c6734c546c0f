/*
 * Takes the largest Long reply across all node slots as the result and skips null replies.
 */
package org.redisson.cluster;

import java.util.List;
import java.util.Set;

import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class MaxCountOperation extends MultiNodeOperation<Long> {

    /**
     * Starts at 0, so with no non-null replies, or only negative ones, the result is 0; updates
     * are synchronized because batch callbacks may overlap.
     */
    protected long count;
    
    public MaxCountOperation(String name, CommandAsyncExecutor executorService, int slots) {
        super(name, executorService, slots);
    }

    public MaxCountOperation(Set<ClusterNodeSlot> names, CommandAsyncExecutor executorService) {
        super(names, executorService);
    }

    @Override
    protected void onNodeResult(List<ClusterNodeSlot> nodeSlots, List<?> value) {
        for (Long v : (List<Long>)value) {
            if (v != null) {
                synchronized (this) {
                    if (count < v) {
                        count = v;
                    }
                }
            }
        }
    }

    @Override
    protected void onSuccess(RPromise<Long> result) {
        result.trySuccess(count);
    }
    

}
