/*
 * Builds on AbstractCacheMap in insertion order, so a scan runs from the oldest put to the newest,
 * and replaces victim with a search for the fewest hits.
 */
package org.redisson.cache;

import io.micrometer.core.instrument.Counter;

import java.util.Map;

/**
 * Local cache of at most {@code size} entries (0 = unbounded) that drops the least frequently
 * used one, the oldest of those on a tie; the entry just put is spared.
 */
public class LFUCacheMap<K, V> extends AbstractCacheMap<K, V> {

    public LFUCacheMap(int size, long timeToLive, long maxIdle, Counter evictions) {
        super(size, timeToLive, maxIdle, evictions, false);
    }

    @Override
    protected K victim(K added) {
        K victim = null;
        long hits = Long.MAX_VALUE;
        for (Map.Entry<K, CachedValue> e : map.entrySet()) {
            // The strict < keeps the earliest entry among ties; e.g. hits 2, 0, 0 pick the second
            // entry.
            if (e.getValue().hits < hits && !e.getKey().equals(added)) {
                victim = e.getKey();
                hits = e.getValue().hits;
            }
        }
        return victim;
    }

}
