/*
 * Passes size 0 and no evictions counter, so put never evicts for size and drops by time are not
 * counted.
 */
package org.redisson.cache;

/**
 * Local cache without a size bound; entries leave only by time to live and max idle.
 */
public class NoneCacheMap<K, V> extends AbstractCacheMap<K, V> {

    public NoneCacheMap(long timeToLive, long maxIdle) {
        super(0, timeToLive, maxIdle, null, false);
    }

}
