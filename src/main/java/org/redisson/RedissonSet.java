package org.redisson;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.redisson.api.RFuture;
import org.redisson.api.RSet;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.convertor.BooleanReplayConvertor;
import org.redisson.client.protocol.decoder.ListScanResult;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.Hash;
import org.redisson.misc.RedissonPromise;

/**
 * A set stored in a Redis set.
 *
 * @param <V> value
 */
public class RedissonSet<V> extends RedissonObject implements RSet<V>, ScanIterator {

    private static final RedisStrictCommand<Boolean> SISMEMBER = new RedisStrictCommand<Boolean>("SISMEMBER", new BooleanReplayConvertor());
    static final RedisStrictCommand<Boolean> SADD_ANY = new RedisStrictCommand<Boolean>("SADD", r -> (Long) r > 0);
    static final RedisStrictCommand<Boolean> SREM_ANY = new RedisStrictCommand<Boolean>("SREM", r -> (Long) r > 0);

    public RedissonSet(Codec codec, CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson) {
        super(codec, commandExecutor, name);
    }

    public RedissonSet(CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson) {
        super(commandExecutor, name);
    }

    /** the key holding the value */
    public String getName(Object value) {
        return getName();
    }

    /** name of the lock guarding the value in a transaction */
    public String getLockByValue(Object value, String suffix) {
        ByteBuf state = encode(value);
        try {
            return suffixName(getName(value), Hash.hash128toBase64(state) + ":" + suffix);
        } finally {
            state.release();
        }
    }

    private List<Object> args(Collection<?> values) {
        List<Object> args = new ArrayList<Object>(values.size() + 1);
        args.add(getName());
        encode(args, values);
        return args;
    }

    @Override
    public int size() {
        return get(sizeAsync());
    }

    @Override
    public RFuture<Integer> sizeAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.SCARD_INT, getName());
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean contains(Object o) {
        return get(containsAsync(o));
    }

    @Override
    public RFuture<Boolean> containsAsync(Object o) {
        return commandExecutor.readAsync(getName(o), codec, SISMEMBER, getName(o), encode(o));
    }

    @Override
    public boolean add(V e) {
        return get(addAsync(e));
    }

    @Override
    public RFuture<Boolean> addAsync(V e) {
        return commandExecutor.writeAsync(getName(e), codec, RedisCommands.SADD_BOOL, getName(e), encode(e));
    }

    @Override
    public boolean remove(Object value) {
        return get(removeAsync(value));
    }

    @Override
    public RFuture<Boolean> removeAsync(Object value) {
        return commandExecutor.writeAsync(getName(value), codec, RedisCommands.SREM_SINGLE, getName(value), encode(value));
    }

    @Override
    public boolean move(String destination, V member) {
        return get(moveAsync(destination, member));
    }

    @Override
    public RFuture<Boolean> moveAsync(String destination, V member) {
        return commandExecutor.writeAsync(getName(member), codec, RedisCommands.SMOVE, getName(member), destination, encode(member));
    }

    @Override
    public Set<V> readAll() {
        return get(readAllAsync());
    }

    @Override
    public RFuture<Set<V>> readAllAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.SMEMBERS, getName());
    }

    @Override
    public Object[] toArray() {
        return readAll().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return readAll().toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return get(containsAllAsync(c));
    }

    @Override
    public RFuture<Boolean> containsAllAsync(Collection<?> c) {
        if (c.isEmpty()) {
            return RedissonPromise.newSucceededFuture(true);
        }
        return commandExecutor.evalReadAsync(getName(), codec, RedisCommands.EVAL_BOOLEAN,
                "for i = 1, #ARGV do if redis.call('sismember', KEYS[1], ARGV[i]) == 0 then return 0; end; end; return 1;",
                Collections.<Object>singletonList(getName()), encode(c).toArray());
    }

    @Override
    public boolean addAll(Collection<? extends V> c) {
        return get(addAllAsync(c));
    }

    @Override
    public RFuture<Boolean> addAllAsync(Collection<? extends V> c) {
        if (c.isEmpty()) {
            return RedissonPromise.newSucceededFuture(false);
        }
        return commandExecutor.writeAsync(getName(), codec, SADD_ANY, args(c).toArray());
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return get(retainAllAsync(c));
    }

    @Override
    public RFuture<Boolean> retainAllAsync(Collection<?> c) {
        if (c.isEmpty()) {
            return deleteAsync();
        }
        return commandExecutor.evalWriteAsync(getName(), codec, RedisCommands.EVAL_BOOLEAN,
                "local keep = {}; for i = 1, #ARGV do keep[ARGV[i]] = 1; end; local changed = 0; "
              + "for i, v in ipairs(redis.call('smembers', KEYS[1])) do "
              + "if keep[v] == nil then redis.call('srem', KEYS[1], v); changed = 1; end; end; return changed;",
                Collections.<Object>singletonList(getName()), encode(c).toArray());
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return get(removeAllAsync(c));
    }

    @Override
    public RFuture<Boolean> removeAllAsync(Collection<?> c) {
        if (c.isEmpty()) {
            return RedissonPromise.newSucceededFuture(false);
        }
        return commandExecutor.writeAsync(getName(), codec, SREM_ANY, args(c).toArray());
    }

    @Override
    public void clear() {
        delete();
    }

    @Override
    public RFuture<Integer> unionAsync(String... names) {
        List<Object> args = new ArrayList<Object>(names.length + 2);
        args.add(getName());
        args.add(getName());
        Collections.addAll(args, names);
        return commandExecutor.writeAsync(getName(), codec, RedisCommands.SUNIONSTORE_INT, args.toArray());
    }

    @Override
    public RFuture<Set<V>> readUnionAsync(String... names) {
        List<Object> args = new ArrayList<Object>(names.length + 1);
        args.add(getName());
        Collections.addAll(args, names);
        return commandExecutor.readAsync(getName(), codec, RedisCommands.SUNION, args.toArray());
    }

    @Override
    public RFuture<V> removeRandomAsync() {
        return commandExecutor.writeAsync(getName(), codec, RedisCommands.SPOP_SINGLE, getName());
    }

    @Override
    public ScanResult<Object> scanIterator(String name, RedisClient client, long startPos, String pattern, int count) {
        ListScanResult<Object> res = get(commandExecutor.readAsync(client, name, codec, RedisCommands.SSCAN, name, startPos,
                "MATCH", pattern == null ? "*" : pattern, "COUNT", count));
        return new ScanResult<Object>(res.getPos(), res.getValues());
    }

    @Override
    public Iterator<V> iterator(String pattern, int count) {
        return new SetIterator<V>(this, getName(), pattern, count);
    }

    @Override
    public Iterator<V> iterator() {
        return iterator(null, 10);
    }

    /** iterates one key of a ScanIterator */
    static final class SetIterator<V> extends RedissonBaseIterator<V> {

        private final ScanIterator set;
        private final String name;
        private final String pattern;
        private final int count;

        SetIterator(ScanIterator set, String name, String pattern, int count) {
            this.set = set;
            this.name = name;
            this.pattern = pattern;
            this.count = count;
        }

        @Override
        protected ScanResult<Object> iterator(RedisClient client, long nextIterPos) {
            return set.scanIterator(name, client, nextIterPos, pattern, count);
        }

        @Override
        protected void remove(Object value) {
            set.remove(value);
        }

    }

}
