/*
 * Holds the key name, the codec and the command executor that Redis-backed objects share, and
 * turns the codec's encoders into ByteBufs for commands. Key-level commands such as delete, rename
 * and expiry are sent through the executor with the current name as the routing key. The name is
 * the only mutable state: it changes only after a rename succeeds on the server, and every later
 * command reads the new value.
 */
package org.redisson;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.redisson.api.RFuture;
import org.redisson.api.RObject;
import org.redisson.client.RedisException;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.Encoder;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.convertor.BooleanReplayConvertor;
import org.redisson.client.protocol.convertor.VoidReplayConvertor;
import org.redisson.cluster.ClusterSlotGenerator;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * Base of the objects stored under one Redis key (the name): the codec, the executor and the key commands.
 */
public abstract class RedissonObject implements RObject {

    private static final RedisStrictCommand<Void> RENAME = new RedisStrictCommand<Void>("RENAME", new VoidReplayConvertor());
    private static final RedisStrictCommand<Boolean> RENAMENX = new RedisStrictCommand<Boolean>("RENAMENX", new BooleanReplayConvertor());

    protected final CommandAsyncExecutor commandExecutor;
    protected final Codec codec;
    /**
     * Volatile so that a name set by a rename completing on another thread is seen by later calls.
     */
    private volatile String name;

    public RedissonObject(Codec codec, CommandAsyncExecutor commandExecutor, String name) {
        this.codec = codec;
        this.commandExecutor = commandExecutor;
        this.name = name;
    }

    public RedissonObject(CommandAsyncExecutor commandExecutor, String name) {
        // Uses the codec configured on the connection manager.
        this(commandExecutor.getConnectionManager().getCodec(), commandExecutor, name);
    }

    /** a key in the same cluster slot as name, prefixed */
    public static String prefixName(String prefix, String name) {
        // Redis Cluster hashes only the part inside the first braces, so keys sharing that tag
        // share a slot. A name without braces is wrapped, so prefixName("p", "m") gives "p:{m}"; a
        // tagged name is kept, so prefixName("p", "{m}:x") gives "p:{m}:x".
        return name.contains("{") ? prefix + ":" + name : prefix + ":{" + name + "}";
    }

    /** a key in the same cluster slot as name, suffixed */
    public static String suffixName(String name, String suffix) {
        // suffixName("m", "ttl") and suffixName("{m}", "ttl") both give "{m}:ttl", so both land in
        // the slot of m.
        return name.contains("{") ? name + ":" + suffix : "{" + name + "}:" + suffix;
    }

    protected <V> V get(RFuture<V> future) {
        return commandExecutor.get(future);
    }

    /** the future's result passed through fn */
    protected static <A, B> RFuture<B> map(RFuture<A> future, Function<A, B> fn) {
        RPromise<B> result = new RedissonPromise<B>();
        future.onComplete((r, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }
            // fn runs only on success; a failure passes through unchanged.
            result.trySuccess(fn.apply(r));
        });
        return result;
    }

    protected int getSlots() {
        return commandExecutor.getConnectionManager().getConfig().getSlots();
    }

    protected ClusterSlotGenerator getSlotGenerator() {
        return commandExecutor.getConnectionManager().getSlotGenerator();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Codec getCodec() {
        return codec;
    }

    private static ByteBuf encode(Encoder encoder, Object value) {
        try {
            return encoder.encode(value);
        } catch (IOException e) {
            // A checked encoder failure surfaces as an unchecked RedisException naming the value.
            throw new RedisException("Can't encode " + value, e);
        }
    }

    public ByteBuf encode(Object value) {
        return encode(codec.getValueEncoder(), value);
    }

    public ByteBuf encodeMapKey(Object key) {
        return encode(codec.getMapKeyEncoder(), key);
    }

    public ByteBuf encodeMapValue(Object value) {
        return encode(codec.getMapValueEncoder(), value);
    }

    /** adds the encoded values to params */
    public void encode(Collection<Object> params, Collection<?> values) {
        // Uses the value encoder, not the map key or map value encoders.
        for (Object value : values) {
            params.add(encode(value));
        }
    }

    public Collection<Object> encode(Collection<?> values) {
        List<Object> result = new ArrayList<Object>(values.size());
        encode(result, values);
        return result;
    }

    public boolean delete() {
        return get(deleteAsync());
    }

    public RFuture<Boolean> deleteAsync() {
        // A single DEL on the name; objects spread over several keys, like the map cache, override
        // this.
        return commandExecutor.writeAsync(getName(), codec, RedisCommands.DEL_BOOL, getName());
    }

    public RFuture<Boolean> isExistsAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.EXISTS, getName());
    }

    /** a command on the whole key: the rename and expiry commands */
    protected <T, R> RFuture<R> writeKeyAsync(RedisCommand<T> command, Object... params) {
        return commandExecutor.writeAsync(getName(), codec, command, params);
    }

    public RFuture<Void> renameAsync(String newName) {
        RFuture<Void> f = writeKeyAsync(RENAME, getName(), newName);
        return map(f, r -> {
            // Runs only after RENAME succeeded, since map skips fn on failure, so a failed rename
            // keeps the old name.
            name = newName;
            return r;
        });
    }

    public RFuture<Boolean> renamenxAsync(String newName) {
        RFuture<Boolean> f = writeKeyAsync(RENAMENX, getName(), newName);
        return map(f, r -> {
            // RENAMENX replies false when newName already exists, and then the name stays.
            if (r) {
                name = newName;
            }
            return r;
        });
    }

    public RFuture<Boolean> expireAsync(long timeToLive, TimeUnit timeUnit) {
        // Converted to ms for PEXPIRE.
        return writeKeyAsync(RedisCommands.PEXPIRE, getName(), timeUnit.toMillis(timeToLive));
    }

    public RFuture<Boolean> expireAtAsync(long timestamp) {
        // timestamp goes to PEXPIREAT unchanged, so it must be epoch time in ms.
        return writeKeyAsync(RedisCommands.PEXPIREAT, getName(), timestamp);
    }

    public RFuture<Boolean> clearExpireAsync() {
        return writeKeyAsync(RedisCommands.PERSIST, getName());
    }

}
