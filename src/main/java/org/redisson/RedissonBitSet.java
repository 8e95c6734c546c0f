package org.redisson;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.redisson.api.RBitSet;
import org.redisson.api.RFuture;
import org.redisson.client.codec.ByteArrayCodec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.convertor.BooleanReplayConvertor;
import org.redisson.client.protocol.convertor.VoidReplayConvertor;
import org.redisson.command.CommandAsyncExecutor;

/**
 * A bit set stored in a Redis string (bit 0 = the high bit of the first byte).
 */
public class RedissonBitSet extends RedissonObject implements RBitSet {

    private static final RedisStrictCommand<Boolean> GETBIT = new RedisStrictCommand<Boolean>("GETBIT", new BooleanReplayConvertor());
    private static final RedisStrictCommand<Boolean> SETBIT = new RedisStrictCommand<Boolean>("SETBIT", new BooleanReplayConvertor());
    private static final RedisStrictCommand<Long> BITCOUNT = new RedisStrictCommand<Long>("BITCOUNT");
    private static final RedisStrictCommand<Void> BITOP = new RedisStrictCommand<Void>("BITOP", new VoidReplayConvertor());
    private static final RedisStrictCommand<Void> SET = new RedisStrictCommand<Void>("SET", new VoidReplayConvertor());
    private static final RedisCommand<byte[]> GET = new RedisCommand<byte[]>("GET");

    public RedissonBitSet(CommandAsyncExecutor commandExecutor, String name) {
        super(commandExecutor, name);
    }

    /** Java's bit order within each byte to Redis's, and back */
    private static byte[] reverse(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.reverse(bytes[i]) >>> 24);
        }
        return bytes;
    }

    private List<Object> keys() {
        return Collections.<Object>singletonList(getName());
    }

    @Override
    public boolean get(long bitIndex) {
        return get(getAsync(bitIndex));
    }

    @Override
    public RFuture<Boolean> getAsync(long bitIndex) {
        return commandExecutor.readAsync(getName(), codec, GETBIT, getName(), bitIndex);
    }

    @Override
    public boolean set(long bitIndex, boolean value) {
        return get(setAsync(bitIndex, value));
    }

    @Override
    public RFuture<Boolean> setAsync(long bitIndex, boolean value) {
        return commandExecutor.writeAsync(getName(), codec, SETBIT, getName(), bitIndex, value ? 1 : 0);
    }

    @Override
    public RFuture<Void> setAsync(long fromIndex, long toIndex, boolean value) {
        return commandExecutor.evalWriteAsync(getName(), codec, RedisCommands.EVAL_VOID,
                "for i = tonumber(ARGV[1]), tonumber(ARGV[2]) - 1 do redis.call('setbit', KEYS[1], i, ARGV[3]); end;",
                keys(), fromIndex, toIndex, value ? 1 : 0);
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
        return commandExecutor.writeAsync(getName(), ByteArrayCodec.INSTANCE, SET, getName(), reverse(bs.toByteArray()));
    }

    @Override
    public RFuture<Void> clearAsync() {
        return map(deleteAsync(), r -> null);
    }

    @Override
    public RFuture<byte[]> toByteArrayAsync() {
        return map(commandExecutor.<byte[], byte[]>readAsync(getName(), ByteArrayCodec.INSTANCE, GET, getName()), r -> r == null ? new byte[0] : r);
    }

    @Override
    public BitSet asBitSet() {
        return BitSet.valueOf(reverse(get(toByteArrayAsync())));
    }

    @Override
    public RFuture<Long> lengthAsync() {
        return map(toByteArrayAsync(), r -> (long) BitSet.valueOf(reverse(r)).length());
    }

    @Override
    public RFuture<Long> sizeAsync() {
        return commandExecutor.evalReadAsync(getName(), codec, RedisCommands.EVAL_LONG,
                "return redis.call('strlen', KEYS[1]) * 8;", keys());
    }

    @Override
    public long cardinality() {
        return get(cardinalityAsync());
    }

    @Override
    public RFuture<Long> cardinalityAsync() {
        return commandExecutor.readAsync(getName(), codec, BITCOUNT, getName());
    }

    /** BITOP op into this key, over this key and the named ones */
    protected RFuture<Void> opAsync(String op, String... bitSetNames) {
        List<Object> args = new ArrayList<Object>(bitSetNames.length + 3);
        args.add(op);
        args.add(getName());
        args.add(getName());
        Collections.addAll(args, bitSetNames);
        return commandExecutor.writeAsync(getName(), codec, BITOP, args.toArray());
    }

    @Override
    public RFuture<Void> notAsync() {
        return opAsync("NOT");
    }

    @Override
    public RFuture<Void> andAsync(String... bitSetNames) {
        return opAsync("AND", bitSetNames);
    }

    @Override
    public RFuture<Void> orAsync(String... bitSetNames) {
        return opAsync("OR", bitSetNames);
    }

    @Override
    public RFuture<Void> xorAsync(String... bitSetNames) {
        return opAsync("XOR", bitSetNames);
    }

}
