/*
 * Adds to a concurrent Redis-hash map calls that skip returning previous values.
 */
package org.redisson.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A map stored in a Redis hash. Keys and values can't be null.
 */
public interface RMap<K, V> extends ConcurrentMap<K, V>, RObject {

    /** true when the key was new */
    boolean fastPut(K key, V value);

    boolean fastPutIfAbsent(K key, V value);

    /** number of keys removed */
    long fastRemove(K... keys);

    /**
     * Adds delta to the stored number and returns the new value.
     */
    V addAndGet(K key, Number delta);

    Set<Map.Entry<K, V>> readAllEntrySet();

    RFuture<Long> fastRemoveAsync(K... keys);

}
