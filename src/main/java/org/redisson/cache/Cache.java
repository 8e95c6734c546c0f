package org.redisson.cache;

import java.util.Map;

/**
 * Local cache of a map: a Map whose entries may expire or be evicted on their own.
 *
 * @param <K> key
 * @param <V> value
 */
public interface Cache<K, V> extends Map<K, V> {

    /**
     * Puts an entry that lives at most {@code timeToLive} ms (0 = as long as the cache's own limits allow).
     */
    V put(K key, V value, long timeToLive);

}
