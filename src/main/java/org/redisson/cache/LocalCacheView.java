/*
 * Rebuilds plain key and value maps from the CacheValue entries the cache holds, and turns a map
 * key into a CacheKey by encoding it through the owning object and hashing the bytes with
 * Hash.hash128toArray.
 */
package org.redisson.cache;

import io.netty.buffer.ByteBuf;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.redisson.RedissonObject;
import org.redisson.misc.Hash;

/**
 * Snapshots of what a local cache holds, and the cache keys of a map's keys.
 */
public class LocalCacheView<K, V> {

    private final Cache<CacheKey, CacheValue> cache;
    private final RedissonObject object;

    public LocalCacheView(Cache<CacheKey, CacheValue> cache, RedissonObject object) {
        this.cache = cache;
        this.object = object;
    }

    public Set<K> cachedKeySet() {
        return getCachedMap().keySet();
    }

    public Collection<V> cachedValues() {
        return getCachedMap().values();
    }

    public Set<Map.Entry<K, V>> cachedEntrySet() {
        return getCachedMap().entrySet();
    }

    @SuppressWarnings("unchecked")
    public Map<K, V> getCachedMap() {
        // Builds a new HashMap on every call, so the three views above are copies; since values()
        // of an AbstractCacheMap runs through its entrySet, expired entries are left out.
        Map<K, V> result = new HashMap<>();
        for (CacheValue value : cache.values()) {
            result.put((K) value.getKey(), (V) value.getValue());
        }
        return result;
    }

    public CacheKey toCacheKey(Object key) {
        ByteBuf encoded = object.encodeMapKey(key);
        try {
            return toCacheKey(encoded);
        } finally {
            // Released in finally, even when hashing throws, so the encoded buffer never outlives
            // this call.
            encoded.release();
        }
    }

    public static CacheKey toCacheKey(ByteBuf encodedKey) {
        // The caller keeps ownership of the buffer; it is not released here.
        return new CacheKey(Hash.hash128toArray(encodedKey));
    }

}
