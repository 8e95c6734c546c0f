/*
 * Wraps each value in a SoftReference or WeakReference registered with one queue. unwrap returns
 * null once the collector clears a reference, which AbstractCacheMap treats as not live. cleanUp
 * drains the queue before each get, put or remove, and sweeps with purge only when something was
 * enqueued.
 */
package org.redisson.cache;

import io.micrometer.core.instrument.Counter;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Local cache whose values are held by soft or weak references: the garbage collector may drop them.
 */
public class ReferenceCacheMap<K, V> extends AbstractCacheMap<K, V> {

    private final ReferenceQueue<V> queue = new ReferenceQueue<>();
    private final boolean soft;

    ReferenceCacheMap(long timeToLive, long maxIdle, Counter evictions, boolean soft) {
        // Size 0: no count bound, only the time limits and the collector.
        super(0, timeToLive, maxIdle, evictions, false);
        this.soft = soft;
    }

    public static <K, V> ReferenceCacheMap<K, V> soft(long timeToLive, long maxIdle, Counter evictions) {
        return new ReferenceCacheMap<>(timeToLive, maxIdle, evictions, true);
    }

    public static <K, V> ReferenceCacheMap<K, V> weak(long timeToLive, long maxIdle, Counter evictions) {
        return new ReferenceCacheMap<>(timeToLive, maxIdle, evictions, false);
    }

    @Override
    protected Object wrap(V value) {
        // Registering with queue is what lets cleanUp notice cleared values without scanning the
        // map every time.
        return soft ? new SoftReference<>(value, queue) : new WeakReference<>(value, queue);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected V unwrap(Object value) {
        return ((Reference<V>) value).get();
    }

    /** once the collector has dropped values, the entries left without one are evicted */
    @Override
    protected void cleanUp() {
        boolean dropped = false;
        // The queue is drained fully, so one purge covers any number of cleared references; the
        // polled references are discarded, because purge finds their entries by the null that
        // unwrap returns.
        while (queue.poll() != null) {
            dropped = true;
        }
        if (dropped) {
            purge();
        }
    }

}
