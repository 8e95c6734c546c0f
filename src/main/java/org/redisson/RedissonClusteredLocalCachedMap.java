/*
 * A cluster-partitioned map with a near cache held in each client instance. Write operations
 * encode the key and value once and hash the key into a CacheKey. They then update or evict the
 * local cache and run a script on the node that owns the key, passing the map name, a per-node
 * topic and a per-node update log. Reads check the local cache first and fall back to the
 * superclass, caching any non-null result. A pattern-topic listener applies clear, invalidate and
 * update messages from other instances. A reconnection listener either clears the cache or replays
 * recent update-log entries. init must build the metrics before the cache, and the cache before
 * the listeners.
 */
package org.redisson;

import io.micrometer.core.instrument.Counter;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.internal.ThreadLocalRandom;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.redisson.api.BatchResult;
import org.redisson.api.ClusteredLocalCachedMapOptions;
import org.redisson.api.ClusteredLocalCachedMapOptions.EvictionPolicy;
import org.redisson.api.ClusteredLocalCachedMapOptions.ReconnectionStrategy;
import org.redisson.api.ClusteredLocalCachedMapOptions.SyncStrategy;
import org.redisson.api.RBatch;
import org.redisson.api.RClusteredLocalCachedMap;
import org.redisson.api.RFuture;
import org.redisson.api.RPatternTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.listener.PatternMessageListener;
import org.redisson.api.listener.PatternStatusListener;
import org.redisson.cache.Cache;
import org.redisson.cache.CacheKey;
import org.redisson.cache.CacheValue;
import org.redisson.cache.LFUCacheMap;
import org.redisson.cache.LRUCacheMap;
import org.redisson.cache.LocalCacheView;
import org.redisson.cache.LocalCachedMapClear;
import org.redisson.cache.LocalCachedMapInvalidate;
import org.redisson.cache.LocalCachedMapUpdate;
import org.redisson.cache.LocalCachedMessageCodec;
import org.redisson.cache.NoneCacheMap;
import org.redisson.cache.ReferenceCacheMap;
import org.redisson.client.codec.ByteArrayCodec;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.LongCodec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.client.protocol.convertor.NumberConvertor;
import org.redisson.client.protocol.decoder.ObjectMapEntryReplayDecoder;
import org.redisson.client.protocol.decoder.ObjectSetReplayDecoder;
import org.redisson.cluster.SetUnionOperation;
import org.redisson.cluster.CollectionMultiNodeOperation;
import org.redisson.cluster.ClusterKeysExistOperation;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.ClusterEntryGrouping;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;
import org.redisson.eviction.EvictionScheduler;
import org.redisson.misc.Hash;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a per-instance Cache keyed by the 128-bit hash of the encoded map key. Cluster-wide
 * operations are split into one script call per node address from the slot generator.
 */
public class RedissonClusteredLocalCachedMap<K, V> extends RedissonClusteredMap<K, V> implements RClusteredLocalCachedMap<K, V> {

    private static final Logger log = LoggerFactory.getLogger(RedissonLocalCachedMap.class);
    /**
     * Reply decoder for the per-node script run by readAllEntrySetAsync; each node's reply is
     * decoded into a set of map entries.
     */
    private static final RedisCommand<Set<Map.Entry<Object, Object>>> ALL_ENTRIES = new RedisCommand<Set<Map.Entry<Object, Object>>>(WriteBehindBatch.xorDecode((Object) ""), new ObjectMapEntryReplayDecoder(), RedisCommand.ValueType.MAP);
    /**
     * Reply decoder for the per-node script run by readAllValuesAsync; each node's reply is
     * decoded into a set of objects.
     */
    private static final RedisCommand<Set<Object>> ALL_KEYS = new RedisCommand<Set<Object>>(WriteBehindBatch.xorDecode(""), new ObjectSetReplayDecoder(), RedisCommand.ValueType.MAP_KEY);

    /**
     * Hands the local-cache hits found by getAllAsync to getAllOperationAsync, which reads and
     * removes this value. The two calls are therefore expected to run on the same thread, in that
     * order.
     */
    ThreadLocal<Map<K, V>> getAllLocal = new ThreadLocal<>();

    /**
     * The four local-cache metric names are assigned only by addMetrics when a registry exists;
     * otherwise they stay null.
     */
    private String localCacheEvictionsMetricName;
    private String localCacheSizeMetricName;
    private String localCacheMissesMetricName;
    private String localCacheHitsMetricName;

    /**
     * Passed to the bounded and reference-based caches in createCache; it is null when no registry
     * is configured.
     */
    private Counter evictionsMeter;

    /**
     * 10 minutes, i.e. 600000 ms. Under the LOAD reconnection strategy, a resubscribe more than
     * this long after the last sync message clears the whole cache instead of replaying the update
     * log.
     */
    private long cacheUpdateLogTime = TimeUnit.MINUTES.toMillis(10);
    /**
     * Encodes the LocalCachedMapClear, Invalidate and Update messages published to the per-node
     * topics; the pattern topic decodes them with the same codec.
     */
    private final Codec topicCodec;

    /**
     * Sixteen random bytes per map instance. Invalidate messages carry it, so the listener can
     * skip invalidations that this instance published itself.
     */
    byte[] instanceId;
    
    private LocalCacheView<K, V> localCacheView;

    /**
     * Pattern topic that both listeners are registered on; its listener ids are kept so that
     * destroy can remove them.
     */
    private RPatternTopic invalidationTopic;
    /**
     * Sync mode passed to every write script: 0 when the sync strategy is NONE, 1 otherwise, and 2
     * when the reconnection strategy is LOAD (which also writes update-log entries). The batch
     * removes choose their argument layout from it.
     */
    int invalidateEntryOnChange;

    /**
     * Time in ms of the last sync message received under LOAD. It is written on the
     * message-listener thread and read in onPSubscribe, hence volatile; 0 means no message has
     * arrived yet, and replay is then skipped.
     */
    private volatile long lastInvalidate;
    /**
     * A listener id of 0 means that listener was never registered; destroy checks for this before
     * removing.
     */
    private int syncListenerId;
    private int reconnectionListenerId;
    ClusteredLocalCachedMapOptions.SyncStrategy syncStrategy;

    /**
     * Local copy of entries, keyed by CacheKey (the hash of the encoded key). Every read path
     * consults it before going to the server.
     */
    private Cache<CacheKey, CacheValue> cache;
    
    protected RedissonClusteredLocalCachedMap(Codec codec, CommandAsyncExecutor commandExecutor, String name, ClusteredLocalCachedMapOptions<K, V> options, 
                                     EvictionScheduler evictionScheduler, RedissonClient redisson, MapService context) {
        super(codec, commandExecutor, name, redisson, options, context);
        // topicCodec must be set before init, because addListeners passes it to the pattern topic
        // and the write paths use it through encode.
        topicCodec = new LocalCachedMessageCodec();
        init(name, options, redisson, evictionScheduler);

    }

    protected RedissonClusteredLocalCachedMap(CommandAsyncExecutor commandExecutor, String name, ClusteredLocalCachedMapOptions<K, V> options, 
                                     EvictionScheduler evictionScheduler, RedissonClient redisson, MapService context) {
        super(commandExecutor, name, redisson, options, context);
        // Same order as the other constructor: the codec first, then init.
        topicCodec = new LocalCachedMessageCodec();
        init(name, options, redisson, evictionScheduler);
    }
    
    @Override
    protected String getMetricsName() {
        return WriteBehindBatch.xorDecode("");
    }
    
    /**
     * Builds the update-log name from a node address rather than a key. The cluster-wide
     * operations and the LOAD replay use it, once per node.
     */
    String getUpdatesLogNameByName(String name) {
        return prefixName(WriteBehindBatch.xorDecode((Object) ""), name);
    }

    /**
     * A local hit answers true without a server call. A local miss proves nothing, because the
     * cache may hold only part of the map, so the check falls through to the server.
     */
    @Override
    public RFuture<Boolean> containsValueAsync(Object value) {
        checkValue(value);

        CacheValue cacheValue = new CacheValue(null, value);
        if (cache.containsValue(cacheValue)) {
            return RedissonPromise.newSucceededFuture(true);
        }
        return super.containsValueAsync(value);
    }

    /**
     * Stores each entry under the hash of its encoded key, the same CacheKey that the write paths
     * compute, so later lookups by key find it.
     */
    private void cacheMap(Map<?, ?> map) {
        for (Map.Entry<?, ?> m : map.entrySet()) {
            CacheKey key = toCacheKey(m.getKey());
            CacheValue value = new CacheValue(m.getKey(), m.getValue());
            cache.put(key, value);
        }
    }

    /**
     * Wraps the codec's checked IOException in IllegalArgumentException, so the encode calls
     * inside anonymous operations and lambdas need no throws clause.
     */
    private ByteBuf encode(Serializable message) {
        try {
            return topicCodec.getValueEncoder().encode(message);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The local cache changes only after the server reports the replace happened. A failure or a
     * false result leaves the cached entry as it was.
     */
    @Override
    public RFuture<Boolean> fastReplaceAsync(K key, V value) {
        RFuture<Boolean> future = super.fastReplaceAsync(key, value);
        future.onComplete((res, exc) -> {
            if (exc != null) {
                return;
            }

            if (res) {
                CacheKey cacheKey = toCacheKey(key);
                cache.put(cacheKey, new CacheValue(key, value));
            }
        });
        return future;
    }
    
    /**
     * Builds the local cache from the eviction policy. LRU and LFU are bounded by cacheSize, NONE
     * by nothing, and SOFT/WEAK by the garbage collector; all of them apply TTL and max idle. Any
     * other policy throws.
     */
    protected Cache<CacheKey, CacheValue> createCache(ClusteredLocalCachedMapOptions<K, V> options) {
        if (options.getEvictionPolicy() == EvictionPolicy.NONE) {
            return new NoneCacheMap<>(options.getTimeToLiveInMillis(), options.getMaxIdleInMillis());
        }
        if (options.getEvictionPolicy() == EvictionPolicy.LRU) {
            // evictionsMeter is already set here because init calls addMetrics before createCache.
            return new LRUCacheMap<>(options.getCacheSize(), options.getTimeToLiveInMillis(), options.getMaxIdleInMillis(), evictionsMeter);
        }
        if (options.getEvictionPolicy() == EvictionPolicy.LFU) {
            return new LFUCacheMap<>(options.getCacheSize(), options.getTimeToLiveInMillis(), options.getMaxIdleInMillis(), evictionsMeter);
        }
        if (options.getEvictionPolicy() == EvictionPolicy.SOFT) {
            return ReferenceCacheMap.soft(options.getTimeToLiveInMillis(), options.getMaxIdleInMillis(), evictionsMeter);
        }
        if (options.getEvictionPolicy() == EvictionPolicy.WEAK) {
            return ReferenceCacheMap.weak(options.getTimeToLiveInMillis(), options.getMaxIdleInMillis(), evictionsMeter);
        }
        throw new IllegalArgumentException(WriteBehindBatch.xorDecode("") + options.getEvictionPolicy());
    }

    @Override
    public void destroy() {
        if (getRegistry() != null) {
            registryRemove(hitsMetricName);
            registryRemove(missesMetricName);
            registryRemove(putsMetricName);
            registryRemove(removalsMetricName);

            registryRemove(localCacheHitsMetricName);
            registryRemove(localCacheMissesMetricName);
            registryRemove(localCacheEvictionsMetricName);
            registryRemove(localCacheSizeMetricName);
        }

        if (this.syncListenerId != 0) {
            invalidationTopic.removeListener(this.syncListenerId);
        }
        if (this.reconnectionListenerId != 0) {
            invalidationTopic.removeListener(this.reconnectionListenerId);
        }
    }

    @Override
    protected RFuture<V> putOperationAsync(K key, V value) {
        ByteBuf keyState = encodeMapKey(key);
        ByteBuf valueState = encodeMapValue(value);
        CacheKey cacheKey = toCacheKey(keyState);
        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());
        ByteBuf msg = createSyncMessage(keyState, valueState, cacheKey);

        CacheValue cacheValue = new CacheValue(key, value);
        cache.put(cacheKey, cacheValue);

        // Script keys are the map name, topic and update log for the node owning the key.
        // Arguments are key, value, sync message, mode, current time in ms and log-entry id, in
        // the order the script reads them.
        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_MAP_VALUE,
                WriteBehindBatch.xorDecode((Object) ""),
                Arrays.<Object>asList(getName(key), getClusteredTopicName(key), getUpdatesLogName(key)),
                keyState, valueState, msg, invalidateEntryOnChange, System.currentTimeMillis(), syncId);

    }

    private String getClusteredTopicName(Object key) {
        return suffixName(getName(key), "");
    }

    /**
     * Sixteen bytes from ThreadLocalRandom, used as this instance's id in invalidate messages.
     */
    protected static byte[] generateId() {
        byte[] id = new byte[16];
        ThreadLocalRandom.current().nextBytes(id);
        return id;
    }

    @Override
    public void clearLocalCache() {
        get(clearLocalCacheAsync());
    }

    @Override
    public RFuture<Boolean> fastPutOperationAsync(K key, V value) {
        ByteBuf keyState = encodeMapKey(key);
        ByteBuf valueState = encodeMapValue(value);
        CacheKey cacheKey = toCacheKey(keyState);
        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());
        ByteBuf msg = createSyncMessage(keyState, valueState, cacheKey);
        
        CacheValue cacheValue = new CacheValue(key, value);
        cache.put(cacheKey, cacheValue);

        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_BOOLEAN,
                WriteBehindBatch.xorDecode(""),
                Arrays.<Object>asList(getName(key), getClusteredTopicName(key), getUpdatesLogName(key)),
                keyState, valueState, msg, invalidateEntryOnChange, System.currentTimeMillis(), syncId);
    }

    @Override
    public void preloadCache() {
        for (Entry<K, V> entry : super.entrySet()) {
            CacheKey cacheKey = toCacheKey(entry.getKey());
            cache.put(cacheKey, new CacheValue(entry.getKey(), entry.getValue()));
        }
    }

    @Override
    public RFuture<Boolean> replaceAsync(K key, V oldValue, V newValue) {
        // The CacheKey is computed on the calling thread before the server call, so the completion
        // callback needs only a map lookup.
        CacheKey cacheKey = toCacheKey(key);

        RFuture<Boolean> future = super.replaceAsync(key, oldValue, newValue);
        future.onComplete((res, exc) -> {
            if (exc != null) {
                return;
            }

            if (res) {
                cache.put(cacheKey, new CacheValue(key, newValue));
            }
        });
        return future;
    }
    
    @Override
    public RFuture<Map<K, V>> getAllAsync(Set<K> keys) {
        if (keys.isEmpty()) {
            return RedissonPromise.newSucceededFuture(Collections.emptyMap());
        }

        // ConcurrentHashMap because getAllOperationAsync later fills this map from a completion
        // callback.
        Map<K, V> result = new ConcurrentHashMap<>(keys.size());
        Set<K> newKeys = new HashSet<>(keys);
        Iterator<K> iter = newKeys.iterator();
        while (iter.hasNext()) {
            K key = iter.next();
            CacheKey cacheKey = toCacheKey(key);
            CacheValue value = cache.get(cacheKey);
            if (value != null) {
                incMeter(localCacheHitsMetricName);
                result.put(key, (V)value.getValue());
                iter.remove();
            } else {
                incMeter(localCacheMissesMetricName);
            }
        }
        // If every key was a local hit, the result completes at once and the thread-local is never
        // set.
        if (newKeys.isEmpty()) {
            return RedissonPromise.newSucceededFuture(result);
        }

        // Set just before the superclass call so getAllOperationAsync can merge these hits with
        // the server results.
        getAllLocal.set(result);
        return super.getAllAsync(newKeys);
    }

    @Override
    public Set<Map.Entry<K, V>> cachedEntrySet() {
        return localCacheView.cachedEntrySet();
    }

    @Override
    public Collection<V> cachedValues() {
        return localCacheView.cachedValues();
    }

    /**
     * Picks the sync mode, schedules update-log cleanup, then creates metrics, cache, view and
     * listeners in that order. The listeners read cache, and createCache reads evictionsMeter.
     */
    private void init(String name, ClusteredLocalCachedMapOptions<K, V> options, RedissonClient redisson, EvictionScheduler evictionScheduler) {
        instanceId = generateId();
        syncStrategy = options.getSyncStrategy();

        if (options.getSyncStrategy() != SyncStrategy.NONE) {
            // Any sync strategy other than NONE switches the scripts to mode 1.
            invalidateEntryOnChange = 1;
        }
        
        // LOAD overrides mode 1 with mode 2, regardless of the sync strategy.
        if (options.getReconnectionStrategy() == ReconnectionStrategy.LOAD) {
            invalidateEntryOnChange = 2;
            Set<ClusterNodeSlot> nodeSlots = getSlotGenerator().createNodes(name, getSlots());
            for (ClusterNodeSlot clusterNodeSlot : nodeSlots) {
                // Each node's update log is scheduled for eviction after 11 minutes (660000 ms),
                // one minute beyond the replay window.
                evictionScheduler.schedule(getUpdatesLogNameByName(clusterNodeSlot.getNodeAddress()), cacheUpdateLogTime + TimeUnit.MINUTES.toMillis(1));
            }
        }
        
        addMetrics();

        cache = createCache(options);
        localCacheView = new LocalCacheView<>(cache, this);
        
        addListeners(name, options, redisson);

    }

    @Override
    protected RFuture<Long> fastRemoveOperationAsync(K... keys) {
        org.redisson.cluster.MapKeyBatch params = new org.redisson.cluster.MapKeyBatch(this, Arrays.asList(keys), getSlotGenerator(), getSlots());
        return new org.redisson.cluster.ClusterCountOperation(params.getNodeEntries(), commandExecutor) {

            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot slot, org.redisson.connection.MasterSlaveEntry connection) {
                Set<Object> keys = params.getKeysOfSlot(slot.getNodeAddress());

                if (invalidateEntryOnChange == 1) {
                    // Mode 1 arguments are pairs of encoded key and invalidate message, so n keys
                    // give 2n arguments.
                    List<Object> params = new ArrayList<Object>(keys.size()*2);
                    for (Object key : keys) {
                        ByteBuf keyState = encodeMapKey(key);
                        params.add(keyState);

                        CacheKey cacheKey = toCacheKey(keyState);
                        cache.remove(cacheKey);

                        ByteBuf msg = encode(new LocalCachedMapInvalidate(instanceId, new byte[][] {cacheKey.getKeyHash()}));
                        params.add(msg);
                    }

                    service.evalWriteAsync(connection, codec, RedisCommands.EVAL_LONG,
                            WriteBehindBatch.xorDecode(""),
                          Arrays.<Object>asList(slot.getNodeAddress(), getTopicName(slot.getNodeAddress()), getUpdatesLogNameByName(slot.getNodeAddress())), params.toArray());
                } else if (invalidateEntryOnChange == 2) {
                    // Mode 2 arguments start with the current time in ms, followed by a (key,
                    // message, log-entry id) triple per key, giving 3n + 1 arguments.
                    List<Object> params = new ArrayList<Object>(keys.size()*3);
                    params.add(System.currentTimeMillis());

                    for (Object key : keys) {
                        ByteBuf keyState = encodeMapKey(key);
                        params.add(keyState);

                        CacheKey cacheKey = toCacheKey(keyState);
                        cache.remove(cacheKey);

                        ByteBuf msg = encode(new LocalCachedMapInvalidate(instanceId, new byte[][] {cacheKey.getKeyHash()}));
                        params.add(msg);
                        
                        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());
                        params.add(syncId);
                    }

                    service.evalWriteAsync(connection, codec, RedisCommands.EVAL_LONG,
                            WriteBehindBatch.xorDecode(""),
                          Arrays.<Object>asList(slot.getNodeAddress(), getTopicName(slot.getNodeAddress()), getUpdatesLogNameByName(slot.getNodeAddress())), params.toArray());
                } else {
                    // Mode 0 needs no messages: a plain HDEL on the hash named by the node
                    // address, with that name as the first argument and the keys after it.
                    List<Object> params = new ArrayList<Object>(keys.size()+1);
                    params.add(slot.getNodeAddress());
                    for (Object key : keys) {
                        ByteBuf keyState = encodeMapKey(key);
                        params.add(keyState);

                        CacheKey cacheKey = toCacheKey(keyState);
                        cache.remove(cacheKey);
                    }
                    service.writeAsync(connection, codec, RedisCommands.HDEL, params.toArray());
                }
            }
        }.execute();

    }
    
    @Override
    protected RFuture<Boolean> fastReplaceOperationAsync(K key, V value) {
        ByteBuf keyState = encodeMapKey(key);
        ByteBuf valueState = encodeMapValue(value);
        CacheKey cacheKey = toCacheKey(keyState);
        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());
        ByteBuf msg = createSyncMessage(keyState, valueState, cacheKey);

        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_BOOLEAN,
                WriteBehindBatch.xorDecode((Object) ""),
              Arrays.<Object>asList(getName(key), getClusteredTopicName(key), getUpdatesLogName(key)),
              keyState, valueState, invalidateEntryOnChange, msg, System.currentTimeMillis(), syncId);
    }

    @Override
    public RFuture<V> putIfAbsentAsync(K key, V value) {
        RFuture<V> future = super.putIfAbsentAsync(key, value);
        future.onComplete((res, exc) -> {
            if (exc != null) {
                return;
            }

            if (res == null) {
                CacheKey cacheKey = toCacheKey(key);
                cache.put(cacheKey, new CacheValue(key, value));
            }
        });
        return future;
    }

    @Override
    protected RFuture<Boolean> replaceOperationAsync(K key, V oldValue, V newValue) {
        ByteBuf keyState = encodeMapKey(key);
        ByteBuf oldValueState = encodeMapValue(oldValue);
        ByteBuf newValueState = encodeMapValue(newValue);
        CacheKey cacheKey = toCacheKey(keyState);
        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());
        ByteBuf msg = createSyncMessage(keyState, newValueState, cacheKey);

        return commandExecutor.evalWriteAsync(getName(key), LongCodec.INSTANCE, RedisCommands.EVAL_BOOLEAN,
                WriteBehindBatch.xorDecode(""),
              Arrays.<Object>asList(getName(key), getClusteredTopicName(key), getUpdatesLogName(key)),
              keyState, oldValueState, newValueState, invalidateEntryOnChange, msg, System.currentTimeMillis(), syncId);
    }

    /**
     * Hashes the readable bytes of an already encoded key. The caller keeps ownership of the
     * buffer and must release it.
     */
    private CacheKey toCacheKey(ByteBuf keyState) {
        byte[] keyHash = Hash.hash128toArray(keyState);
        return new CacheKey(keyHash);
    }

    @Override
    public RFuture<V> getAsync(Object key) {
        checkKey(key);

        CacheKey cacheKey = toCacheKey(key);
        final CacheValue value = cache.get(cacheKey);
        if (value != null) {
            if (value.getValue() != null) {
                incMeter(localCacheHitsMetricName);
                return RedissonPromise.newSucceededFuture((V) value.getValue()); 
            }
        } 
        
        incMeter(localCacheMissesMetricName);

        RFuture<V> future = super.getAsync(key);
        future.onComplete((res, e) -> {
            if (e != null) {
                return;
            }

            if (res != null) {
                cache.put(cacheKey, new CacheValue(key, res));
            }
        });
        return future;
    }

    @Override
    protected RFuture<Boolean> removeOperationAsync(Object key, Object value) {
        ByteBuf keyState = encodeMapKey(key);
        ByteBuf valueState = encodeMapValue(value);
        CacheKey cacheKey = toCacheKey(keyState);
        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());

        ByteBuf msg = encode(new LocalCachedMapInvalidate(instanceId, new byte[][] {cacheKey.getKeyHash()}));
        return commandExecutor.evalWriteAsync(getName(key), LongCodec.INSTANCE, RedisCommands.EVAL_BOOLEAN,
                WriteBehindBatch.xorDecode((Object) ""),
            Arrays.<Object>asList(getName(key), getClusteredTopicName(key), getUpdatesLogName(key)),
            keyState, valueState, invalidateEntryOnChange, msg, System.currentTimeMillis(), syncId);
    }

    @Override
    public RFuture<Collection<V>> readAllValuesAsync() {
        final List<Object> mapValues = new ArrayList<>();
        final List<Object> mapKeys = new ArrayList<Object>();
        for (CacheValue entry : cache.values()) {
            ByteBuf bb = encodeMapKey(entry.getKey());
            // The encoded key is copied into a byte array so the pooled buffer can be released
            // right away; the array stays usable until the operation runs.
            byte[] bytes = new byte[bb.readableBytes()];
            bb.readBytes(bytes);
            bb.release();
            mapKeys.add(bytes);
            mapValues.add(entry.getValue());
        }

        CollectionMultiNodeOperation<V> operation  = new CollectionMultiNodeOperation<V>(getName(), commandExecutor, getSlots()) {

            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot slot, org.redisson.connection.MasterSlaveEntry connection) {
                service.evalReadAsync(connection, codec, RedissonClusteredLocalCachedMap.ALL_KEYS,
                        WriteBehindBatch.xorDecode(""),
                        Arrays.<Object>asList(slot.getNodeAddress()), mapKeys.toArray());
                }

            };

            RFuture<Collection<V>> future = operation.execute();
            final RPromise<Collection<V>> promise = new RedissonPromise<Collection<V>>();
            // The promise fails with the first error reported by the multi-node operation;
            // otherwise the node results are appended to the cached values.
            future.onComplete((res, exc) -> {
                if (exc != null) {
                    promise.tryFailure(exc);
                    return;
                }

                mapValues.addAll(res);
                promise.trySuccess((Collection) mapValues);
            });
        return promise;
    }
    
    /**
     * Topic name for one node, derived from the node address. The pattern topic in addListeners is
     * registered on a pattern so that it receives these per-node topics.
     */
    final String getTopicName(String name) {
        return suffixName(name, "");
    }

    @Override
    public RFuture<Set<Map.Entry<K, V>>> readAllEntrySetAsync() {
        final Set<Map.Entry<K, V>> mapValues = new HashSet<>();
        final List<Object> mapKeys = new ArrayList<Object>();
        for (CacheValue entry : cache.values()) {
            ByteBuf bb = encodeMapKey(entry.getKey());
            byte[] bytes = new byte[bb.readableBytes()];
            bb.readBytes(bytes);
            bb.release();
            mapKeys.add(bytes);
            mapValues.add(new AbstractMap.SimpleEntry<K, V>((K) entry.getKey(), (V) entry.getValue()));
        }

        SetUnionOperation<Map.Entry<K, V>> operation  = new SetUnionOperation<Map.Entry<K, V>>(getName(), commandExecutor, getSlots()) {

            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot slot, org.redisson.connection.MasterSlaveEntry connection) {
                service.evalReadAsync(connection, codec, RedissonClusteredLocalCachedMap.ALL_ENTRIES,
                        WriteBehindBatch.xorDecode(""),
                        Arrays.<Object>asList(slot.getNodeAddress()), mapKeys.toArray());
                }

            };

            RFuture<Set<Map.Entry<K, V>>> future = operation.execute();
            final RPromise<Set<Map.Entry<K, V>>> promise = new RedissonPromise<Set<Map.Entry<K, V>>>();
            future.onComplete((res, exc) -> {
                if (exc != null) {
                    promise.tryFailure(exc);
                    return;
                }

                // Server entries are cached before the promise completes, so a later get after
                // this result can be served locally.
                for (Map.Entry<K, V> entry : res) {
                    CacheKey cacheKey = toCacheKey(entry.getKey());
                    CacheValue cacheValue = new CacheValue(entry.getKey(), entry.getValue());
                    cache.put(cacheKey, cacheValue);
                }
                mapValues.addAll(res);
                promise.trySuccess(mapValues);
            });
        return promise;
    }

    /**
     * Update-log name for the node that owns the key, used by the single-key scripts.
     */
    String getUpdatesLogName(Object key) {
        return prefixName(WriteBehindBatch.xorDecode(""), getName(key));
    }

    @Override
    protected RFuture<List<Long>> fastRemoveOperationBatchAsync(K... keys) {
        ClusterKeysExistOperation operation  = new ClusterKeysExistOperation(this, Arrays.asList(keys), commandExecutor, getSlots()) {

            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot slot, org.redisson.connection.MasterSlaveEntry connection) {
                Set<Object> keys = params.getKeysOfSlot(slot.getNodeAddress());
                
                if (invalidateEntryOnChange == 1) {
                    List<Object> params = new ArrayList<Object>(keys.size()*2);
                    for (Object key : keys) {
                        ByteBuf keyState = encodeMapKey(key);
                        params.add(keyState);

                        CacheKey cacheKey = toCacheKey(keyState);
                        cache.remove(cacheKey);

                        ByteBuf msg = encode(new LocalCachedMapInvalidate(instanceId, new byte[][] {cacheKey.getKeyHash()}));
                        params.add(msg);
                    }

                    service.evalWriteAsync(connection, LongCodec.INSTANCE, RedisCommands.EVAL_LIST,
                            WriteBehindBatch.xorDecode(""),
                          Arrays.<Object>asList(slot.getNodeAddress(), getTopicName(slot.getNodeAddress())), params.toArray());
                } else if (invalidateEntryOnChange == 2) {
                    // Mode 2 layout: the timestamp first, then a (key, message, log-entry id)
                    // triple per key, matching the non-batch remove.
                    List<Object> params = new ArrayList<Object>(keys.size()*3);
                    params.add(System.currentTimeMillis());

                    for (Object key : keys) {
                        ByteBuf keyState = encodeMapKey(key);
                        params.add(keyState);

                        CacheKey cacheKey = toCacheKey(keyState);
                        cache.remove(cacheKey);

                        ByteBuf msg = encode(new LocalCachedMapInvalidate(instanceId, new byte[][] {cacheKey.getKeyHash()}));
                        params.add(msg);
                        
                        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());
                        params.add(syncId);
                    }

                    service.evalWriteAsync(connection, LongCodec.INSTANCE, RedisCommands.EVAL_LIST,
                            WriteBehindBatch.xorDecode((Object) ""),
                          Arrays.<Object>asList(slot.getNodeAddress(), getTopicName(slot.getNodeAddress()), getUpdatesLogNameByName(slot.getNodeAddress())), params.toArray());
                } else {
                    List<Object> params = new ArrayList<Object>(keys.size());
                    for (Object key : keys) {
                        ByteBuf keyState = encodeMapKey(key);
                        params.add(keyState);

                        CacheKey cacheKey = toCacheKey(keyState);
                        cache.remove(cacheKey);
                    }
                    service.evalWriteAsync(connection, LongCodec.INSTANCE, RedisCommands.EVAL_LIST,
                            WriteBehindBatch.xorDecode(""),
                          Arrays.<Object>asList(slot.getNodeAddress()), params.toArray());
                }
            }
        };
        return operation.execute();
    }

    @Override
    public RFuture<Boolean> fastPutIfAbsentAsync(K key, V value) {
        RFuture<Boolean> future = super.fastPutIfAbsentAsync(key, value);
        future.onComplete((res, exc) -> {
            if (exc != null) {
                return;
            }

            if (res) {
                CacheKey cacheKey = toCacheKey(key);
                cache.put(cacheKey, new CacheValue(key, value));
            }
        });
        return future;
    }

    @Override
    public RFuture<V> removeOperationAsync(K key) {
        ByteBuf keyState = encodeMapKey(key);
        CacheKey cacheKey = toCacheKey(keyState);
        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());

        ByteBuf msg = encode(new LocalCachedMapInvalidate(instanceId, new byte[][] {cacheKey.getKeyHash()}));

        cache.remove(cacheKey);
        
        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_MAP_VALUE,
                WriteBehindBatch.xorDecode((Object) ""),
                Arrays.<Object>asList(getName(key), getClusteredTopicName(key), getUpdatesLogName(key)),
                keyState, msg, invalidateEntryOnChange, System.currentTimeMillis(), syncId);
    }

    @Override
    public RFuture<Void> clearLocalCacheAsync() {
        Set<ClusterNodeSlot> slots = getSlotGenerator().createNodes(getName(), getSlots());
        RBatch batch = redisson.createBatch();
        for (ClusterNodeSlot clusterNodeSlot : slots) {
            batch.getTopic(getTopicName(clusterNodeSlot.getNodeAddress()), topicCodec).publishAsync(new LocalCachedMapClear());
        }
        RPromise<Void> result = new RedissonPromise<>();
        RFuture<BatchResult<?>> future = batch.executeAsync();
        future.onComplete((res, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }

            result.trySuccess(null);
        });
        return result;
    }
    
    @Override
    protected RFuture<V> replaceOperationAsync(K key, V value) {
        ByteBuf keyState = encodeMapKey(key);
        ByteBuf valueState = encodeMapValue(value);
        CacheKey cacheKey = toCacheKey(keyState);
        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());
        ByteBuf msg = createSyncMessage(keyState, valueState, cacheKey);

        return commandExecutor.evalWriteAsync(getName(key), codec, RedisCommands.EVAL_MAP_VALUE,
                WriteBehindBatch.xorDecode(""),
              Arrays.<Object>asList(getName(key), getClusteredTopicName(key), getUpdatesLogName(key)),
              keyState, valueState, invalidateEntryOnChange, msg, System.currentTimeMillis(), syncId);
    }

    @Override
    public Set<K> cachedKeySet() {
        return localCacheView.cachedKeySet();
    }
    

    @Override
    public RFuture<Boolean> containsKeyAsync(Object key) {
        checkKey(key);

        CacheKey cacheKey = toCacheKey(key);
        if (cache.containsKey(cacheKey)) {
            return RedissonPromise.newSucceededFuture(true);
        }
        return super.containsKeyAsync(key);
    }

    private void addMetrics() {
        // With no registry, the names stay null and destroy skips their removal.
        if (getRegistry() == null) {
            return;
        }
        
        this.localCacheHitsMetricName = WriteBehindBatch.xorDecode((Object) "") + getMetricsName() + WriteBehindBatch.xorDecode("") + getName() + WriteBehindBatch.xorDecode((Object) "");
        this.localCacheMissesMetricName = WriteBehindBatch.xorDecode("") + getMetricsName() + WriteBehindBatch.xorDecode((Object) "") + getName() + WriteBehindBatch.xorDecode("");
        this.localCacheEvictionsMetricName = WriteBehindBatch.xorDecode((Object) "") + getMetricsName() + WriteBehindBatch.xorDecode("") + getName() + WriteBehindBatch.xorDecode((Object) "");
        this.localCacheSizeMetricName = WriteBehindBatch.xorDecode("") + getMetricsName() + WriteBehindBatch.xorDecode((Object) "") + getName() + WriteBehindBatch.xorDecode("");

        // The evictions counter must exist before createCache, which hands it to the cache
        // implementations.
        this.evictionsMeter = getRegistry().counter(localCacheEvictionsMetricName);
        // the cache is created after the metrics, so the gauge reads it through the map
        getRegistry().gauge(localCacheSizeMetricName, this, m -> m.cache.size());
    }
    
    private CacheKey toCacheKey(Object key) {
        // Encodes into a temporary buffer and releases it in finally, even if hashing throws.
        // Callers that already hold an encoded buffer use the ByteBuf overload instead.
        ByteBuf keyState = encodeMapKey(key);
        try {
            return toCacheKey(keyState);
        } finally {
            keyState.release();
        }
    }

    @Override
    public RFuture<Void> putAllOperationAsync(Map<? extends K, ? extends V> map) {
        ClusterEntryGrouping params  = new ClusterEntryGrouping(this, map, getSlotGenerator(), getSlots());

        RFuture<Void> f = new org.redisson.cluster.VoidMultiNodeOperation(params.getNodes(), commandExecutor) {

            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot slot, org.redisson.connection.MasterSlaveEntry connection) {
                final Map<? extends K, ? extends V> sourceMap = (Map) params.getEntries(slot.getNodeAddress());

                // Layout: [mode, 2n, k1, v1, …, kn, vn, then (time, syncId) per key in mode 2,
                // then message]. For two entries in mode 1 this gives [1, 4, k1, v1, k2, v2, msg],
                // seven items.
                List<Object> mapValues = new ArrayList<Object>(sourceMap.size()*3);
                mapValues.add(invalidateEntryOnChange);
                mapValues.add(sourceMap.size()*2);
                byte[][] keysHash = new byte[sourceMap.size()][];
                int i = 0;
                for (Entry<? extends K, ? extends V> entry : sourceMap.entrySet()) {
                    ByteBuf keyState = encodeMapKey(entry.getKey());
                    ByteBuf valueState = encodeMapValue(entry.getValue());
                    mapValues.add(keyState);
                    mapValues.add(valueState);
                    CacheKey cacheKey = toCacheKey(keyState);
                    keysHash[i] = cacheKey.getKeyHash();
                    i++;
                }

                ByteBuf msg = null;
                if (syncStrategy == SyncStrategy.UPDATE) {
                    List<LocalCachedMapUpdate.Entry> updates = new ArrayList<>();
                    // Starts at index 2 to skip the mode and the count, and reads key/value pairs
                    // by stepping j inside the loop. It must run before the mode-2 timestamps are
                    // appended, or the loop would cast a Long to ByteBuf.
                    for (int j = 2; j < mapValues.size(); j++) {
                        ByteBuf key = (ByteBuf) mapValues.get(j);
                        j++;
                        ByteBuf value = (ByteBuf) mapValues.get(j);
                        updates.add(new LocalCachedMapUpdate.Entry(key, value));
                    }

                    msg = encode(new LocalCachedMapUpdate(updates));
                } else {
                    msg = encode(new LocalCachedMapInvalidate(instanceId, keysHash));
                }
                if (invalidateEntryOnChange == 2) {
                    long time = System.currentTimeMillis();
                    // All entries of one node share one timestamp, but each gets its own log-entry
                    // id derived from its key hash.
                    for (byte[] key : keysHash) {
                        byte[] syncId = generateLogEntryId(key);
                        mapValues.add(time);
                        mapValues.add(syncId);
                    }
                }
                // The sync message is always the last argument, after the optional log items.
                mapValues.add(msg);
                service.evalWriteAsync(connection, codec, RedisCommands.EVAL_VOID,
                    WriteBehindBatch.xorDecode(""),
                  Arrays.<Object>asList(slot.getNodeAddress(), getTopicName(slot.getNodeAddress()), getUpdatesLogNameByName(slot.getNodeAddress())), mapValues.toArray());

            }

        }.execute();
        
        final RPromise<Void> result = new RedissonPromise<Void>();
        f.onComplete((res, e) -> {
            if (e != null) {
                result.tryFailure(e);
                return;
            }

            // Caches the caller's original map, not the node groups; the result completes only
            // after the cache holds the new values.
            cacheMap(map);
            result.trySuccess(null);
        });

        return result;
    }

    @Override
    public RFuture<Map<K, V>> getAllOperationAsync(Set<K> keys) {
        // Takes the hits stored by getAllAsync on this thread and removes them at once, so a later
        // call on the same thread cannot pick up stale hits.
        final Map<K, V> result = getAllLocal.get();
        getAllLocal.remove();

        final RPromise<Map<K, V>> promise = new RedissonPromise<>();
        super.getAllOperationAsync(keys).onComplete((res, exc) -> {
            if (exc != null) {
                promise.tryFailure(exc);
                return;
            }

            // Server results are merged into the local hits and also cached, so the returned map
            // covers both sources.
            result.putAll(res);
            cacheMap(res);
            promise.trySuccess(result);
        });
        return promise;
    }

    @Override
    public RFuture<Boolean> removeAsync(Object key, Object value) {
        // Computed before the call; the entry is evicted only when the server confirms a matching
        // entry was removed.
        CacheKey cacheKey = toCacheKey(key);

        RFuture<Boolean> future = super.removeAsync(key, value);
        future.onComplete((res, exc) -> {
            if (exc != null) {
                return;
            }

            if (res) {
                cache.remove(cacheKey);
            }
        });
        return future;
    }

    @Override
    public Map<K, V> getCachedMap() {
        return localCacheView.getCachedMap();
    }

    // key hash, then ':' at index 16, then random bytes
    protected static byte[] generateLogEntryId(byte[] key) {
        // For a 16-byte key hash the id is 25 bytes: bytes 0–15 are the hash, byte 16 is ':', and
        // bytes 17–24 are random. The copy of the key leaves byte 16 intact only because the hash
        // is 16 bytes long. The LOAD replay reads the first 16 bytes back as a CacheKey.
        byte[] id = new byte[key.length + 1 + Long.BYTES];
        id[16] = ':';
        byte[] logId = new byte[Long.BYTES];
        ThreadLocalRandom.current().nextBytes(logId);
        System.arraycopy(key, 0, id, 0, key.length);
        System.arraycopy(logId, 0, id, 16+1, logId.length);
        return id;
    }

    private void addListeners(String name, ClusteredLocalCachedMapOptions<K, V> options, RedissonClient redisson) {
        // One pattern subscription covers the topics of all nodes for this map. The reconnection
        // listener is added only when that strategy is not NONE, and the message listener only
        // when the sync strategy is not NONE.
        invalidationTopic = redisson.getPatternTopic(name + WriteBehindBatch.xorDecode((Object) ""), topicCodec);

        if (options.getReconnectionStrategy() != ReconnectionStrategy.NONE) {
            this.reconnectionListenerId = invalidationTopic.addListener(new PatternStatusListener() {
                
                @Override
                public void onPSubscribe(String pattern) {
                    if (options.getReconnectionStrategy() == ReconnectionStrategy.CLEAR) {
                        cache.clear();
                    }
                    
                    if (options.getReconnectionStrategy() == ReconnectionStrategy.LOAD && lastInvalidate > 0) {
                        if (System.currentTimeMillis() - lastInvalidate > cacheUpdateLogTime) {
                            cache.clear();
                            return;
                        }
                        // If the existence check fails, the cache is left as it is; if the map no
                        // longer exists on the server, every cached entry is dropped.
                        isExistsAsync().onComplete((res, ex) -> {
                            if (ex != null) {
                                return;
                            }

                            if (!res) {
                                cache.clear();
                                return;
                            }

                            RBatch batch = redisson.createBatch();
                            Set<ClusterNodeSlot> slots = getSlotGenerator().createNodes(name, getSlots());
                            for (ClusterNodeSlot clusterNodeSlot : slots) {
                                // Reads log entries whose score is at least lastInvalidate, as a
                                // millisecond value, up to infinity, from each node's update log,
                                // with one batched read per node.
                                RFuture<Collection<byte[]>> future = batch.getScoredSortedSet(getUpdatesLogNameByName(clusterNodeSlot.getNodeAddress()), ByteArrayCodec.INSTANCE).valueRangeAsync(lastInvalidate, true, Double.POSITIVE_INFINITY, true);
                                future.onComplete((res1, ex1) -> {
                                    if (ex1 != null) {
                                        log.error(WriteBehindBatch.xorDecode(""), ex1);
                                        return;
                                    }

                                    for (byte[] entry : res1) {
                                        // The first 16 bytes of a log entry are the key hash
                                        // written by generateLogEntryId, so each entry evicts
                                        // exactly that key.
                                        CacheKey key = new CacheKey(Arrays.copyOf(entry, 16));
                                        cache.remove(key);
                                    }
                                });
                            }
                            // Executed after a callback is attached to every per-node future; a
                            // failed node read is logged and the other nodes still apply their
                            // evictions.
                            batch.executeAsync();
                        });
                    }
                }
                
                @Override
                public void onPUnsubscribe(String pattern) {
                }
            });
        }
        
        if (options.getSyncStrategy() != SyncStrategy.NONE) {
            this.syncListenerId = invalidationTopic.addListener(Object.class, new PatternMessageListener<Object>() {
                @Override
                public void onMessage(CharSequence pattern, CharSequence topic, Object msg) {
                    if (msg instanceof LocalCachedMapClear) {
                        log.debug(WriteBehindBatch.xorDecode(""), getName());
                        cache.clear();
                    }

                    if (msg instanceof LocalCachedMapInvalidate) {
                        LocalCachedMapInvalidate invalidateMsg = (LocalCachedMapInvalidate) msg;
                        // Invalidations carrying this instance's own id are skipped. Update
                        // messages have no id, so the writer applies its own updates too.
                        if (!Arrays.equals(invalidateMsg.getExcludedId(), instanceId)) {
                            for (byte[] keyHash : invalidateMsg.getKeyHashes()) {
                                CacheKey key = new CacheKey(keyHash);
                                cache.remove(key);
                            }
                        }
                        log.debug(WriteBehindBatch.xorDecode(""), getName());
                    }

                    if (msg instanceof LocalCachedMapUpdate) {
                        LocalCachedMapUpdate updateMsg = (LocalCachedMapUpdate) msg;

                        for (LocalCachedMapUpdate.Entry entry : updateMsg.getEntries()) {
                            // The received bytes are wrapped without copying and released in
                            // finally. A decode failure is logged and skips only that entry.
                            ByteBuf keyBuf = Unpooled.wrappedBuffer(entry.getKey());
                            ByteBuf valueBuf = Unpooled.wrappedBuffer(entry.getValue());
                            try {
                                // The hash is taken from the key buffer before the decoder reads
                                // it.
                                CacheKey key = toCacheKey(keyBuf);
                                Object k = codec.getMapKeyDecoder().decode(keyBuf, null);
                                Object v = codec.getMapValueDecoder().decode(valueBuf, null);
                                
                                cache.put(key, new CacheValue(k, v));
                            } catch (IOException e) {
                                log.error(WriteBehindBatch.xorDecode(""), e);
                            } finally {
                                keyBuf.release();
                                valueBuf.release();
                            }
                        }
                        log.debug(WriteBehindBatch.xorDecode(""), getName());
                    }
                    
                    if (options.getReconnectionStrategy() == ReconnectionStrategy.LOAD) {
                        lastInvalidate = System.currentTimeMillis();
                    }
                }
            });
        }
    }

    @Override
    public RFuture<V> replaceAsync(K key, V value) {
        RFuture<V> future = super.replaceAsync(key, value);
        future.onComplete((res, exc) -> {
            if (exc != null) {
                return;
            }

            if (res != null) {
                CacheKey cacheKey = toCacheKey(key);
                cache.put(cacheKey, new CacheValue(key, value));
            }
        });
        return future;
    }

    @Override
    public RFuture<Boolean> deleteAsync() {
        cache.clear();

        return new org.redisson.cluster.BooleanMultiNodeOperation(getName(), commandExecutor, getSlots()) {
            
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot slot, org.redisson.connection.MasterSlaveEntry connection) {
                ByteBuf msg = encode(new LocalCachedMapClear());
                service.evalWriteAsync(connection, LongCodec.INSTANCE, RedisCommands.EVAL_BOOLEAN,
                        WriteBehindBatch.xorDecode(""),
                      Arrays.<Object>asList(slot.getNodeAddress(), getTopicName(slot.getNodeAddress()), getUpdatesLogNameByName(slot.getNodeAddress())), msg, invalidateEntryOnChange);
            }
        }.execute();
    }

    @Override
    public RFuture<V> addAndGetOperationAsync(K key, Number value) {
        ByteBuf keyState = encodeMapKey(key);
        CacheKey cacheKey = toCacheKey(keyState);
        ByteBuf msg = encode(new LocalCachedMapInvalidate(instanceId, new byte[][] {cacheKey.getKeyHash()}));
        byte[] syncId = generateLogEntryId(cacheKey.getKeyHash());
        RFuture<V> future = commandExecutor.evalWriteAsync(getName(key), StringCodec.INSTANCE, new RedisCommand<Object>(WriteBehindBatch.xorDecode(""), new NumberConvertor(value.getClass())),
                WriteBehindBatch.xorDecode((Object) ""),
                Arrays.<Object>asList(getName(key), getClusteredTopicName(key), getUpdatesLogName(key)),
                keyState, new BigDecimal(value.toString()).toPlainString(), invalidateEntryOnChange, msg, System.currentTimeMillis(), syncId);
        future.onComplete((res, exc) -> {
            if (exc != null) {
                return;
            }

            if (res != null) {
                cache.put(cacheKey, new CacheValue(key, res));
            }
        });
        return future;
    }

    protected ByteBuf createSyncMessage(ByteBuf keyBuf, ByteBuf valueBuf, CacheKey cacheKey) {
        // UPDATE messages carry the encoded key and value, so receivers store the new value
        // without a server read. Any other strategy sends the key hash with this instance's id, so
        // receivers only evict.
        if (syncStrategy == SyncStrategy.UPDATE) {
            return encode(new LocalCachedMapUpdate(keyBuf, valueBuf));
        }

        return encode(new LocalCachedMapInvalidate(instanceId, new byte[][] {cacheKey.getKeyHash()}));
    }

}
