/*
 * Adds to a set a per-element time to live.
 */
package org.redisson.api;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A set whose elements may have a time to live: a Redis sorted set scored by each element's expiry time.
 */
public interface RSetCache<V> extends Set<V>, RObject {

    Set<V> readAll();

    /**
     * In RedissonSetCache a ttl <= 0 adds the element without expiry.
     */
    RFuture<Boolean> addAsync(V value, long ttl, TimeUnit unit);

    RFuture<Boolean> addAsync(V value);

    RFuture<Boolean> removeAsync(Object value);

}
