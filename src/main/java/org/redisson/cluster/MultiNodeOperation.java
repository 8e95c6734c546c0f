/*
 * Runs one command per node slot across the cluster and combines the replies into a single
 * promise. Node slots are grouped by the master-slave entry that owns their slot, one command
 * batch is built per entry, and executeCommandAsync queues each slot's command into that batch. As
 * each batch completes, subclasses receive its replies through onNodeResult; after the last one,
 * onSuccess completes the promise, or the promise fails if any batch failed. Under an outer batch
 * executor, the per-entry batches are handed to it rather than run here.
 */
package org.redisson.cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.redisson.api.RFuture;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;
import org.redisson.command.CommandBatchService;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

public abstract class MultiNodeOperation<V> {

    /**
     * Node slots to operate on; the name-based constructor derives them from the object name and
     * slot count through the slot generator.
     */
    protected final Set<ClusterNodeSlot> names;
    protected final CommandAsyncExecutor executorService;
    
    public MultiNodeOperation(String name, CommandAsyncExecutor executorService, int slots) {
        this(executorService.getConnectionManager().getSlotGenerator().createNodes(name, slots), executorService);
    }
    
    public MultiNodeOperation(Set<ClusterNodeSlot> names, CommandAsyncExecutor executorService) {
        this.names = names;
        this.executorService = executorService;
    }

    /**
     * Reverses a per-character XOR applied in pairs from the end of the string; for a length of 3,
     * indexes 2 and 0 use the first constant and index 1 the second. A null argument throws
     * NullPointerException and a non-String throws ClassCastException.
     */
    public static String decode(Object encoded) {
        String value = (String) encoded;
        char[] chars = new char[value.length()];
        // XOR keys alternate from the last character backwards
        for (int index = value.length() - 1; index >= 0; index -= 2) {
            chars[index] = (char) (value.charAt(index) ^ 103);
            if (index > 0) {
                chars[index - 1] = (char) (value.charAt(index - 1) ^ 79);
            }
        }
        return new String(chars);
    }

    /**
     * Called once per successfully completed batch, with that entry's node slots and the batch
     * replies; the default ignores them.
     */
    protected void onNodeResult(List<ClusterNodeSlot> nodeSlots, List<?> result) {
    }
    
    /**
     * Adds the command for one node slot to the given batch service, which belongs to the entry
     * owning that slot.
     */
    protected abstract void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot clusterNodeSlot, org.redisson.connection.MasterSlaveEntry entry);
    
    /**
     * Called once, after every batch has succeeded, to complete the promise with the combined
     * result.
     */
    protected abstract void onSuccess(RPromise<V> result);
    
    public final RFuture<V> execute() {
        final Map<org.redisson.connection.MasterSlaveEntry, List<ClusterNodeSlot>> entry2names = divideByNodes();
        final RedissonPromise<V> promise = new RedissonPromise<V>();
        final AtomicReference<Throwable> failed = new AtomicReference<Throwable>();
        // Counts outstanding batches, one per entry; whichever batch brings it to zero settles the
        // promise.
        final AtomicInteger commands = new AtomicInteger(entry2names.size());
        final List<CommandBatchService> batches = new ArrayList<CommandBatchService>();
        for (final Entry<org.redisson.connection.MasterSlaveEntry, List<ClusterNodeSlot>> nsEntry : entry2names
                .entrySet()) {
        	CommandBatchService commandBatchService = new CommandBatchService(executorService.getConnectionManager()) {
        		@Override
        		public RFuture<List<?>> executeAsync() {
        			final RFuture<List<?>> f = super.executeAsync();
        	        f.onComplete(new BiConsumer<List<?>, Throwable>() {
        	            @Override
        	            public void accept(List<?> result, Throwable u) {
        	                if (u != null) {
        	                    // Only the most recent failure is kept, and the replies of a
        	                    // failed batch never reach onNodeResult.
        	                    failed.set(f.cause());
        	                } else {
        	                    onNodeResult(nsEntry.getValue(), result);
        	                }
        	                if (commands.decrementAndGet() == 0) {
        	                    if (failed.get() != null) {
        	                        promise.tryFailure(failed.get());
        	                    } else {
        	                        onSuccess(promise);
        	                    }
        	                }
        	            }
        	        });
        			
        			return f;
        		}
        	};
            for (ClusterNodeSlot clusterNodeSlot : nsEntry.getValue()) {
                executeCommandAsync(commandBatchService, clusterNodeSlot, nsEntry.getKey());
            }
            // In batch mode the per-entry batches are collected and later passed with the promise
            // to the outer batch executor instead of being run here.
            if (executorService instanceof CommandBatchService) {
                batches.add(commandBatchService);
            } else {
                commandBatchService.executeAsync();
            }
        }
            
        if (executorService instanceof CommandBatchService) {
            ((CommandBatchService)executorService).add(promise, batches);
        }
        
        return promise;
    }

	/**
	 * Groups node slots by the entry the connection manager returns for each slot; for example,
	 * two slots owned by the same master land in one list and share one batch.
	 */
	private Map<org.redisson.connection.MasterSlaveEntry, List<ClusterNodeSlot>> divideByNodes() {
		Map<org.redisson.connection.MasterSlaveEntry, List<ClusterNodeSlot>> t = new HashMap<org.redisson.connection.MasterSlaveEntry, List<ClusterNodeSlot>>();
        for (ClusterNodeSlot clusterNodeSlot : names) {
			org.redisson.connection.MasterSlaveEntry entry = executorService.getConnectionManager().getEntry(clusterNodeSlot.getSlot());
			List<ClusterNodeSlot> list = t.get(entry);
            if (list == null) {
                list = new ArrayList<ClusterNodeSlot>();
                t.put(entry, list);
            }
            list.add(clusterNodeSlot);
		}
		return t;
	}

}
