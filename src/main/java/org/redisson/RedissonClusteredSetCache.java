/*
 * Stores a set cache across several sorted-set keys, one per slot, each produced from the cache
 * name by the slot generator; a member goes to the key chosen from its encoded bytes, and its
 * score is the number written at insert time. Key-wide calls such as rename, expire, exists and
 * delete go to a shared KeyOperations object built from the name and slot count. Bulk member calls
 * group the values by slot key, send one command per key through a multi-node operation subclass,
 * and merge the replies. Reads, counts and iteration visit every slot key, whether or not it holds
 * values.
 */
package org.redisson;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RClusteredSetCache;
import org.redisson.api.RFuture;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.BooleanMultiNodeOperation;
import org.redisson.cluster.ClusterIntSumOperation;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.ClusterValueSlotOperation;
import org.redisson.cluster.KeyOperations;
import org.redisson.cluster.SetUnionOperation;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.eviction.EvictionScheduler;
import org.redisson.misc.RedissonPromise;

/**
 * Set-based cache implementation spread over cluster slot keys.
 * Uses score to store TTL value of each entry.
 * 
 * @see org.redisson.RedissonSetCache
 * 
 * @param <V> value type
 */
public class RedissonClusteredSetCache<V> extends RedissonSetCache<V> implements RClusteredSetCache<V> {

    /**
     * Built once from the name, executor and slot count, and used for every whole-cache key call,
     * so those calls act on all slot keys rather than one.
     */
    private final KeyOperations clusterCommon;

    public RedissonClusteredSetCache(Codec codec, EvictionScheduler evictionScheduler, CommandAsyncExecutor commandExecutor,
                                     String name, RedissonClient redisson) {
        // The eviction scheduler is not passed to the parent; instead each slot key from the slot
        // generator is registered with it below, under that key's address.
        super(codec, null, commandExecutor, name, redisson);
        clusterCommon = new KeyOperations(name, commandExecutor, getSlots());

        // The slot key list comes from the same generator and slot count as the other operations
        // here, so eviction covers the same keys the data is written to.
        for (ClusterNodeSlot node : getSlotGenerator().createNodes(name, getSlots())) {
            evictionScheduler.schedule(node.getNodeAddress(), 0);
        }
    }

    /**
     * Same set-up as the constructor above, but without an explicit codec.
     */
    public RedissonClusteredSetCache(EvictionScheduler evictionScheduler, CommandAsyncExecutor commandExecutor,
                                      String name, RedissonClient redisson) {
        super(null, commandExecutor, name, redisson);
        clusterCommon = new KeyOperations(name, commandExecutor, getSlots());

        for (ClusterNodeSlot node : getSlotGenerator().createNodes(name, getSlots())) {
            evictionScheduler.schedule(node.getNodeAddress(), 0);
        }
    }

    @Override
    public RFuture<Void> renameAsync(String newName) {
        // Rename goes through updateSlot so that every slot key is renamed, not only the base
        // name.
        return clusterCommon.updateSlot(newName);
    }

    @Override
    public RFuture<Boolean> renamenxAsync(String newName) {
        return clusterCommon.move(newName);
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
    public RFuture<Boolean> isExistsAsync() {
        return clusterCommon.exists();
    }

    @Override
    public RFuture<Boolean> containsAllAsync(Collection<?> values) {
        // An empty collection is trivially contained, so this returns true without contacting any
        // node.
        if (values.isEmpty()) {
            return RedissonPromise.newSucceededFuture(true);
        }

        // Groups the encoded values by the slot key each maps to; getNodeEntries gives the keys to
        // visit and getKeysOfSlot the values for one key.
        final ClusterValueSlotOperation params =
                new ClusterValueSlotOperation(this, values, getSlotGenerator(), getSlots());
        return new BooleanMultiNodeOperation(params.getNodeEntries(), commandExecutor, false) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executor, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                Set<Object> set = params.getKeysOfSlot(slot.getNodeAddress());
                List<Object> args = new ArrayList<Object>(values.size() + 1);
                // The current time in milliseconds goes first, ahead of that slot's encoded
                // values, so the script can compare it against the stored scores.
                args.add(System.currentTimeMillis());
                encode(args, set);

                executor.evalReadAsync(connection, codec, RedisCommands.EVAL_BOOLEAN,
                        WriteBehindBatch.xorDecode((Object) ""),
                        Collections.<Object>singletonList(slot.getNodeAddress()), args.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> addAllAsync(Collection<? extends V> values) {
        if (values.isEmpty()) {
            // Nothing to add, so the result is false and no command is sent.
            return RedissonPromise.newSucceededFuture(false);
        }

        final ClusterValueSlotOperation params =
                new ClusterValueSlotOperation(this, values, getSlotGenerator(), getSlots());
        // Computed once before dispatch, so every slot key receives the same score for this batch.
        final long score = NO_EXPIRY - System.currentTimeMillis();

        return new BooleanMultiNodeOperation(params.getNodeEntries(), commandExecutor) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executor, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                Set<Object> set = params.getKeysOfSlot(slot.getNodeAddress());
                // Arguments are the slot key followed by score/value pairs; for example, 3 values
                // in a slot give 1 + 3 * 2 = 7 arguments.
                List<Object> params = new ArrayList<Object>(set.size()  * 2 + 1);
                params.add(slot.getNodeAddress());
                for (Object value : set) {
                    ByteBuf objectState = encode(value);
                    params.add(score);
                    params.add(objectState);
                }
                executor.writeAsync(connection, codec, RedisCommands.ZADD_BOOL_RAW, params.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Set<V>> readAllAsync() {
        // Sends one range query per slot key, and SetUnionOperation merges the partial results
        // into one set.
        return new SetUnionOperation<V>(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executor, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                // Only members whose score lies between now and NO_EXPIRY, inclusive, are
                // returned.
                executor.readAsync(connection, codec, RedisCommands.ZRANGEBYSCORE, slot.getNodeAddress(), System.currentTimeMillis(), NO_EXPIRY);
            }
        }.execute();
    }

    /**
     * Encodes the element and hashes those bytes to a slot, so the same value always maps to the
     * same slot key for a fixed name and slot count.
     */
    @Override
    public String getName(Object element) {
        ByteBuf keyBuffer = encode(element);
        return getSlotGenerator().nodeByBuffer(getName(), getSlots(), keyBuffer).getNodeAddress();
    }

    @Override
    public RFuture<Boolean> removeAllAsync(Collection<?> values) {
        if (values.isEmpty()) {
            // Nothing to remove, so the result is false and no command is sent.
            return RedissonPromise.newSucceededFuture(false);
        }

        final ClusterValueSlotOperation params =
                new ClusterValueSlotOperation(this, values, getSlotGenerator(), getSlots());
        return new BooleanMultiNodeOperation(params.getNodeEntries(), commandExecutor) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executor, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                Set<Object> set = params.getKeysOfSlot(slot.getNodeAddress());

                // Arguments are the slot key followed by that slot's encoded members, which is the
                // form ZREM takes.
                List<Object> params = new ArrayList<Object>(values.size() + 1);
                params.add(slot.getNodeAddress());
                for (Object value : set) {
                    ByteBuf objectState = encode(value);
                    params.add(objectState);
                }
                executor.writeAsync(connection, codec, RedisCommands.ZREM, params.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> retainAllAsync(Collection<?> values) {
        // Keeping none of the values means dropping every member, so the whole cache is deleted
        // across all slots.
        if (values.isEmpty()) {
            return deleteAsync();
        }

        final ClusterValueSlotOperation params =
                new ClusterValueSlotOperation(this, values, getSlotGenerator(), getSlots(), true);
        final long score = NO_EXPIRY - System.currentTimeMillis();
        return new BooleanMultiNodeOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executor, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                Set<Object> set = params.getKeysOfSlot(slot.getNodeAddress());
                // A slot key with no retained values gets no lookup set, so the key is deleted
                // outright.
                if (set == null) {
                    executor.writeAsync(connection, codec, RedisCommands.DEL_BOOL, slot.getNodeAddress());
                    return;
                }

                // Unlike the other bulk calls, this loop encodes the full value collection, not
                // only this slot's subset, as score/value pairs.
                List<Object> params = new ArrayList<Object>(values.size() * 2);
                for (Object value : values) {
                    ByteBuf objectState = encode(value);
                    params.add(score);
                    params.add(objectState);
                }

                // The script gets two keys: the slot key, and a name built by prefixName from that
                // same slot address.
                executor.evalWriteAsync(connection, codec, RedisCommands.EVAL_BOOLEAN,
                        WriteBehindBatch.xorDecode((Object) ""),
                        Arrays.<Object>asList(slot.getNodeAddress(), prefixName(WriteBehindBatch.xorDecode(""), slot.getNodeAddress())), params.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Integer> sizeAsync() {
        // Sends ZCARD to each slot key and adds the integer replies.
        return new ClusterIntSumOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executor, ClusterNodeSlot slot, MasterSlaveEntry connection) {
                // ZCARD counts every member of the key, whatever its score.
                executor.readAsync(connection, codec, RedisCommands.ZCARD_INT, slot.getNodeAddress());
            }
        }.execute();
    }

    @Override
    public Iterator<V> iterator(String pattern, int count) {
        // The iterator walks the slot keys one after another, using this cache as the scan source.
        return new RedissonClusteredSetIterator<V>(getName(), getSlotGenerator(), this, pattern, getSlots(), count);
    }

    @Override
    public RFuture<Boolean> expireAtAsync(long timestamp) {
        // Like the other key-wide calls, the absolute expiry is applied through clusterCommon to
        // all slot keys.
        return clusterCommon.expireAt(timestamp);
    }

    @Override
    public RFuture<Boolean> deleteAsync() {
        // Delete goes through clusterCommon so every slot key is removed.
        return clusterCommon.delete();
    }

}
