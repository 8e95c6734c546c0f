package org.redisson.cache;

import io.netty.buffer.ByteBuf;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

    @SuppressWarnings("unchecked")
    public Set<K> cachedKeySet() {
        Set<K> result = new HashSet<>();
        for (CacheValue value : cache.values()) {
            result.add((K) value.getKey());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Collection<V> cachedValues() {
        List<V> result = new ArrayList<>();
        for (CacheValue value : cache.values()) {
            result.add((V) value.getValue());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Set<Map.Entry<K, V>> cachedEntrySet() {
        Set<Map.Entry<K, V>> result = new HashSet<>();
        for (CacheValue value : cache.values()) {
            result.add(new AbstractMap.SimpleEntry<>((K) value.getKey(), (V) value.getValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Map<K, V> getCachedMap() {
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
            encoded.release();
        }
    }

    public static CacheKey toCacheKey(ByteBuf encodedKey) {
        return new CacheKey(Hash.hash128toArray(encodedKey));
    }

}
