/*
 * Keeps AbstractCacheMap's default victim, the first key, with access order on, so each get or put
 * moves an entry to the back and the least recently used stays first.
 */
package org.redisson.cache;

import io.micrometer.core.instrument.Counter;

/**
 * Local cache of at most {@code size} entries (0 = unbounded) that drops the least recently used one.
 */
public class LRUCacheMap<K, V> extends AbstractCacheMap<K, V> {

    public LRUCacheMap(int size, long timeToLive, long maxIdle, Counter evictions) {
        super(size, timeToLive, maxIdle, evictions, true);
    }

}
