/*
 * Concatenates the collection replies from all node slots into one list and completes the promise
 * with it after every batch has finished. Duplicates are kept, and batches are appended in the
 * order they complete.
 */
package org.redisson.cluster;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;

public abstract class CollectionMultiNodeOperation<V> extends MultiNodeOperation<Collection<V>> {

    /**
     * Copy-on-write so batch callbacks can append without extra locking; this same list instance
     * is handed to the promise.
     */
    private final List<V> res = new CopyOnWriteArrayList<V>();
    
    public CollectionMultiNodeOperation(String name, CommandAsyncExecutor executorService, int slots) {
        super(name, executorService, slots);
    }

    public CollectionMultiNodeOperation(Set<ClusterNodeSlot> names, CommandAsyncExecutor executorService) {
        super(names, executorService);
    }

    @Override
    protected void onNodeResult(List<ClusterNodeSlot> nodeSlots, List<?> value) {
        for (Iterator<?> iterator = value.iterator(); iterator.hasNext();) {
            Collection<V> entry = (Collection<V>) iterator.next();
            res.addAll(entry);
        }
    }
    
    @Override
    protected void onSuccess(RPromise<Collection<V>> result) {
        result.trySuccess(res);
    }
    

}
