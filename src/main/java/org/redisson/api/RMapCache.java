/*
 * Extends the map with per-entry time to live and max idle time. The blocking default methods call
 * the matching async method and wait with join, so a failed command surfaces as an exception from
 * join. An implementation only has to provide the four async methods.
 */
package org.redisson.api;

import java.util.concurrent.TimeUnit;

/**
 * A map whose entries may have their own time to live and max idle time (0 = none). Expired entries are
 * neither returned nor counted as present by get, put, putIfAbsent, containsKey and remove, and are removed
 * from Redis in the background.
 */
public interface RMapCache<K, V> extends RMap<K, V> {

    /**
     * Blocks the calling thread until the write is done.
     */
    default V put(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return putAsync(key, value, ttl, ttlUnit, maxIdleTime, maxIdleUnit).join();
    }

    default V putIfAbsent(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return putIfAbsentAsync(key, value, ttl, ttlUnit, maxIdleTime, maxIdleUnit).join();
    }

    /** true when the key was new */
    default boolean fastPut(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return fastPutAsync(key, value, ttl, ttlUnit, maxIdleTime, maxIdleUnit).join();
    }

    RFuture<V> putAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit);

    /**
     * Like putAsync, but leaves a live entry unchanged.
     */
    RFuture<V> putIfAbsentAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit);

    /**
     * Gives no previous value, so it can skip reading it.
     */
    RFuture<Boolean> fastPutAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit);

    /** true when the key was absent and is now set */
    RFuture<Boolean> fastPutIfAbsentAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit);

}
