/*
 * Maps each set operation onto one Redis set command on the key name, or on the key getName(value)
 * gives for single-element calls. Bulk operations with an empty collection return at once without
 * a round trip. Values are encoded with the codec's value encoder, and the multi-member check
 * Redis has no single command for runs as a Lua script.
 */
package org.redisson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.redisson.misc.RedissonPromise;

/**
 * A set stored in a Redis set.
 *
 * @param <V> value
 */
public class RedissonSet<V> extends RedissonBaseSet<V> implements RSet<V> {

    private static final RedisStrictCommand<Boolean> SISMEMBER = new RedisStrictCommand<Boolean>("SISMEMBER", new BooleanReplayConvertor());
    /**
     * True when the reply count is above 0, i.e. at least one member was new: adding a and b to a
     * set holding a gives 1, so true.
     */
    private static final RedisStrictCommand<Boolean> SADD_ANY = new RedisStrictCommand<Boolean>("SADD", r -> (Long) r > 0);
    /**
     * True when at least one of the given members was removed.
     */
    private static final RedisStrictCommand<Boolean> SREM_ANY = new RedisStrictCommand<Boolean>("SREM", r -> (Long) r > 0);

    public RedissonSet(Codec codec, CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson) {
        // The client argument is not kept.
        super(codec, commandExecutor, name);
    }

    public RedissonSet(CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson) {
        this(commandExecutor.getConnectionManager().getCodec(), commandExecutor, name, redisson);
    }

    @Override
    public RFuture<Integer> sizeAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.SCARD_INT, getName());
    }

    @Override
    public RFuture<Boolean> containsAsync(Object o) {
        return commandExecutor.readAsync(getName(o), codec, SISMEMBER, getName(o), encode(o));
    }

    @Override
    public RFuture<Boolean> addAsync(V e) {
        return commandExecutor.writeAsync(getName(e), codec, RedisCommands.SADD_BOOL, getName(e), encode(e));
    }

    @Override
    public RFuture<Boolean> removeAsync(Object value) {
        return commandExecutor.writeAsync(getName(value), codec, RedisCommands.SREM_SINGLE, getName(value), encode(value));
    }

    @Override
    public RFuture<Boolean> moveAsync(String destination, V member) {
        return commandExecutor.writeAsync(getName(member), codec, RedisCommands.SMOVE, getName(member), destination, encode(member));
    }

    @Override
    public RFuture<Set<V>> readAllAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.SMEMBERS, getName());
    }

    @Override
    public RFuture<Boolean> containsAllAsync(Collection<?> c) {
        if (c.isEmpty()) {
            // An empty collection is contained in every set.
            return RedissonPromise.newSucceededFuture(true);
        }
        // One atomic script checks the encoded members in order and returns 0 at the first one
        // missing.
        return commandExecutor.evalReadAsync(getName(), codec, RedisCommands.EVAL_BOOLEAN,
                "for i = 1, #ARGV do if redis.call('sismember', KEYS[1], ARGV[i]) == 0 then return 0; end; end; return 1;",
                Collections.<Object>singletonList(getName()), encode(c).toArray());
    }

    @Override
    public RFuture<Boolean> addAllAsync(Collection<? extends V> c) {
        if (c.isEmpty()) {
            // SADD needs at least one member, so an empty collection returns false here.
            return RedissonPromise.newSucceededFuture(false);
        }
        return commandExecutor.writeAsync(getName(), codec, SADD_ANY, args(c));
    }

    @Override
    public RFuture<Boolean> retainAllAsync(Collection<?> c) {
        return retainAll(c, "redis.call('smembers', KEYS[1])", "srem");
    }

    @Override
    public RFuture<Boolean> removeAllAsync(Collection<?> c) {
        if (c.isEmpty()) {
            // SREM needs at least one member, so an empty collection returns false here.
            return RedissonPromise.newSucceededFuture(false);
        }
        return commandExecutor.writeAsync(getName(), codec, SREM_ANY, args(c));
    }

    /** stores the union of this set and the named sets in this set; its new size */
    public RFuture<Integer> unionAsync(String... names) {
        List<Object> args = new ArrayList<Object>(names.length + 2);
        // The set's own key is both the destination and the first source, so its members are kept:
        // with this set {a} and another {b}, SUNIONSTORE stores {a, b} and returns 2.
        args.add(getName());
        args.add(getName());
        Collections.addAll(args, names);
        return commandExecutor.writeAsync(getName(), codec, RedisCommands.SUNIONSTORE_INT, args.toArray());
    }

    public RFuture<Set<V>> readUnionAsync(String... names) {
        List<Object> args = new ArrayList<Object>(names.length + 1);
        // Same union as unionAsync, but only read and returned; nothing is stored.
        args.add(getName());
        Collections.addAll(args, names);
        return commandExecutor.readAsync(getName(), codec, RedisCommands.SUNION, args.toArray());
    }

    public RFuture<V> removeRandomAsync() {
        // SPOP removes one random member and returns it.
        return commandExecutor.writeAsync(getName(), codec, RedisCommands.SPOP_SINGLE, getName());
    }

    @Override
    public ScanResult<Object> scanIterator(String name, RedisClient client, long startPos, String pattern, int count) {
        // Runs SSCAN on the given client and blocks. The returned position is the cursor for the
        // next call, and Redis gives 0 once the scan is complete.
        ListScanResult<Object> res = get(commandExecutor.readAsync(client, name, codec, RedisCommands.SSCAN, name, startPos,
                "MATCH", pattern, "COUNT", count));
        return new ScanResult<Object>(res.getPos(), res.getValues());
    }

}
