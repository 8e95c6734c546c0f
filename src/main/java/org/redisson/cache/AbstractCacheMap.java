/*
 * Each entry sits in a LinkedHashMap as a CachedValue that records its creation time, last access,
 * hit count and effective time to live. get, put and remove are synchronized on the cache and
 * start with cleanUp, a hook that subclasses fill in. get checks liveness and evicts lazily, one
 * entry at a time, while put, size and entrySet sweep the whole map with purge. Subclasses plug in
 * through wrap and unwrap, which decide how a value is held, and victim, which picks the entry to
 * drop when put pushes the map past its size.
 */
package org.redisson.cache;

import io.micrometer.core.instrument.Counter;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the local caches: entries expire after the time to live or when idle for max idle
 * (0 = never); a cache with a size drops a victim when it grows past it. Each entry the cache
 * drops on its own counts on the evictions counter (when there is one).
 */
public abstract class AbstractCacheMap<K, V> extends AbstractMap<K, V> implements Cache<K, V> {

    /**
     * Per-entry bookkeeping: value is stored in the form wrap returned, timeToLive is the limit
     * already merged with the cache's own, and hits counts the live gets that LFUCacheMap reads
     * when it picks a victim.
     */
    static final class CachedValue {
        final Object value;
        final long timeToLive;
        final long created;
        long lastAccess;
        long hits;

        CachedValue(Object value, long timeToLive, long now) {
            this.value = value;
            this.timeToLive = timeToLive;
            this.created = now;
            this.lastAccess = now;
        }
    }

    private final int size;
    private final long timeToLive;
    private final long maxIdle;
    private final Counter evictions;
    final Map<K, CachedValue> map;

    protected AbstractCacheMap(int size, long timeToLive, long maxIdle, Counter evictions, boolean accessOrder) {
        this.size = size;
        this.timeToLive = timeToLive;
        this.maxIdle = maxIdle;
        this.evictions = evictions;
        // With accessOrder true, get and put move an entry to the end of iteration, so the first
        // key is the least recently used; with false, the order is insertion order and re-putting
        // a key keeps its place.
        this.map = new LinkedHashMap<>(16, 0.75f, accessOrder);
    }

    /** The form an entry's value is held in. */
    protected Object wrap(V value) {
        return value;
    }

    /** The value held, or null when it is gone. */
    @SuppressWarnings("unchecked")
    protected V unwrap(Object value) {
        return (V) value;
    }

    /** The key to drop when the cache is full; {@code added} was just put. */
    protected K victim(K added) {
        // The default victim is the first key in iteration order: the least recently used in
        // access order, otherwise the oldest inserted.
        return map.keySet().iterator().next();
    }

    /** Called under the lock before each read or write. */
    protected void cleanUp() {
    }

    /**
     * An entry is live while it is under its own time to live and the cache's max idle (0 turns
     * either check off) and while unwrap still yields a value; e.g. created at 1000 with
     * timeToLive 500, at 1500 it fails because 500 < 500 is false.
     */
    private boolean isLive(CachedValue v, long now) {
        return (v.timeToLive == 0 || now - v.created < v.timeToLive)
                && (maxIdle == 0 || now - v.lastAccess < maxIdle)
                && unwrap(v.value) != null;
    }

    /**
     * Used only for drops the cache decides on itself, so each one counts as an eviction; remove
     * and clear bypass it and are not counted.
     */
    final void evict(Object key) {
        map.remove(key);
        if (evictions != null) {
            evictions.increment();
        }
    }

    /** drops the entries no longer live */
    void purge() {
        // Has no lock of its own; every caller in this class holds the cache's monitor. All
        // entries are judged against one timestamp, and removal goes through the iterator so the
        // loop does not throw ConcurrentModificationException.
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<K, CachedValue>> it = map.entrySet().iterator(); it.hasNext();) {
            if (!isLive(it.next().getValue(), now)) {
                it.remove();
                if (evictions != null) {
                    evictions.increment();
                }
            }
        }
    }

    @Override
    public synchronized V get(Object key) {
        // cleanUp runs before the lookup so a subclass can drop stale entries first.
        cleanUp();
        CachedValue v = map.get(key);
        if (v == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Unwrapped before the liveness check: the local variable keeps a referenced value
        // strongly reachable, so the unwrap inside isLive sees this same value.
        V value = unwrap(v.value);
        if (!isLive(v, now)) {
            evict(key);
            return null;
        }
        // Only a live hit resets the idle timer and adds a hit; in access-order mode map.get has
        // already moved the entry to the end.
        v.lastAccess = now;
        v.hits++;
        return value;
    }

    @Override
    public boolean containsKey(Object key) {
        // Goes through get, so a lookup counts as an access: it resets the idle timer, adds a hit
        // and may evict an expired entry; a value that unwraps to null reads as absent.
        return get(key) != null;
    }

    @Override
    public V put(K key, V value) {
        // 0 sets no limit for this entry, which leaves the cache's own time to live.
        return put(key, value, 0);
    }

    @Override
    public synchronized V put(K key, V value, long timeToLive) {
        cleanUp();
        // The shorter positive limit wins: a cache limit of 0 takes the given value as is,
        // otherwise the given value is used only when it is positive and below the cache's. E.g.
        // with a cache limit of 10000, a given 3000 gives 3000, while a given 0 or 20000 gives
        // 10000.
        long ttl = this.timeToLive == 0 || timeToLive > 0 && timeToLive < this.timeToLive ? timeToLive : this.timeToLive;
        // Replacing a key starts its creation time, idle timer and hit count over.
        CachedValue old = map.put(key, new CachedValue(wrap(value), ttl, System.currentTimeMillis()));
        // Expired entries are purged first, so they go before any live entry is sacrificed; victim
        // is asked again on each round until the map is back within size.
        if (size > 0 && map.size() > size) {
            purge();
            while (map.size() > size) {
                evict(victim(key));
            }
        }
        // Returns the previous value whenever it still unwraps, without checking whether it had
        // expired.
        return old == null ? null : unwrap(old.value);
    }

    @Override
    public synchronized V remove(Object key) {
        cleanUp();
        // Not counted as an eviction, and the old value is returned even if it had expired.
        CachedValue old = map.remove(key);
        return old == null ? null : unwrap(old.value);
    }

    @Override
    public synchronized void clear() {
        // Neither cleanUp nor the evictions counter is involved.
        map.clear();
    }

    @Override
    public synchronized int size() {
        // Purges first so the count leaves out expired or collected entries, at the cost of a full
        // scan.
        purge();
        return map.size();
    }

    /** A snapshot of the live entries. */
    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        purge();
        // Copied into a new map, so callers never see CachedValue and changes to the returned set
        // do not reach the cache; reading it does not reset idle timers or add hits.
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, CachedValue> e : map.entrySet()) {
            V value = unwrap(e.getValue().value);
            // Checked again because a value held by reference can be cleared after purge has run.
            if (value != null) {
                result.put(e.getKey(), value);
            }
        }
        return result.entrySet();
    }

}
