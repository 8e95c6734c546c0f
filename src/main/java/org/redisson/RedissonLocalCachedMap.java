/*
 * Keeps a local cache of decoded entries in front of the map cache it extends. Reads look there
 * first and fall back to Redis, while the hooks onPut, onChange and onGet keep the cache in line
 * with what this instance writes and reads. The message method builds the payload other instances
 * receive on the pattern topic, and onMessage applies such payloads to this instance's cache. The
 * cache and both listener ids are shared by the listeners, the hooks and destroy, and destroy only
 * detaches the listeners.
 */
package org.redisson;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.LocalCachedMapOptions.EvictionPolicy;
import org.redisson.api.LocalCachedMapOptions.ReconnectionStrategy;
import org.redisson.api.LocalCachedMapOptions.SyncStrategy;
import org.redisson.api.RFuture;
import org.redisson.api.RLocalCachedMap;
import org.redisson.api.RPatternTopic;
import org.redisson.api.RedissonClient;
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
import org.redisson.client.RedisException;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.eviction.EvictionScheduler;
import org.redisson.misc.RedissonPromise;

/**
 * A map cache whose reads are served from a local cache once loaded. Each change is published on the
 * channel {name}:topic by the script that makes it, and the other instances drop the entries (INVALIDATE),
 * take their new values (UPDATE, for entries without a time limit) or hear nothing (NONE). An entry with a
 * time to live is cached locally no longer than it lives; one with a max idle time is not cached locally, so
 * that each read reaches Redis and keeps it alive. After its subscription was lost and renewed, an instance
 * with a reconnection strategy clears its local cache (LOAD as CLEAR: this map keeps no log of changes).
 */
public class RedissonLocalCachedMap<K, V> extends RedissonMapCache<K, V> implements RLocalCachedMap<K, V> {

    /**
     * Encodes and decodes the clear, invalidate and update messages, both for the subscription and
     * for the static toMessage.
     */
    private static final Codec TOPIC_CODEC = new LocalCachedMessageCodec();

    /**
     * Sent inside every invalidate message so that the instance that made the change can recognise
     * its own message and skip it.
     */
    private final byte[] instanceId = RedissonClusteredLocalCachedMap.generateId();
    private final SyncStrategy syncStrategy;
    private final Cache<CacheKey, CacheValue> cache;
    private final LocalCacheView<K, V> localCacheView;
    private final RPatternTopic invalidationTopic;
    /**
     * Both ids stay 0 when their listener was never added, and destroy uses that to tell which
     * listeners to remove.
     */
    private int syncListenerId;
    private int reconnectionListenerId;

    public RedissonLocalCachedMap(Codec codec, EvictionScheduler evictionScheduler, CommandAsyncExecutor commandExecutor, String name,
                                  RedissonClient redisson, LocalCachedMapOptions<K, V> options, MapService mapService) {
        super(codec, evictionScheduler, commandExecutor, name, redisson, options, mapService);
        syncStrategy = options.getSyncStrategy();
        cache = createCache(options);
        localCacheView = new LocalCacheView<K, V>(cache, this);
        // Every *, ?, [, ] and \ in the topic name gets a leading backslash, so the pattern
        // subscription matches only that literal channel: a name a*b subscribes as a\*b.
        invalidationTopic = new RedissonPatternTopic(TOPIC_CODEC, commandExecutor, getTopicName().replaceAll("([*?\\[\\]\\\\])", "\\\\$1"));
        if (options.getReconnectionStrategy() != ReconnectionStrategy.NONE) {
            reconnectionListenerId = invalidationTopic.addListener(new PatternStatusListener() {
                private boolean subscribed;

                @Override
                public void onPSubscribe(String pattern) {
                    // The first subscription only sets the flag. Any later one follows a lost
                    // subscription, during which messages may have been missed, so the whole local
                    // cache is dropped.
                    if (subscribed) {
                        cache.clear();
                    }
                    subscribed = true;
                }

                @Override
                public void onPUnsubscribe(String pattern) {
                }
            });
        }
        if (syncStrategy != SyncStrategy.NONE) {
            syncListenerId = invalidationTopic.addListener(Object.class, (pattern, channel, msg) -> onMessage(msg));
        }
    }

    /**
     * LRU and LFU caches are bounded by the configured cache size, SOFT and WEAK get a
     * ReferenceCacheMap with no size argument, and any other policy falls through to NoneCacheMap.
     * All of them receive the local ttl and max idle limits from the options.
     */
    private static Cache<CacheKey, CacheValue> createCache(LocalCachedMapOptions<?, ?> options) {
        long ttl = options.getTimeToLiveInMillis();
        long maxIdle = options.getMaxIdleInMillis();
        if (options.getEvictionPolicy() == EvictionPolicy.LRU) {
            return new LRUCacheMap<>(options.getCacheSize(), ttl, maxIdle, null);
        }
        if (options.getEvictionPolicy() == EvictionPolicy.LFU) {
            return new LFUCacheMap<>(options.getCacheSize(), ttl, maxIdle, null);
        }
        if (options.getEvictionPolicy() == EvictionPolicy.SOFT) {
            return ReferenceCacheMap.soft(ttl, maxIdle, null);
        }
        if (options.getEvictionPolicy() == EvictionPolicy.WEAK) {
            return ReferenceCacheMap.weak(ttl, maxIdle, null);
        }
        return new NoneCacheMap<>(ttl, maxIdle);
    }

    private void onMessage(Object msg) {
        if (msg instanceof LocalCachedMapClear) {
            cache.clear();
        } else if (msg instanceof LocalCachedMapInvalidate) {
            LocalCachedMapInvalidate invalidate = (LocalCachedMapInvalidate) msg;
            // Arrays.equals compares contents, so a message that carries this instance's own id is
            // ignored and the writer's cache stays as its own hooks set it.
            if (!Arrays.equals(invalidate.getExcludedId(), instanceId)) {
                for (byte[] hash : invalidate.getKeyHashes()) {
                    cache.remove(new CacheKey(hash));
                }
            }
        } else if (msg instanceof LocalCachedMapUpdate) {
            for (LocalCachedMapUpdate.Entry entry : ((LocalCachedMapUpdate) msg).getEntries()) {
                // Update messages carry no sender id, so every subscribed instance applies them,
                // the writer included. The wrapping buffers share the message's arrays and are
                // released in finally even when decoding fails, and the failure then surfaces as a
                // RedisException.
                ByteBuf key = Unpooled.wrappedBuffer(entry.getKey());
                ByteBuf value = Unpooled.wrappedBuffer(entry.getValue());
                try {
                    CacheKey cacheKey = LocalCacheView.toCacheKey(key);
                    // The cache key is hashed from the encoded key bytes with the same toCacheKey
                    // that onPut and onChange use, and the entry is put without a per-entry
                    // lifetime.
                    cache.put(cacheKey, new CacheValue(codec.getMapKeyDecoder().decode(key, null), codec.getMapValueDecoder().decode(value, null)));
                } catch (IOException e) {
                    throw new RedisException("Can't decode an update of " + getName(), e);
                } finally {
                    key.release();
                    value.release();
                }
            }
        }
    }

    static ByteBuf toMessage(Object message) {
        try {
            return TOPIC_CODEC.getValueEncoder().encode(message);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected String getTopicName() {
        return suffixName(getName(), "topic");
    }

    /**
     * Builds the payload for a change to the given encoded keys. It is null under
     * SyncStrategy.NONE and a clear message when keys is null. Under UPDATE with values given it
     * is key-value pairs, where values.get(i) belongs to keys.get(i). Otherwise it is the key
     * hashes tagged with instanceId, so keys [k1, k2] with null values under UPDATE still yield an
     * invalidate with two hashes.
     */
    @Override
    protected ByteBuf message(List<ByteBuf> keys, List<ByteBuf> values) {
        if (syncStrategy == SyncStrategy.NONE) {
            return null;
        }
        if (keys == null) {
            return toMessage(new LocalCachedMapClear());
        }
        if (syncStrategy == SyncStrategy.UPDATE && values != null) {
            List<LocalCachedMapUpdate.Entry> entries = new ArrayList<>(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                entries.add(new LocalCachedMapUpdate.Entry(keys.get(i), values.get(i)));
            }
            return toMessage(new LocalCachedMapUpdate(entries));
        }
        byte[][] hashes = new byte[keys.size()][];
        for (int i = 0; i < keys.size(); i++) {
            hashes[i] = LocalCacheView.toCacheKey(keys.get(i)).getKeyHash();
        }
        return toMessage(new LocalCachedMapInvalidate(instanceId, hashes));
    }

    @Override
    protected void onPut(ByteBuf k, Object key, Object value, long ttl, long maxIdle) {
        CacheKey cacheKey = LocalCacheView.toCacheKey(k);
        // An entry with a max idle time is dropped rather than cached, so the next read goes to
        // Redis and refreshes its idle time. Otherwise it is cached with ttl as its local
        // lifetime, so a ttl of 5000 keeps it here no longer than that.
        if (maxIdle > 0) {
            cache.remove(cacheKey);
        } else {
            cache.put(cacheKey, new CacheValue(key, value), ttl);
        }
    }

    @Override
    protected void onChange(ByteBuf k) {
        cache.remove(LocalCacheView.toCacheKey(k));
    }

    @Override
    @SuppressWarnings("unchecked")
    public RFuture<V> getAsync(Object key) {
        checkKey(key);
        // A local hit completes at once without contacting Redis.
        CacheValue cached = cache.get(localCacheView.toCacheKey(key));
        if (cached != null) {
            return RedissonPromise.newSucceededFuture((V) cached.getValue());
        }
        return super.getAsync(key);
    }

    @Override
    protected void onGet(Object key, List<Object> entry) {
        // Element 0 is the value and element 1 its remaining lifetime. A negative remaining time
        // leaves the entry uncached, while 3000 caches it locally for at most 3000.
        long left = (Long) entry.get(1);
        if (left >= 0) {
            cache.put(localCacheView.toCacheKey(key), new CacheValue(key, entry.get(0)), left);
        }
    }

    @Override
    public RFuture<Boolean> containsKeyAsync(Object key) {
        checkKey(key);
        // Only a local hit settles the answer; a miss may just be an entry never read here, so
        // Redis is asked.
        if (cache.containsKey(localCacheView.toCacheKey(key))) {
            return RedissonPromise.newSucceededFuture(true);
        }
        return super.containsKeyAsync(key);
    }

    @Override
    public RFuture<Boolean> deleteAsync() {
        cache.clear();
        return super.deleteAsync();
    }

    @Override
    public void clearLocalCache() {
        // Clears this instance's cache, then publishes a clear message and waits for it, whatever
        // the sync strategy. Every instance listening with a strategy other than NONE clears as
        // well.
        cache.clear();
        get(commandExecutor.writeAsync(getTopicName(), StringCodec.INSTANCE, RedissonTopic.PUBLISH, getTopicName(), toMessage(new LocalCachedMapClear())));
    }

    @Override
    public Set<K> cachedKeySet() {
        return localCacheView.cachedKeySet();
    }

    @Override
    public Map<K, V> getCachedMap() {
        return localCacheView.getCachedMap();
    }

    @Override
    public void destroy() {
        if (syncListenerId != 0) {
            invalidationTopic.removeListener(syncListenerId);
        }
        if (reconnectionListenerId != 0) {
            invalidationTopic.removeListener(reconnectionListenerId);
        }
    }

}
