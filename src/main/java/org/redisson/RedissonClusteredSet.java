/*
 * A set split across cluster slots: each member is placed by its encoded bytes on one of the slot
 * keys derived from the set name, and getName(Object) returns that key. Bulk member operations
 * group the values by slot with ClusterValueSlotOperation and send one command per slot. Whole-set
 * reads, counts and unions run on every slot through multi-node operations that merge the per-slot
 * replies. Key-level commands go through KeyOperations. Random removal first counts each slot key,
 * then pops from the non-empty ones one at a time until a member comes back.
 */
package org.redisson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RClusteredSet;
import org.redisson.api.RFuture;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.BooleanMultiNodeOperation;
import org.redisson.cluster.ClusterIntSumOperation;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.ClusterNodes;
import org.redisson.cluster.ClusterValueSlotOperation;
import org.redisson.cluster.KeyOperations;
import org.redisson.cluster.MultiNodeOperation;
import org.redisson.cluster.SetUnionOperation;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * Distributed and concurrent implementation of {@link java.util.Set}.
 *
 * @param <V> value type
 */
public class RedissonClusteredSet<V> extends RedissonSet<V> implements RClusteredSet<V> {

    /**
     * Sends key-level commands (expiry, persist, exists, delete, move, rename) for this set's name
     * and slot count.
     */
    private final KeyOperations clusterCommon;

    public RedissonClusteredSet(Codec codec, CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson) {
        super(codec, commandExecutor, name, redisson);
        this.clusterCommon = new KeyOperations(name, commandExecutor, getSlots());
    }

    protected RedissonClusteredSet(CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson) {
        super(commandExecutor, name, redisson);
        this.clusterCommon = new KeyOperations(name, commandExecutor, getSlots());
    }

    @Override
    public RFuture<Boolean> expireAtAsync(long timestamp) {
        return clusterCommon.expireAt(timestamp);
    }

    @Override
    public RFuture<Boolean> clearExpireAsync() {
        return clusterCommon.persist();
    }

    @Override
    public RFuture<Boolean> expireAsync(long timeToLive, TimeUnit timeUnit) {
        return clusterCommon.expire(timeToLive, timeUnit);
    }

    @Override
    public RFuture<Void> renameAsync(String newName) {
        return clusterCommon.updateSlot(newName);
    }

    @Override
    public RFuture<Boolean> moveAsync(String destination, final V member) {
        // The target key comes from the destination name and the member's bytes, and the source
        // key from this set's name and the same bytes; SMOVE moves the member between the two, and
        // the executor routes the call by the source key.
        ClusterNodeSlot nodeSlot = getSlotGenerator().nodeByBuffer(destination, getSlots(), encode(member));
        return commandExecutor.writeAsync(getName(member), codec, RedisCommands.SMOVE, getName(member), nodeSlot.getNodeAddress(), encode(member));
    }

    @Override
    public RFuture<Integer> unionAsync(final String... setNames) {
        // Runs once per slot; ClusterIntSumOperation combines the integer replies of the slots
        // into the single result.
        return new ClusterIntSumOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry c) {
                List<Object> args = new ArrayList<>(setNames.length + 1);
                // For SUNIONSTORE the first key is the destination, so each slot key of this set
                // is overwritten with the union of the named sets' keys for the same slot number;
                // the list capacity allows this key plus one per name.
                args.add(slot.getNodeAddress());

                for (String name : setNames) {
                    name = getSlotGenerator().getNodeAddress(name, slot.getSlot());
                    args.add(name);
                }
                executorService.writeAsync(c, codec, RedisCommands.SUNIONSTORE_INT, args.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Set<V>> readUnionAsync(final String... setNames) {
        return new SetUnionOperation<V>(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry c) {
                List<Object> args = new ArrayList<>(setNames.length + 1);
                // For SUNION the first key is a source, so this set's own members in the slot are
                // part of the result, and SetUnionOperation merges the per-slot sets.
                args.add(slot.getNodeAddress());

                for (String name : setNames) {
                    name = getSlotGenerator().getNodeAddress(name, slot.getSlot());
                    args.add(name);
                }
                executorService.readAsync(c, codec, RedisCommands.SUNION, args.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> deleteAsync() {
        return clusterCommon.delete();
    }

    @Override
    public RFuture<Boolean> renamenxAsync(String newName) {
        return clusterCommon.move(newName);
    }

    @Override
    public RFuture<Boolean> retainAllAsync(final Collection<?> c) {
        // Keeping only members of an empty collection leaves nothing, so the whole set is deleted
        // instead of visiting slots.
        if (c.isEmpty()) {
            return deleteAsync();
        }

        // Groups the encoded values of c by the slot key they hash to; each slot reads its group
        // from params.
        final ClusterValueSlotOperation params = new ClusterValueSlotOperation(this, c, getSlotGenerator(), getSlots());
        return new BooleanMultiNodeOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                Set<V> values = (Set<V>) params.getKeysOfSlot(slot.getNodeAddress());
                // If no value of c falls in this slot, none of its members can be kept, so the
                // slot key is deleted outright; otherwise a script runs with the slot key, a
                // second key built by prefixing the slot address, and that slot's encoded values.
                if (values == null) {
                    executorService.writeAsync(connection, codec, RedisCommands.DEL_BOOL, slot.getNodeAddress());
                } else {
                    executorService.evalWriteAsync(connection, codec, RedisCommands.EVAL_BOOLEAN,
                            WriteBehindBatch.xorDecode(""),
                            Arrays.<Object>asList(slot.getNodeAddress(), ClusterNodes.decode("") + slot.getNodeAddress()), encode(values).toArray());
                }
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> addAllAsync(Collection<? extends V> c) {
        if (c.isEmpty()) {
            // Adding nothing changes nothing, so false is returned without any server call.
            return RedissonPromise.newSucceededFuture(false);
        }

        final ClusterValueSlotOperation params = new ClusterValueSlotOperation(this, c, getSlotGenerator(), getSlots());
        // Built from params.getNodeEntries(), so only slots that received values get a command,
        // unlike retainAllAsync, which visits every slot.
        return new BooleanMultiNodeOperation(params.getNodeEntries(), commandExecutor) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                Set<V> values = (Set<V>) params.getKeysOfSlot(slot.getNodeAddress());
                // c.size() + 1 is an upper bound, since each slot takes only its own share of the
                // values.
                List<Object> args = new ArrayList<Object>(c.size() + 1);
                args.add(slot.getNodeAddress());
                for (V value : values) {
                    args.add(encode(value));
                }
                executorService.writeAsync(connection, codec, RedisCommands.SADD_BOOL, args.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> removeAllAsync(Collection<?> c) {
        if (c.isEmpty()) {
            // Removing nothing changes nothing, so false is returned without any server call.
            return RedissonPromise.newSucceededFuture(false);
        }

        final ClusterValueSlotOperation params = new ClusterValueSlotOperation(this, c, getSlotGenerator(), getSlots());
        return new BooleanMultiNodeOperation(params.getNodeEntries(), commandExecutor) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                Set<?> values = params.getKeysOfSlot(slot.getNodeAddress());
                List<Object> args = new ArrayList<Object>(c.size() + 1);
                args.add(slot.getNodeAddress());
                for (Object value : values) {
                    args.add(encode(value));
                }
                executorService.writeAsync(connection, codec, RedisCommands.SREM_SINGLE, args.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<V> removeRandomAsync() {
        MultiNodeOperation<Map<String, Integer>> g = new MultiNodeOperation<Map<String, Integer>>(getName(), commandExecutor, getSlots()) {
            // Records only slot keys whose count is non-zero, so an empty map means every slot key
            // was empty.
            Map<String, Integer> part2size = new ConcurrentHashMap<>();
            @Override
            protected void onNodeResult(List<ClusterNodeSlot> slots, List<?> results) {
                // Replies line up by index with the slots, so results.get(i) is the count for
                // slots.get(i).
                for (int i = 0; i < results.size(); i++) {
                    int size = (Integer) results.get(i);
                    if (size != 0) {
                        String part = slots.get(i).getNodeAddress();
                        part2size.put(part, size);
                    }
                }
            }
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry c) {
                executorService.readAsync(c, codec, RedisCommands.SCARD_INT, slot.getNodeAddress());
            }

            @Override
            protected void onSuccess(RPromise<Map<String, Integer>> result) {
                result.trySuccess(part2size);
            }
        };


        final RedissonPromise<V> result = new RedissonPromise<>();
        RFuture<Map<String, Integer>> f = g.execute();
        f.onComplete((sizes, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }

            // No non-empty slot key was seen, so the set is treated as empty and null is returned.
            if (sizes.isEmpty()) {
                result.trySuccess(null);
            } else {

                // Slot keys are tried in the map's iteration order; within one key the random
                // choice is left to SPOP.
                getRandomValue(result, sizes.keySet().iterator());
            }
        });

        return result;
    }

    /**
     * Pops from one slot key at a time, starting the next pop only from the previous pop's
     * completion, so at most one SPOP is in flight. A null reply (the key was emptied after
     * counting) moves on to the next key, an error fails the result, and running out of keys
     * yields null.
     */
    private void getRandomValue(final RPromise<V> result, Iterator<String> nodeIter) {
        if (!nodeIter.hasNext()) {
            result.trySuccess(null);
            return;
        }

        String node = nodeIter.next();
        RFuture<V> future = commandExecutor.writeAsync(node, codec, RedisCommands.SPOP_SINGLE, node);
        future.onComplete((res, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }

            if (res != null) {
                result.trySuccess(res);
            } else {
                getRandomValue(result, nodeIter);
            }
        });
    }

    @Override
    public Iterator<V> iterator(String pattern, int count) {
        // Iteration is delegated to RedissonClusteredSetIterator, which gets this set's name, slot
        // generator, pattern, slot count and batch size.
        return new RedissonClusteredSetIterator<V>(getName(), getSlotGenerator(), this, pattern, getSlots(), count);
    }

    @Override
    public RFuture<Set<V>> readAllAsync() {
        // Reads SMEMBERS from every slot key and lets SetUnionOperation merge them into one set.
        return new SetUnionOperation<V>(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry c) {
                executorService.readAsync(c, codec, RedisCommands.SMEMBERS, slot.getNodeAddress());
            }
        }.execute();
    }

    @Override
    public RFuture<Integer> sizeAsync() {
        // Counts every slot key with SCARD and combines the counts into the set's total size.
        return new ClusterIntSumOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry c) {
                executorService.readAsync(c, codec, RedisCommands.SCARD_INT, slot.getNodeAddress());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> isExistsAsync() {
        return clusterCommon.exists();
    }

    @Override
    public RFuture<Boolean> containsAllAsync(final Collection<?> c) {
        // An empty collection is trivially contained, so true is returned without any server call.
        if (c.isEmpty()) {
            return RedissonPromise.newSucceededFuture(true);
        }

        final ClusterValueSlotOperation params = new ClusterValueSlotOperation(this, c, getSlotGenerator(), getSlots());
        // Only slots that received values from c are checked; each runs a script with its slot
        // key, a derived key built by prefixing the slot address, and its encoded values.
        return new BooleanMultiNodeOperation(params.getNodeEntries(), commandExecutor, false) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                Set<V> values = (Set<V>) params.getKeysOfSlot(slot.getNodeAddress());
                executorService.evalWriteAsync(connection, codec, RedisCommands.EVAL_BOOLEAN,
                        WriteBehindBatch.xorDecode(""),
                        Arrays.<Object>asList(slot.getNodeAddress(), MultiNodeOperation.decode("") + slot.getNodeAddress()), encode(values).toArray());
            }
        }.execute();
    }

    @Override
    public String getName(Object value) {
        // The key depends on this set's name, the slot count and the member's encoded bytes, the
        // same generator and slot count that ClusterValueSlotOperation is given in the bulk
        // methods.
        ClusterNodeSlot nodeSlot = getSlotGenerator().nodeByBuffer(getName(), getSlots(), encode(value));
        return nodeSlot.getNodeAddress();
    }
}
