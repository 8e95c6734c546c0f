/*
 * Ignores all node replies, since the base onNodeResult does nothing, and completes the promise
 * with null once every batch succeeds.
 */
package org.redisson.cluster;

import java.util.Set;

import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class VoidMultiNodeOperation extends MultiNodeOperation<Void> {

    public VoidMultiNodeOperation(String name, CommandAsyncExecutor executorService, int slots) {
        super(name, executorService, slots);
    }

    public VoidMultiNodeOperation(Set<ClusterNodeSlot> names, CommandAsyncExecutor executorService) {
        super(names, executorService);
    }

    @Override
    protected void onSuccess(RPromise<Void> result) {
        result.trySuccess(null);
    }

}
