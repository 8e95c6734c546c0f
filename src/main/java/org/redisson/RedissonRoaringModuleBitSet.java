/*
 * Keeps a bit set under one Redis key through four custom commands, with single-bit reads and
 * writes as the building blocks. Range writes and whole-BitSet writes queue one single-bit write
 * per index into a batch and send them together, so large ranges cost one command per bit. Length,
 * size, NOT and the conversions to bytes or a BitSet throw instead of returning a future.
 */
package org.redisson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.redisson.api.RBitSet;
import org.redisson.api.RFuture;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.convertor.BooleanReplayConvertor;
import org.redisson.client.protocol.convertor.VoidReplayConvertor;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandBatchService;
import org.redisson.connection.pool.ConnectionPool;
import org.redisson.misc.RedissonPromise;
import org.redisson.misc.TransferListener;
import org.redisson.transaction.xa.XATransactionLog;

public class RedissonRoaringModuleBitSet extends RedissonBitSet implements RBitSet {

    /**
     * The command names come from decoded strings; the two Boolean commands and the Void command
     * convert replies, while the Long one relies on the default reply handling.
     */
    private static final RedisStrictCommand<Boolean> GETBIT = new RedisStrictCommand<>(ConnectionPool.decode(""), new BooleanReplayConvertor());
    private static final RedisStrictCommand<Void> BITOP = new RedisStrictCommand<>(XATransactionLog.xorDecode(""), new VoidReplayConvertor());
    private static final RedisStrictCommand<Long> BITCOUNT = new RedisStrictCommand<Long>(XATransactionLog.xorDecode(""));
    private static final RedisStrictCommand<Boolean> SETBIT = new RedisStrictCommand<>(ConnectionPool.decode(""), new BooleanReplayConvertor());

    public RedissonRoaringModuleBitSet(CommandAsyncExecutor commandExecutor, String name) {
        super(commandExecutor, name);
    }

    @Override
    public RFuture<Void> clearAsync() {
        RedissonPromise<Void> result = new RedissonPromise<>();
        // The delete result is dropped, so the returned future carries only success or the delete
        // error.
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
    public RFuture<Void> setAsync(long fromIndex, long toIndex, boolean value) {
        // Commands sent through this batch-backed instance are only queued; nothing reaches the
        // server until executeAsyncVoid below.
        CommandBatchService ce = new CommandBatchService(commandExecutor.getConnectionManager());
        RedissonRoaringModuleBitSet bs = new RedissonRoaringModuleBitSet(ce, getName());
        // The range is half-open: fromIndex 3 and toIndex 6 queue indexes 3, 4 and 5.
        for (long i = fromIndex; i < toIndex; i++) {
            bs.setAsync(i, value);
        }
        return ce.executeAsyncVoid();
    }

    @Override
    public RFuture<Void> setAsync(long fromIndex, long toIndex) {
        return setAsync(fromIndex, toIndex, true);
    }

    @Override
    public RFuture<Void> clearAsync(long fromIndex, long toIndex) {
        return setAsync(fromIndex, toIndex, false);
    }

    @Override
    public RFuture<Void> setAsync(BitSet bs) {
        CommandBatchService ce = new CommandBatchService(commandExecutor.getConnectionManager());
        RedissonRoaringModuleBitSet batchBitSet = new RedissonRoaringModuleBitSet(ce, getName());

        // The increment moves past the bit just handled, so nextSetBit finds the following set
        // bit, and -1 ends the walk after the last one.
        for (int i = bs.nextSetBit(0); i != -1; i++, i = bs.nextSetBit(i)) {
            batchBitSet.setAsync(i, true);
        }

        RedissonPromise<Void> result = new RedissonPromise<>();
        // The old contents are deleted before the queued writes run, so the key ends up holding
        // exactly the bits set in bs; a delete error fails the result and the batch is never sent.
        deleteAsync().onComplete((r, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }

            // TransferListener moves the batch's success or failure into the returned promise.
            ce.executeAsyncVoid().onComplete(new TransferListener<Void>(result));
        });
        return result;
    }

    @Override
    public RFuture<Long> lengthAsync() {
        // This throws at call time rather than returning a failed future.
        throw new UnsupportedOperationException();
    }

    @Override
    public RFuture<Long> sizeAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BitSet asBitSet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RFuture<byte[]> toByteArrayAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected RFuture<Void> opAsync(String op, String... bitSetNames) {
        // The capacity leaves room for the op and the name added twice.
        List<Object> params = new ArrayList<Object>(bitSetNames.length + 3);
        params.add(op);
        // This key is both the target and the first operand, so the result of combining it with
        // the other keys overwrites it in place.
        params.add(getName());
        params.add(getName());
        params.addAll(Arrays.asList(bitSetNames));
        return commandExecutor.writeAsync(getName(), codec, BITOP, params.toArray());
    }

    @Override
    public RFuture<Void> notAsync() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RFuture<Long> cardinalityAsync() {
        return commandExecutor.readAsync(getName(), codec, BITCOUNT, getName());
    }

    @Override
    public RFuture<Boolean> getAsync(long bitIndex) {
        return commandExecutor.readAsync(getName(), codec, GETBIT, getName(), bitIndex);
    }

    @Override
    public RFuture<Boolean> setAsync(long bitIndex, boolean value) {
        // The boolean travels as 1 or 0.
        return commandExecutor.writeAsync(getName(), codec, SETBIT, getName(), bitIndex, value ? 1 : 0);
    }

}
