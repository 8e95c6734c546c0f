/*
 * A bit set split across cluster slots: each bit index is routed by the slot generator to one
 * per-slot key, and single-bit reads and writes go only to that key. Whole-set work (bit count,
 * bitwise operations, expiry, delete, rename, exists) runs on every slot key, through
 * KeyOperations or an anonymous multi-node operation. Bulk writes build a second instance over a
 * CommandBatchService, so its setAsync calls are collected and then sent by one executeAsyncVoid
 * call. Calls that need the set as one contiguous value (byte export, asBitSet, length, size, not)
 * throw UnsupportedOperationException.
 */
package org.redisson;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RClusteredBitSet;
import org.redisson.api.RFuture;
import org.redisson.client.codec.LongCodec;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.convertor.BooleanReplayConvertor;
import org.redisson.client.protocol.convertor.VoidReplayConvertor;
import org.redisson.cluster.ClusterCountOperation;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.KeyOperations;
import org.redisson.cluster.VoidMultiNodeOperation;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;
import org.redisson.command.CommandBatchService;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.misc.RedissonPromise;
import org.redisson.misc.TransferListener;
import org.redisson.transaction.xa.XATransactionLog;

public class RedissonClusteredRoaringModuleBitSet extends RedissonBitSet implements RClusteredBitSet {

    /**
     * Handles key-level commands for this name across its slots, built from the same name,
     * executor and slot count as the rest of the object.
     */
    final KeyOperations clusterCommon;

    public RedissonClusteredRoaringModuleBitSet(CommandAsyncExecutor commandExecutor, String name){
        super(commandExecutor, name);
        // Reads this.commandExecutor after the superclass constructor has set it, so the helper
        // sends through the same executor, including a batch executor when the instance is built
        // inside a bulk setAsync.
        clusterCommon = new KeyOperations(name, this.commandExecutor, getSlots());
    }

    @Override
    public RFuture<Boolean> expireAsync(long timeToLive, TimeUnit timeUnit) {
        return clusterCommon.expire(timeToLive, timeUnit);
    }

    @Override
    public RFuture<byte[]> toByteArrayAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BitSet asBitSet() {
        throw new UnsupportedOperationException();
    }

    private static final RedisStrictCommand<Boolean> GETBIT = new RedisStrictCommand<Boolean>(KeyOperations.decode(""), new BooleanReplayConvertor());

    @Override
    public RFuture<Boolean> getAsync(long bitIndex) {
        // The slot is chosen from the bit index, not from the name alone, so neighbouring bits can
        // live on different nodes; the returned node address serves both as the routing key and as
        // the command's key argument.
        ClusterNodeSlot nodeSlot = getSlotGenerator().nodeByLong(getName(), getSlots(), bitIndex);
        return commandExecutor.readAsync(nodeSlot.getNodeAddress(), codec, GETBIT, nodeSlot.getNodeAddress(), bitIndex);
    }

    private static final RedisStrictCommand<Boolean> SETBIT = new RedisStrictCommand<Boolean>(KeyOperations.decode(""), new BooleanReplayConvertor());

    @Override
    public RFuture<Boolean> setAsync(long offset, boolean value) {
        ClusterNodeSlot nodeSlot = getSlotGenerator().nodeByLong(getName(), getSlots(), offset);
        // The value is sent as 1 or 0 and encoded with LongCodec rather than the set's codec.
        return commandExecutor.writeAsync(nodeSlot.getNodeAddress(), LongCodec.INSTANCE, SETBIT, nodeSlot.getNodeAddress(), offset, value ? 1 : 0);
    }

    private static final RedisStrictCommand<Long> BITCOUNT = new RedisStrictCommand<Long>(KeyOperations.decode((Object) ""));

    @Override
    public RFuture<Long> cardinalityAsync() {
        // Sends the count command to every slot key and lets ClusterCountOperation merge the
        // per-slot replies into one Long.
        return new ClusterCountOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry c) {
                executorService.readAsync(c, codec, BITCOUNT, slot.getNodeAddress());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> clearExpireAsync() {
        return clusterCommon.persist();
    }

    @Override
    public RFuture<Long> lengthAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RFuture<Void> clearAsync() {
        // Adapts deleteAsync to Void: a delete failure is passed on, and any delete reply, whether
        // or not a key existed, completes the result with null.
        final RedissonPromise<Void> result = new RedissonPromise<>();
        deleteAsync().onComplete((r, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }
            result.trySuccess(null);
        });
        return result;
    }

    @Override
    public RFuture<Void> setAsync(BitSet bs) {
        // Commands issued through this batch-backed copy are only collected here; they are sent
        // when executeAsyncVoid runs after the delete below.
        CommandBatchService batchService = new CommandBatchService(commandExecutor.getConnectionManager());
        RedissonClusteredRoaringModuleBitSet bitSet = new RedissonClusteredRoaringModuleBitSet(batchService, getName());

        int i = 0;
        // nextSetBit walks only the set bits, e.g. for bits {2, 5}: i=0 finds 2, i=3 finds 5, i=6
        // returns -1 and stops; an empty BitSet queues nothing, so the call then only deletes.
        while ((i = bs.nextSetBit(i)) != -1) {
            bitSet.setAsync(i++, true);
        }

        final RedissonPromise<Void> result = new RedissonPromise<>();
        // The delete must finish before the batch is sent, so old bits are cleared first; if the
        // delete fails, the batch is never executed and the result fails.
        deleteAsync().onComplete((res, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }

            RFuture<Void> bitsFuture = batchService.executeAsyncVoid();
            bitsFuture.onComplete(new TransferListener<>(result));
        });
        return result;
    }

    @Override
    public RFuture<Void> setAsync(long fromIndex, long toIndex) {
        return setAsync(fromIndex, toIndex, true);
    }

    @Override
    public RFuture<Void> setAsync(long fromIndex, long toIndex, boolean value) {
        CommandBatchService batchService = new CommandBatchService(commandExecutor.getConnectionManager());
        RedissonClusteredRoaringModuleBitSet bitSet = new RedissonClusteredRoaringModuleBitSet(batchService, getName());

        // Queues one command per index in the half-open range, e.g. 3..6 writes bits 3, 4 and 5;
        // fromIndex >= toIndex queues nothing, and unlike setAsync(BitSet) nothing is deleted
        // first.
        for (long i = fromIndex; i < toIndex; i++) {
            bitSet.setAsync(i, value);
        }
        return batchService.executeAsyncVoid();
    }

    @Override
    public RFuture<Void> clearAsync(long fromIndex, long toIndex) {
        return setAsync(fromIndex, toIndex, false);
    }

    @Override
    public RFuture<Void> notAsync() {
        throw new UnsupportedOperationException();
    }

    private static final RedisStrictCommand<Void> BITOP = new RedisStrictCommand<Void>(KeyOperations.decode((Object) ""), new VoidReplayConvertor());

    @Override
    protected RFuture<Void> opAsync(String op, String... keys) {

        // Runs the operation separately in each slot: this set's slot key is used, and every
        // source key is mapped to the same slot number, so bits are combined slot by slot.
        return new VoidMultiNodeOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService executorService, ClusterNodeSlot slot, MasterSlaveEntry c) {
                List<Object> args = new ArrayList<>();
                args.add(op);
                args.add(slot.getNodeAddress());
                // This set's slot key is added twice, right after the operation name and before
                // any mapped source keys.
                args.add(slot.getNodeAddress());

                // When op matches the string from XATransactionLog.xorDecode (compared ignoring
                // case), the given keys are not appended and only this set's own slot key is
                // passed.
                if (!op.equalsIgnoreCase(XATransactionLog.xorDecode(""))) {
                    for (String key : keys) {
                        key = getSlotGenerator().getNodeAddress(key, slot.getSlot());
                        args.add(key);
                    }
                }

                executorService.writeAsync(c, codec, BITOP, args.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Long> sizeAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RFuture<Boolean> isExistsAsync() {
        return clusterCommon.exists();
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
    public RFuture<Boolean> expireAtAsync(long timestamp) {
        return clusterCommon.expireAt(timestamp);
    }

    @Override
    public RFuture<Void> renameAsync(String newName) {
        return clusterCommon.updateSlot(newName);
    }
}
