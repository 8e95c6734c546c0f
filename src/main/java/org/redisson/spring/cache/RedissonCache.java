/*
 * Adapts a Redisson map to Spring's value-adapting cache. Lookups read the map directly, and
 * writes pass through toStoreValue. The map's runtime type decides whether entries get the
 * config's expiry settings.
 */
package org.redisson.spring.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RMap;
import org.redisson.api.RMapCache;
import org.springframework.cache.support.AbstractValueAdaptingCache;

/**
 * Spring Cache over a map; over a map cache its entries get the config's time to live and max idle time.
 * A null value is stored as Spring's NullValue.
 */
public class RedissonCache extends AbstractValueAdaptingCache {

    private final RMap<Object, Object> map;
    private final CacheConfig config;

    public RedissonCache(RMap<Object, Object> map, CacheConfig config) {
        // true lets null values be cached; the parent converts them on store and back on read.
        super(true);
        this.map = map;
        this.config = config;
    }

    @Override
    public String getName() {
        return map.getName();
    }

    @Override
    public RMap<Object, Object> getNativeCache() {
        return map;
    }

    @Override
    protected Object lookup(Object key) {
        return map.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Object key, Callable<T> valueLoader) {
        ValueWrapper wrapper = get(key);
        // A cached null arrives as a non-null wrapper holding null, so it is returned without
        // reloading.
        if (wrapper != null) {
            return (T) wrapper.get();
        }
        T value;
        try {
            // Any exception from the loader is wrapped in ValueRetrievalException, and nothing is
            // stored.
            value = valueLoader.call();
        } catch (Exception e) {
            throw new ValueRetrievalException(key, valueLoader, e);
        }
        put(key, value);
        return value;
    }

    @Override
    public void put(Object key, Object value) {
        // fastPut skips returning the old value. A map cache receives both settings in
        // milliseconds.
        if (map instanceof RMapCache) {
            ((RMapCache<Object, Object>) map).fastPut(key, toStoreValue(value),
                    config.getTTL(), TimeUnit.MILLISECONDS, config.getMaxIdleTime(), TimeUnit.MILLISECONDS);
        } else {
            map.fastPut(key, toStoreValue(value));
        }
    }

    @Override
    public ValueWrapper putIfAbsent(Object key, Object value) {
        Object previous;
        if (map instanceof RMapCache) {
            previous = ((RMapCache<Object, Object>) map).putIfAbsent(key, toStoreValue(value),
                    config.getTTL(), TimeUnit.MILLISECONDS, config.getMaxIdleTime(), TimeUnit.MILLISECONDS);
        } else {
            previous = map.putIfAbsent(key, toStoreValue(value));
        }
        // previous is the stored form, or null when the key was absent, so a null result means
        // this value was written.
        return toValueWrapper(previous);
    }

    @Override
    public void evict(Object key) {
        map.fastRemove(key);
    }

    @Override
    public void clear() {
        map.clear();
    }

}
