/*
 * Implements the java.util.Map contract over a Redis hash, where each operation is one command or
 * one Lua script run through the command executor. Each operation is offered as an async RFuture
 * method and as a blocking wrapper that waits on it. Writes split into an overridable
 * *OperationAsync step that touches Redis and a public method that checks arguments and passes the
 * reply through writeFuture, which tells the optional MapWriter what actually changed. A read of a
 * missing key may call the optional MapLoader and store what it returns. Iteration and the keySet,
 * values and entrySet views are built on HSCAN.
 */
package org.redisson;

import io.micrometer.core.instrument.MeterRegistry;

import java.math.BigDecimal;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.redisson.api.MapOptions;
import org.redisson.api.MapOptions.WriteMode;
import org.redisson.api.RFuture;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.api.map.MapLoader;
import org.redisson.client.RedisClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.LongCodec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommand.ValueType;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.convertor.BooleanReplayConvertor;
import org.redisson.client.protocol.convertor.NumberConvertor;
import org.redisson.client.protocol.decoder.MapScanResult;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.connection.decoder.MapGetAllDecoder;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * A map stored in a Redis hash (field = encoded key, value = encoded value), with an optional loader and writer.
 * Single-key steps address getName(key), so that subclasses can spread the keys over several hashes.
 *
 * @param <K> key
 * @param <V> value
 */
public class RedissonMap<K, V> extends RedissonObject implements RMap<K, V> {

    /**
     * HGET's reply is decoded as a map value; the three strict commands turn Redis' integer reply
     * into a Boolean.
     */
    private static final RedisCommand<Object> HGET = new RedisCommand<Object>("HGET", ValueType.MAP_VALUE);
    private static final RedisStrictCommand<Boolean> HSET = new RedisStrictCommand<Boolean>("HSET", new BooleanReplayConvertor());
    private static final RedisStrictCommand<Boolean> HSETNX = new RedisStrictCommand<Boolean>("HSETNX", new BooleanReplayConvertor());
    private static final RedisStrictCommand<Boolean> HEXISTS = new RedisStrictCommand<Boolean>("HEXISTS", new BooleanReplayConvertor());

    protected final RedissonClient redisson;
    protected final MapOptions<K, V> options;
    /**
     * Created only when a writer is set in WRITE_BEHIND mode. It is null otherwise, and
     * writeFuture then calls the writer directly.
     */
    private final WriteBehindQueue writeBehindQueue;

    protected String hitsMetricName;
    protected String missesMetricName;
    protected String putsMetricName;
    protected String removalsMetricName;

    public RedissonMap(CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson, MapOptions<K, V> options, MapService mapService) {
        this(commandExecutor.getConnectionManager().getCodec(), commandExecutor, name, redisson, options, mapService);
    }

    public RedissonMap(Codec codec, CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson, MapOptions<K, V> options, MapService mapService) {
        super(codec, commandExecutor, name);
        this.redisson = redisson;
        this.options = options;
        if (options.getWriter() != null && options.getWriteMode() == WriteMode.WRITE_BEHIND) {
            writeBehindQueue = new WriteBehindQueue(commandExecutor, options);
        } else {
            writeBehindQueue = null;
        }
    }

    /** the name part of the metrics: none for a plain map */
    protected String getMetricsName() {
        return null;
    }

    /** the registry the metrics go to: none for a map built by the client */
    protected MeterRegistry getRegistry() {
        return null;
    }

    protected void registryRemove(String name) {
        getRegistry().remove(getRegistry().counter(name));
    }

    /**
     * Does nothing while getRegistry returns null, as it always does in this class.
     */
    protected void incMeter(String name) {
        if (getRegistry() != null) {
            getRegistry().counter(name).increment();
        }
    }

    protected void checkKey(Object key) {
        if (key == null) {
            throw new NullPointerException("map key can't be null");
        }
    }

    protected void checkValue(Object value) {
        if (value == null) {
            throw new NullPointerException("map value can't be null");
        }
    }

    /** the hash holding the key */
    public String getName(Object key) {
        return getName();
    }

    /**
     * The single KEYS entry passed to the per-key scripts.
     */
    private List<Object> keys(Object key) {
        return Collections.<Object>singletonList(getName(key));
    }

    /** the future completed once the writer has the change (write-through) or the change is queued (write-behind) */
    protected <R> RFuture<R> writeFuture(RFuture<R> future, Function<R, WriteBehindBatch> change) {
        if (options.getWriter() == null) {
            return future;
        }
        RPromise<R> result = new RedissonPromise<R>();
        future.onComplete((r, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }
            WriteBehindBatch batch = change.apply(r);
            if (batch == null) {
                result.trySuccess(r);
            } else if (writeBehindQueue != null) {
                writeBehindQueue.enqueue(batch);
                result.trySuccess(r);
            } else {
                commandExecutor.getConnectionManager().getExecutor().execute(() -> {
                    try {
                        if (batch.getKeys().isEmpty()) {
                            options.getWriter().write(batch.<K, V>getMap());
                        } else {
                            options.getWriter().delete(batch.<K>getKeys());
                        }
                    } catch (Exception ex) {
                        result.tryFailure(ex);
                        return;
                    }
                    result.trySuccess(r);
                });
            }
        });
        return result;
    }

    @Override
    public int size() {
        return get(sizeAsync());
    }

    public RFuture<Integer> sizeAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.HLEN, getName());
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean containsKey(Object key) {
        return get(containsKeyAsync(key));
    }

    public RFuture<Boolean> containsKeyAsync(Object key) {
        checkKey(key);
        return commandExecutor.readAsync(getName(key), codec, HEXISTS, getName(key), encodeMapKey(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return get(containsValueAsync(value));
    }

    public RFuture<Boolean> containsValueAsync(Object value) {
        checkValue(value);
        // The script compares the encoded value with every value in the hash. Equality therefore
        // means identical bytes under the codec, and the cost grows with the size of the map.
        return commandExecutor.evalReadAsync(getName(), codec, RedisCommands.EVAL_BOOLEAN,
                "local s = redis.call('hvals', KEYS[1]); "
              + "for i = 1, #s do if s[i] == ARGV[1] then return 1; end; end; return 0;",
                Collections.<Object>singletonList(getName()), encodeMapValue(value));
    }

    @Override
    public V get(Object key) {
        return get(getAsync(key));
    }

    @SuppressWarnings("unchecked")
    public RFuture<V> getAsync(Object key) {
        checkKey(key);
        RFuture<V> future = commandExecutor.readAsync(getName(key), codec, HGET, getName(key), encodeMapKey(key));
        MapLoader<K, V> loader = options.getLoader();
        RPromise<V> result = new RedissonPromise<V>();
        // A stored value, or a miss with no loader, completes the result directly. Otherwise the
        // loader runs on the connection manager's executor, not on the thread that delivered the
        // reply. A non-null loaded value is stored with fastPutOperationAsync, which bypasses
        // writeFuture so the writer is not told, and is returned only after the store succeeds.
        future.onComplete((v, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }
            if (v != null || loader == null) {
                result.trySuccess(v);
                return;
            }
            commandExecutor.getConnectionManager().getExecutor().execute(() -> {
                V loaded;
                try {
                    loaded = loader.load((K) key);
                } catch (Exception ex) {
                    result.tryFailure(ex);
                    return;
                }
                if (loaded == null) {
                    result.trySuccess(null);
                    return;
                }
                fastPutOperationAsync((K) key, loaded).onComplete((r, ex) -> {
                    if (ex != null) {
                        result.tryFailure(ex);
                    } else {
                        result.trySuccess(loaded);
                    }
                });
            });
        });
        return result;
    }

    @Override
    public V put(K key, V value) {
        return get(putAsync(key, value));
    }

    public RFuture<V> putAsync(K key, V value) {
        checkKey(key);
        checkValue(value);
        // Every put is passed to the writer, even one that stores the value already there.
        return writeFuture(putOperationAsync(key, value), r -> new WriteBehindBatch(key, value));
    }

    protected RFuture<V> putOperationAsync(K key, V value) {
        // Reading the old value and setting the new one in one script keeps the two steps atomic,
        // so the returned value is exactly the one overwritten, or nil for a new key.
        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_MAP_VALUE,
                "local v = redis.call('hget', KEYS[1], ARGV[1]); redis.call('hset', KEYS[1], ARGV[1], ARGV[2]); return v;",
                keys(key), encodeMapKey(key), encodeMapValue(value));
    }

    @Override
    public boolean fastPut(K key, V value) {
        return get(fastPutAsync(key, value));
    }

    public RFuture<Boolean> fastPutAsync(K key, V value) {
        checkKey(key);
        checkValue(value);
        return writeFuture(fastPutOperationAsync(key, value), r -> new WriteBehindBatch(key, value));
    }

    protected RFuture<Boolean> fastPutOperationAsync(K key, V value) {
        // HSET replies 1 only when it creates the field, so fastPut returns true for a new key and
        // false when it overwrote one.
        return commandExecutor.writeAsync(getName(key), codec, HSET, getName(key), encodeMapKey(key), encodeMapValue(value));
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return get(putIfAbsentAsync(key, value));
    }

    public RFuture<V> putIfAbsentAsync(K key, V value) {
        checkKey(key);
        checkValue(value);
        RFuture<V> f = commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_MAP_VALUE,
                "if redis.call('hsetnx', KEYS[1], ARGV[1], ARGV[2]) == 1 then return nil; end; "
              + "return redis.call('hget', KEYS[1], ARGV[1]);",
                keys(key), encodeMapKey(key), encodeMapValue(value));
        // The script replies nil when HSETNX stored the value and the existing value otherwise, so
        // only a nil reply produces a writer batch. With key a already holding 1, putIfAbsent(a,
        // 2) returns 1 and the writer is not called.
        return writeFuture(f, r -> r == null ? new WriteBehindBatch(key, value) : null);
    }

    @Override
    public boolean fastPutIfAbsent(K key, V value) {
        return get(fastPutIfAbsentAsync(key, value));
    }

    public RFuture<Boolean> fastPutIfAbsentAsync(K key, V value) {
        checkKey(key);
        checkValue(value);
        RFuture<Boolean> f = commandExecutor.writeAsync(getName(key), codec, HSETNX, getName(key), encodeMapKey(key), encodeMapValue(value));
        return writeFuture(f, r -> r ? new WriteBehindBatch(key, value) : null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {
        return get(removeAsync((K) key));
    }

    public RFuture<V> removeAsync(K key) {
        checkKey(key);
        // A null previous value means the key was absent, so the writer is asked to delete only
        // keys that really were removed.
        return writeFuture(removeOperationAsync(key), r -> r != null ? new WriteBehindBatch((Object) key) : null);
    }

    protected RFuture<V> removeOperationAsync(K key) {
        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_MAP_VALUE,
                "local v = redis.call('hget', KEYS[1], ARGV[1]); redis.call('hdel', KEYS[1], ARGV[1]); return v;",
                keys(key), encodeMapKey(key));
    }

    @Override
    public boolean remove(Object key, Object value) {
        return get(removeAsync(key, value));
    }

    public RFuture<Boolean> removeAsync(Object key, Object value) {
        checkKey(key);
        checkValue(value);
        return writeFuture(removeOperationAsync(key, value), r -> r ? new WriteBehindBatch(key) : null);
    }

    protected RFuture<Boolean> removeOperationAsync(Object key, Object value) {
        // The stored value must match the given one byte for byte. The reply is HDEL's count, 1 or
        // 0, which becomes the Boolean.
        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_BOOLEAN,
                "if redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then return redis.call('hdel', KEYS[1], ARGV[1]); end; return 0;",
                keys(key), encodeMapKey(key), encodeMapValue(value));
    }

    @Override
    public long fastRemove(K... keys) {
        return get(fastRemoveAsync(keys));
    }

    @Override
    public RFuture<Long> fastRemoveAsync(K... keys) {
        // An empty call returns 0 without contacting Redis, and all keys are checked before any is
        // removed.
        if (keys.length == 0) {
            return RedissonPromise.newSucceededFuture(0L);
        }
        for (K key : keys) {
            checkKey(key);
        }
        if (options.getWriter() == null) {
            return fastRemoveOperationAsync(keys);
        }
        // With a writer, the per-key replies pick out the removed keys. For keys [a, b, c] and
        // replies [1, 0, 1] the writer deletes [a, c] and the result is 2; when no key was removed
        // the writer is not called.
        RFuture<List<Long>> f = writeFuture(fastRemoveOperationBatchAsync(keys), res -> {
            List<K> removed = new ArrayList<K>();
            for (int i = 0; i < keys.length; i++) {
                if (res.get(i) == 1) {
                    removed.add(keys[i]);
                }
            }
            return removed.isEmpty() ? null : new WriteBehindBatch(removed);
        });
        return sum(f);
    }

    protected RFuture<Long> fastRemoveOperationAsync(K... keys) {
        return sum(fastRemoveOperationBatchAsync(keys));
    }

    private static RFuture<Long> sum(RFuture<List<Long>> removed) {
        return map(removed, r -> r.stream().mapToLong(Long::longValue).sum());
    }

    /** 1 or 0 for each key: whether it was removed */
    protected RFuture<List<Long>> fastRemoveOperationBatchAsync(K... keys) {
        List<Object> args = new ArrayList<Object>(keys.length);
        for (K key : keys) {
            args.add(encodeMapKey(key));
        }
        // One HDEL per argument, in order, so the reply lines up with the keys; a present key
        // given twice replies 1, then 0.
        return commandExecutor.evalWriteAsync(getName(), LongCodec.INSTANCE, RedisCommands.EVAL_LIST,
                "local r = {}; for i = 1, #ARGV do r[i] = redis.call('hdel', KEYS[1], ARGV[i]); end; return r;",
                Collections.<Object>singletonList(getName()), args.toArray());
    }

    @Override
    public V replace(K key, V value) {
        return get(replaceAsync(key, value));
    }

    public RFuture<V> replaceAsync(K key, V value) {
        checkKey(key);
        checkValue(value);
        return writeFuture(replaceOperationAsync(key, value), r -> r != null ? new WriteBehindBatch(key, value) : null);
    }

    protected RFuture<V> replaceOperationAsync(K key, V value) {
        // Returns nil and writes nothing when the key is absent; otherwise it sets the new value
        // and returns the old one.
        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_MAP_VALUE,
                "if redis.call('hexists', KEYS[1], ARGV[1]) == 0 then return nil; end; "
              + "local v = redis.call('hget', KEYS[1], ARGV[1]); redis.call('hset', KEYS[1], ARGV[1], ARGV[2]); return v;",
                keys(key), encodeMapKey(key), encodeMapValue(value));
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return get(replaceAsync(key, oldValue, newValue));
    }

    public RFuture<Boolean> replaceAsync(K key, V oldValue, V newValue) {
        checkKey(key);
        checkValue(oldValue);
        checkValue(newValue);
        return writeFuture(replaceOperationAsync(key, oldValue, newValue), r -> r ? new WriteBehindBatch(key, newValue) : null);
    }

    protected RFuture<Boolean> replaceOperationAsync(K key, V oldValue, V newValue) {
        // An absent key makes HGET return false, which never equals the encoded old value, so
        // replacing a missing key returns 0.
        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_BOOLEAN,
                "if redis.call('hget', KEYS[1], ARGV[1]) ~= ARGV[2] then return 0; end; "
              + "redis.call('hset', KEYS[1], ARGV[1], ARGV[3]); return 1;",
                keys(key), encodeMapKey(key), encodeMapValue(oldValue), encodeMapValue(newValue));
    }

    public RFuture<Boolean> fastReplaceAsync(K key, V value) {
        checkKey(key);
        checkValue(value);
        return writeFuture(fastReplaceOperationAsync(key, value), r -> r ? new WriteBehindBatch(key, value) : null);
    }

    protected RFuture<Boolean> fastReplaceOperationAsync(K key, V value) {
        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_BOOLEAN,
                "if redis.call('hexists', KEYS[1], ARGV[1]) == 0 then return 0; end; "
              + "redis.call('hset', KEYS[1], ARGV[1], ARGV[2]); return 1;",
                keys(key), encodeMapKey(key), encodeMapValue(value));
    }

    @Override
    public V addAndGet(K key, Number delta) {
        return get(addAndGetAsync(key, delta));
    }

    /** the value must be stored as a number's text (e.g. with StringCodec) */
    public RFuture<V> addAndGetAsync(K key, Number delta) {
        checkKey(key);
        checkValue(delta);
        // The writer receives the new total returned by HINCRBYFLOAT, not the delta.
        return writeFuture(addAndGetOperationAsync(key, delta), r -> new WriteBehindBatch(key, r));
    }

    protected RFuture<V> addAndGetOperationAsync(K key, Number value) {
        // The argument and the reply both use StringCodec, and NumberConvertor turns the reply
        // text into the delta's own number class. The delta goes through BigDecimal.toPlainString
        // so that no exponent reaches Redis: a Double 1.0E-7 is sent as 0.00000010. HINCRBYFLOAT
        // fails if the stored value is not a number.
        return commandExecutor.evalWriteAsync(getName(key), StringCodec.INSTANCE, new RedisCommand<Object>("EVAL", new NumberConvertor(value.getClass())),
                "return redis.call('hincrbyfloat', KEYS[1], ARGV[1], ARGV[2]);",
                keys(key), encodeMapKey(key), new BigDecimal(value.toString()).toPlainString());
    }

    public RFuture<Map<K, V>> getAllAsync(Set<K> keys) {
        // An empty key set returns an empty map without a Redis call.
        if (keys.isEmpty()) {
            return RedissonPromise.newSucceededFuture(new LinkedHashMap<K, V>());
        }
        return getAllOperationAsync(keys);
    }

    protected RFuture<Map<K, V>> getAllOperationAsync(Set<K> keys) {
        // The keys are copied into a list once, so the order of the HMGET arguments matches the
        // order in which MapGetAllDecoder pairs the replies with keys. The first argument is the
        // hash name.
        List<Object> mapKeys = new ArrayList<Object>(keys);
        List<Object> args = new ArrayList<Object>(keys.size() + 1);
        args.add(getName());
        for (Object key : mapKeys) {
            args.add(encodeMapKey(key));
        }
        RedisCommand<Map<Object, Object>> command = new RedisCommand<Map<Object, Object>>("HMGET", new MapGetAllDecoder(mapKeys, 0), ValueType.MAP_VALUE);
        return commandExecutor.readAsync(getName(), codec, command, args.toArray());
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        get(putAllAsync(map));
    }

    public RFuture<Void> putAllAsync(Map<? extends K, ? extends V> map) {
        if (map.isEmpty()) {
            return RedissonPromise.newSucceededFuture(null);
        }
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            checkKey(entry.getKey());
            checkValue(entry.getValue());
        }
        // All entries are checked before anything is written. The copy taken here is what the
        // writer later receives, even if the caller changes the map afterwards.
        Map<K, V> copy = new LinkedHashMap<K, V>(map);
        return writeFuture(putAllOperationAsync(map), r -> new WriteBehindBatch(copy));
    }

    protected RFuture<Void> putAllOperationAsync(Map<? extends K, ? extends V> map) {
        List<Object> args = new ArrayList<Object>(map.size() * 2 + 1);
        args.add(getName());
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            args.add(encodeMapKey(entry.getKey()));
            args.add(encodeMapValue(entry.getValue()));
        }
        // A single HMSET with the hash name followed by key-value pairs in the map's iteration
        // order.
        return commandExecutor.writeAsync(getName(), codec, RedisCommands.HMSET, args.toArray());
    }

    @Override
    public void clear() {
        // Clearing deletes the whole hash key.
        delete();
    }

    public RFuture<Map<K, V>> readAllMapAsync() {
        // These reads return the whole hash in one reply, unlike the iterators, which page through
        // it with HSCAN.
        return commandExecutor.readAsync(getName(), codec, RedisCommands.HGETALL, getName());
    }

    public RFuture<Set<K>> readAllKeySetAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.HKEYS, getName());
    }

    public RFuture<Collection<V>> readAllValuesAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.HVALS, getName());
    }

    @Override
    public Set<Entry<K, V>> readAllEntrySet() {
        return get(readAllEntrySetAsync());
    }

    public RFuture<Set<Entry<K, V>>> readAllEntrySetAsync() {
        return commandExecutor.readAsync(getName(), codec, RedisCommands.HGETALL_ENTRY, getName());
    }

    /** one HSCAN step over the hash name */
    MapScanResult<Object, Object> scanIterator(String name, RedisClient client, long startPos, String pattern, int count) {
        // Blocks until the HSCAN page arrives from the given client. MATCH filters fields by the
        // pattern, and COUNT is only a hint for the page size.
        return get(commandExecutor.readAsync(client, name, codec, RedisCommands.HSCAN, name, startPos,
                "MATCH", pattern, "COUNT", count));
    }

    protected Iterator<K> keyIterator(String pattern, int count) {
        return new ScanIter<K>(pattern, count, 0);
    }

    protected Iterator<V> valueIterator(String pattern, int count) {
        return new ScanIter<V>(pattern, count, 1);
    }

    protected Iterator<Map.Entry<K, V>> entryIterator(String pattern, int count) {
        return new ScanIter<Map.Entry<K, V>>(pattern, count, 2);
    }

    @Override
    public Set<K> keySet() {
        return new View<K>(0);
    }

    @Override
    public Collection<V> values() {
        return new View<V>(1);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new View<Entry<K, V>>(2);
    }

    /** iterates the hash: keys (kind 0), values (1) or entries (2) */
    private final class ScanIter<M> extends RedissonBaseMapIterator<M> {

        private final String pattern;
        private final int count;
        private final int kind;

        ScanIter(String pattern, int count, int kind) {
            this.pattern = pattern;
            this.count = count;
            this.kind = kind;
        }

        @Override
        protected MapScanResult<Object, Object> iterator(RedisClient client, long nextIterPos) {
            // Every page is read from getName(), starting at the cursor the base iterator passes
            // in.
            return scanIterator(getName(), client, nextIterPos, pattern, count);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected M getValue(Map.Entry<Object, Object> entry) {
            // Kind 2 returns the entry through the base iterator's getValue.
            return kind == 0 ? (M) entry.getKey() : kind == 1 ? (M) entry.getValue() : super.getValue(entry);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object put(Map.Entry<Object, Object> entry, Object value) {
            // Changes made through the iterator go to the map's own put and fastRemove, so they
            // take the writer path like any other call.
            return RedissonMap.this.put((K) entry.getKey(), (V) value);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void remove(Map.Entry<Object, Object> entry) {
            fastRemove((K) entry.getKey());
        }

    }

    /** the keys (kind 0), values (1) or entries (2) of the map, read by iterating it */
    private final class View<M> extends AbstractSet<M> {

        private final int kind;

        View(int kind) {
            this.kind = kind;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<M> iterator() {
            // Each iteration starts a new HSCAN with pattern * and a page size hint of 10.
            return (Iterator<M>) (kind == 0 ? keyIterator("*", 10) : kind == 1 ? valueIterator("*", 10) : entryIterator("*", 10));
        }

        @Override
        public int size() {
            // Size comes from HLEN, not from iterating.
            return RedissonMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            if (kind == 0) {
                return containsKey(o);
            }
            if (kind == 1) {
                return containsValue(o);
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            // Entry membership reads the key with get, so a missing key may call the loader and
            // store what it returns.
            return e.getValue().equals(RedissonMap.this.get(e.getKey()));
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean remove(Object o) {
            if (kind == 0) {
                // Key removal succeeds only when fastRemove reports exactly one removed field.
                return fastRemove((K) o) == 1;
            }
            if (kind == 1) {
                // Values have no key to delete by, so AbstractCollection.remove scans the map and
                // removes, through the iterator, the first entry whose value equals o.
                return super.remove(o);
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            // Removes the entry only if the key still holds that value, using the conditional
            // remove script.
            return RedissonMap.this.remove(e.getKey(), e.getValue());
        }

        @Override
        public void clear() {
            RedissonMap.this.clear();
        }

    }

}
