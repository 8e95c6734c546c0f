/*
 * Runs every map operation as one Lua script that starts with PRELUDE, so the expiry checks, the
 * change and the publish happen atomically on the server. Each operation encodes its key and value
 * and calls one of the hooks that subclasses override (onPut, onChange, onGet). It builds an
 * optional change message with message() and passes everything to the static eval, which lays out
 * KEYS and ARGV the way the scripts expect. Scripts see KEYS[1..4] as the hash, the ttl and idle
 * sorted sets and the idle_ms hash. They see KEYS[5] and a trailing ARGV only when there is a
 * message.
 */
package org.redisson;

import io.netty.buffer.ByteBuf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.redisson.api.MapOptions;
import org.redisson.api.RFuture;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommand.ValueType;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.client.protocol.convertor.NumberConvertor;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.eviction.EvictionScheduler;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;
import org.redisson.misc.TransferListener;

/**
 * A map with per-entry time to live and max idle time. The entries live in the hash {@code name} as in a
 * plain map; the sorted sets {name}:ttl and {name}:idle hold the time (Redis server time, in ms) each limited
 * entry expires, and the hash {name}:idle_ms its max idle time. Each script drops the expired entries it meets;
 * the eviction scheduler drops the others every few seconds. A map with a topic (the local-cached one)
 * publishes a message on it with each change, from the same script.
 */
public class RedissonMapCache<K, V> extends RedissonMap<K, V> implements RMapCache<K, V> {

    /**
     * Shared Lua helpers prepended to every script. now is server time in ms: a TIME reply of {5,
     * 250000} gives 5 * 1000 + floor(250000 / 1000) = 5250. live(k) deletes an entry whose ttl or
     * idle score is at or before now and returns false. Otherwise it pushes the idle deadline
     * forward by the stored max idle time and returns whether the hash holds k, so every check
     * counts as an access. set() adds or removes the limit entries, so a limit of 0 clears an
     * earlier one. last excludes the trailing message argument from loops, and notify() publishes
     * only when KEYS[5] exists.
     */
    static final String PRELUDE = "local t = redis.call('time'); "
            + "local now = tonumber(t[1]) * 1000 + math.floor(tonumber(t[2]) / 1000); "
            + "local function del(k) redis.call('zrem', KEYS[2], k); redis.call('zrem', KEYS[3], k); "
            + "redis.call('hdel', KEYS[4], k); return redis.call('hdel', KEYS[1], k); end; "
            + "local function live(k) local e = redis.call('zscore', KEYS[2], k); local i = redis.call('zscore', KEYS[3], k); "
            + "if (e and tonumber(e) <= now) or (i and tonumber(i) <= now) then del(k); return false; end; "
            + "if i then redis.call('zadd', KEYS[3], now + tonumber(redis.call('hget', KEYS[4], k)), k); end; "
            + "return redis.call('hexists', KEYS[1], k) == 1; end; "
            + "local function set(k, v, ttl, idle) redis.call('hset', KEYS[1], k, v); "
            + "if tonumber(ttl) > 0 then redis.call('zadd', KEYS[2], now + ttl, k); else redis.call('zrem', KEYS[2], k); end; "
            + "if tonumber(idle) > 0 then redis.call('zadd', KEYS[3], now + idle, k); redis.call('hset', KEYS[4], k, idle); "
            + "else redis.call('zrem', KEYS[3], k); redis.call('hdel', KEYS[4], k); end; end; "
            + "local last = #ARGV; if KEYS[5] then last = last - 1; end; "
            + "local function notify() if KEYS[5] then redis.call('publish', KEYS[5], ARGV[#ARGV]); end; end; ";

    /** [value, ms left: 0 = unlimited, -1 = has a max idle time] */
    static final String GET = "if not live(ARGV[1]) then return nil; end; local v = redis.call('hget', KEYS[1], ARGV[1]); "
            + "if redis.call('zscore', KEYS[3], ARGV[1]) then return {v, -1}; end; "
            + "local e = redis.call('zscore', KEYS[2], ARGV[1]); if e then return {v, tonumber(e) - now}; end; return {v, 0};";
    /**
     * Returns the previous value only if it was still live; an expired old value reads as absent.
     * The new ttl and idle replace any the entry had.
     */
    static final String PUT = "local old = false; if live(ARGV[1]) then old = redis.call('hget', KEYS[1], ARGV[1]); end; "
            + "set(ARGV[1], ARGV[2], ARGV[3], ARGV[4]); notify(); return old;";
    /**
     * 1 when the key was absent or expired before the write, 0 when a live value was overwritten.
     */
    static final String FAST_PUT = "local new = not live(ARGV[1]); set(ARGV[1], ARGV[2], ARGV[3], ARGV[4]); notify(); "
            + "if new then return 1; end; return 0;";
    /**
     * A live entry keeps its value and ttl, and that value is returned; nil means the write
     * happened.
     */
    static final String PUT_IF_ABSENT = "if live(ARGV[1]) then return redis.call('hget', KEYS[1], ARGV[1]); end; "
            + "set(ARGV[1], ARGV[2], ARGV[3], ARGV[4]); notify(); return nil;";
    static final String FAST_PUT_IF_ABSENT = "if live(ARGV[1]) then return 0; end; set(ARGV[1], ARGV[2], ARGV[3], ARGV[4]); notify(); return 1;";
    /**
     * Writes every key and value pair with no limits, which also clears any ttl or idle time those
     * keys had; the loop stops at last so the message argument is never read as a key.
     */
    static final String PUT_ALL = "for i = 1, last, 2 do set(ARGV[i], ARGV[i + 1], 0, 0); end; notify();";
    /**
     * Testing a key counts as an access, because live() refreshes its idle deadline.
     */
    static final String CONTAINS = "if live(ARGV[1]) then return 1; end; return 0;";
    /**
     * Returns nil and publishes nothing when the entry is absent or expired.
     */
    static final String REMOVE = "if not live(ARGV[1]) then return nil; end; local v = redis.call('hget', KEYS[1], ARGV[1]); "
            + "del(ARGV[1]); notify(); return v;";
    /**
     * Removes only if the stored encoded value equals the given one byte for byte, so equal values
     * must encode identically.
     */
    static final String REMOVE_VALUE = "if live(ARGV[1]) and redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then "
            + "del(ARGV[1]); notify(); return 1; end; return 0;";
    /**
     * Returns one 0 or 1 per key in argument order, and publishes only when at least one key was
     * removed.
     */
    static final String REMOVE_EACH = "local r = {}; local n = 0; for i = 1, last do r[i] = 0; "
            + "if live(ARGV[i]) then del(ARGV[i]); r[i] = 1; n = n + 1; end; end; if n > 0 then notify(); end; return r;";
    /**
     * Overwrites only the value; the entry keeps its ttl deadline and max idle time, so a replaced
     * entry still expires on its old schedule.
     */
    static final String REPLACE = "if not live(ARGV[1]) then return nil; end; local v = redis.call('hget', KEYS[1], ARGV[1]); "
            + "redis.call('hset', KEYS[1], ARGV[1], ARGV[2]); notify(); return v;";
    static final String REPLACE_VALUE = "if live(ARGV[1]) and redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then "
            + "redis.call('hset', KEYS[1], ARGV[1], ARGV[3]); notify(); return 1; end; return 0;";
    static final String FAST_REPLACE = "if not live(ARGV[1]) then return 0; end; redis.call('hset', KEYS[1], ARGV[1], ARGV[2]); notify(); return 1;";
    /**
     * live() runs first so that an expired entry is deleted and the increment starts from zero,
     * not from the stale value. An absent key is created by the increment, and existing limits are
     * left as they were.
     */
    static final String ADD_AND_GET = "live(ARGV[1]); local v = redis.call('hincrbyfloat', KEYS[1], ARGV[1], ARGV[2]); notify(); return v;";
    /**
     * Drops the hash and all limit keys at once. Returns 1 if any of the four existed, and
     * publishes even when nothing was there.
     */
    static final String DELETE = "local n = redis.call('del', KEYS[1], KEYS[2], KEYS[3], KEYS[4]); notify(); if n > 0 then return 1; end; return 0;";
    /**
     * Removes at most 100 expired keys from each sorted set per run, which keeps one run short;
     * the rest wait for later runs or for the scripts that meet them.
     */
    static final String EVICT = "for _, z in ipairs({KEYS[2], KEYS[3]}) do "
            + "for _, k in ipairs(redis.call('zrangebyscore', z, '-inf', now, 'limit', 0, 100)) do del(k); end; end;";

    /**
     * EVAL whose reply is read with map value decoding, used for GET's two-element reply.
     */
    static final RedisCommand<List<Object>> EVAL_ENTRY = new RedisCommand<List<Object>>("EVAL", ValueType.MAP_VALUE);

    public RedissonMapCache(Codec codec, EvictionScheduler evictionScheduler, CommandAsyncExecutor commandExecutor, String name,
                            RedissonClient redisson, MapOptions<K, V> options, MapService mapService) {
        super(codec, commandExecutor, name, redisson, options, mapService);
        // Without a scheduler, expired entries go only when a script meets them.
        if (evictionScheduler != null) {
            // The eviction run passes no topic and no message, so evictions publish nothing.
            evictionScheduler.schedule(name, () -> eval(this, name, null, codec, RedisCommands.EVAL_VOID, EVICT, null));
        }
    }

    /**
     * Runs a script of this class on the map cache in the hash {@code name}; with a message, it is published on
     * {@code topic} when the script calls notify().
     */
    static <R> RFuture<R> eval(RedissonObject object, String name, String topic, Codec codec, RedisCommand<?> command, String script,
                               ByteBuf message, Object... args) {
        // suffixName keeps all four keys in the cluster slot of name, as one script needs; their
        // order is the KEYS[1..4] the scripts use.
        List<Object> keys = new ArrayList<Object>(Arrays.asList(name, suffixName(name, "ttl"), suffixName(name, "idle"), suffixName(name, "idle_ms")));
        List<Object> params = new ArrayList<Object>(Arrays.asList(args));
        // Topic and message are appended together, so KEYS[5] exists exactly when the message is
        // the last ARGV, as PRELUDE's last and notify() assume. With a null message the topic is
        // not passed even if set.
        if (message != null) {
            keys.add(topic);
            params.add(message);
        }
        // Routed by name and always run as a write, because even reads may delete expired entries
        // or refresh idle deadlines.
        return object.commandExecutor.evalWriteAsync(name, codec, command, PRELUDE + script, keys, params.toArray());
    }

    private <R> RFuture<R> eval(RedisCommand<?> command, String script, ByteBuf message, Object... args) {
        return eval(this, getName(), getTopicName(), codec, command, script, message, args);
    }

    /** the channel the changes are published on, or null */
    protected String getTopicName() {
        // No topic and, below, no message here, so this class on its own never publishes.
        return null;
    }

    /** the message published with a change of these encoded keys (with their new values, or null), or of all (null keys) */
    protected ByteBuf message(List<ByteBuf> keys, List<ByteBuf> values) {
        return null;
    }

    /** the entry (k: its encoded key) was set to value with these limits in ms */
    protected void onPut(ByteBuf k, Object key, Object value, long ttl, long maxIdle) {
    }

    /** the entry of this encoded key may have changed or gone */
    protected void onChange(ByteBuf k) {
    }

    private ByteBuf keyMessage(ByteBuf key, ByteBuf value) {
        // A null value gives a null values list, which marks the entry as changed or removed
        // instead of carrying a new value.
        return message(Collections.singletonList(key), value == null ? null : Collections.singletonList(value));
    }

    /** read from Redis: [value, ms left: 0 = unlimited, -1 = has a max idle time] */
    protected void onGet(Object key, List<Object> entry) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public RFuture<V> getAsync(Object key) {
        checkKey(key);
        RPromise<V> result = new RedissonPromise<V>();
        // GET returns nil for an absent or expired key and a two-element list otherwise.
        eval(EVAL_ENTRY, GET, null, encodeMapKey(key)).onComplete((r, e) -> {
            if (e != null) {
                result.tryFailure(e);
            } else if (r != null) {
                // onGet sees the whole entry, including the ms left, before the caller gets the
                // value.
                onGet(key, (List<Object>) r);
                result.trySuccess((V) ((List<Object>) r).get(0));
            } else if (options.getLoader() != null) {
                super.getAsync(key).onComplete(new TransferListener<V>(result));
            } else {
                // A miss without a loader completes with null.
                result.trySuccess(null);
            }
        });
        return result;
    }

    @Override
    public RFuture<Boolean> containsKeyAsync(Object key) {
        checkKey(key);
        // Goes through eval as a write, since CONTAINS may delete or refresh the entry.
        return eval(RedisCommands.EVAL_BOOLEAN, CONTAINS, null, encodeMapKey(key));
    }

    @Override
    public RFuture<V> putAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        // Limits are converted to ms, where 0 means no limit; the function handed to writeFuture
        // builds a WriteBehindBatch from the key and value for every put.
        return writeFuture(put(RedisCommands.EVAL_MAP_VALUE, PUT, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime)), r -> new WriteBehindBatch(key, value));
    }

    @Override
    public RFuture<Boolean> fastPutAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return writeFuture(put(RedisCommands.EVAL_BOOLEAN, FAST_PUT, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime)), r -> new WriteBehindBatch(key, value));
    }

    @Override
    public RFuture<V> putIfAbsentAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        RFuture<V> f = putIfAbsent(RedisCommands.EVAL_MAP_VALUE, PUT_IF_ABSENT, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
        // Only an insert (null previous value) yields a WriteBehindBatch; when a live value was
        // kept, the function returns null.
        return writeFuture(f, r -> r == null ? new WriteBehindBatch(key, value) : null);
    }

    @Override
    public RFuture<Boolean> fastPutIfAbsentAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        RFuture<Boolean> f = putIfAbsent(RedisCommands.EVAL_BOOLEAN, FAST_PUT_IF_ABSENT, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
        // r is true only when the value was written.
        return writeFuture(f, r -> r ? new WriteBehindBatch(key, value) : null);
    }

    private <R> RFuture<R> put(RedisCommand<?> command, String script, K key, V value, long ttl, long maxIdle) {
        checkKey(key);
        checkValue(value);
        ByteBuf k = encodeMapKey(key);
        ByteBuf v = encodeMapValue(value);
        // onPut runs before the script is sent, so it fires even if the write later fails.
        onPut(k, key, value, ttl, maxIdle);
        // An entry with a ttl or idle time is announced without its value, so receivers see it as
        // changed rather than getting a value to keep. For example, ttl 10000 ms gives
        // keyMessage(k, null), while ttl 0 and idle 0 send v.
        return eval(command, script, keyMessage(k, ttl > 0 || maxIdle > 0 ? null : v), k, v, ttl, maxIdle);
    }

    /** nothing to publish: an absent entry is cached nowhere */
    private <R> RFuture<R> putIfAbsent(RedisCommand<?> command, String script, K key, V value, long ttl, long maxIdle) {
        checkKey(key);
        checkValue(value);
        ByteBuf k = encodeMapKey(key);
        // onChange fires even when the key turns out to be live and nothing is written.
        onChange(k);
        return eval(command, script, null, k, encodeMapValue(value), ttl, maxIdle);
    }

    @Override
    protected RFuture<V> putOperationAsync(K key, V value) {
        // Passing 0 and 0 removes any ttl or idle time the entry had before.
        return put(RedisCommands.EVAL_MAP_VALUE, PUT, key, value, 0, 0);
    }

    @Override
    protected RFuture<Boolean> fastPutOperationAsync(K key, V value) {
        return put(RedisCommands.EVAL_BOOLEAN, FAST_PUT, key, value, 0, 0);
    }

    @Override
    public RFuture<V> putIfAbsentAsync(K key, V value) {
        // Both limits 0, so the inserted entry never expires.
        return putIfAbsentAsync(key, value, 0, TimeUnit.MILLISECONDS, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public RFuture<Boolean> fastPutIfAbsentAsync(K key, V value) {
        return fastPutIfAbsentAsync(key, value, 0, TimeUnit.MILLISECONDS, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    protected RFuture<Void> putAllOperationAsync(Map<? extends K, ? extends V> map) {
        // ARGV gets key, value pairs in entry order, which PUT_ALL reads two at a time; the same
        // encoded buffers also go into the message.
        List<Object> args = new ArrayList<Object>(map.size() * 2);
        List<ByteBuf> keys = new ArrayList<ByteBuf>(map.size());
        List<ByteBuf> values = new ArrayList<ByteBuf>(map.size());
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            ByteBuf k = encodeMapKey(entry.getKey());
            ByteBuf v = encodeMapValue(entry.getValue());
            keys.add(k);
            values.add(v);
            args.add(k);
            args.add(v);
            // The hook gets limits 0, matching PUT_ALL, which writes every entry without limits.
            onPut(k, entry.getKey(), entry.getValue(), 0, 0);
        }
        return eval(RedisCommands.EVAL_VOID, PUT_ALL, message(keys, values), args.toArray());
    }

    @Override
    protected RFuture<V> removeOperationAsync(K key) {
        ByteBuf k = encodeMapKey(key);
        // The message carries only the key, so the entry is announced as changed or gone.
        onChange(k);
        return eval(RedisCommands.EVAL_MAP_VALUE, REMOVE, keyMessage(k, null), k);
    }

    @Override
    protected RFuture<Boolean> removeOperationAsync(Object key, Object value) {
        ByteBuf k = encodeMapKey(key);
        onChange(k);
        // The message is built even if the value doesn't match; REMOVE_VALUE publishes it only on
        // a removal.
        return eval(RedisCommands.EVAL_BOOLEAN, REMOVE_VALUE, keyMessage(k, null), k, encodeMapValue(value));
    }

    @Override
    protected RFuture<List<Long>> fastRemoveOperationBatchAsync(K... keys) {
        List<ByteBuf> encoded = new ArrayList<ByteBuf>(keys.length);
        for (K key : keys) {
            ByteBuf k = encodeMapKey(key);
            encoded.add(k);
            onChange(k);
        }
        // One message covers all keys, with no values.
        return eval(RedisCommands.EVAL_LIST, REMOVE_EACH, message(encoded, null), encoded.toArray());
    }

    @Override
    protected RFuture<V> replaceOperationAsync(K key, V value) {
        ByteBuf k = encodeMapKey(key);
        onChange(k);
        // The new value is not sent in the message; receivers only learn the key changed.
        return eval(RedisCommands.EVAL_MAP_VALUE, REPLACE, keyMessage(k, null), k, encodeMapValue(value));
    }

    @Override
    protected RFuture<Boolean> replaceOperationAsync(K key, V oldValue, V newValue) {
        ByteBuf k = encodeMapKey(key);
        onChange(k);
        return eval(RedisCommands.EVAL_BOOLEAN, REPLACE_VALUE, keyMessage(k, null), k, encodeMapValue(oldValue), encodeMapValue(newValue));
    }

    @Override
    protected RFuture<Boolean> fastReplaceOperationAsync(K key, V value) {
        ByteBuf k = encodeMapKey(key);
        onChange(k);
        return eval(RedisCommands.EVAL_BOOLEAN, FAST_REPLACE, keyMessage(k, null), k, encodeMapValue(value));
    }

    @Override
    protected RFuture<V> addAndGetOperationAsync(K key, Number value) {
        ByteBuf k = encodeMapKey(key);
        onChange(k);
        // The value argument and the reply use StringCodec, and NumberConvertor turns the reply
        // back into the class of value; k stays encoded with the map key codec. toPlainString
        // writes the number without an exponent, e.g. Double 1.0E-7 becomes 0.00000010.
        return eval(this, getName(), getTopicName(), StringCodec.INSTANCE, new RedisCommand<Object>("EVAL", new NumberConvertor(value.getClass())),
                ADD_AND_GET, keyMessage(k, null), k, new BigDecimal(value.toString()).toPlainString());
    }

    @Override
    public RFuture<Boolean> deleteAsync() {
        // message(null, null) stands for all entries, since the whole map goes.
        return eval(RedisCommands.EVAL_BOOLEAN, DELETE, message(null, null));
    }

}
