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

    interface Keyed<K> {
        K key();
    }

    static final class SoftValue<K, V> extends SoftReference<V> implements Keyed<K> {
        private final K key;

        SoftValue(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }

        public K key() {
            return key;
        }
    }

    static final class WeakValue<K, V> extends WeakReference<V> implements Keyed<K> {
        private final K key;

        WeakValue(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }

        public K key() {
            return key;
        }
    }

    private final ReferenceQueue<V> queue = new ReferenceQueue<>();
    private final boolean soft;

    ReferenceCacheMap(long timeToLive, long maxIdle, Counter evictions, boolean soft) {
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
    protected Object wrap(K key, V value) {
        return soft ? new SoftValue<>(key, value, queue) : new WeakValue<>(key, value, queue);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected V unwrap(Object value) {
        return ((Reference<V>) value).get();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void cleanUp() {
        for (Reference<? extends V> ref; (ref = queue.poll()) != null;) {
            K key = ((Keyed<K>) ref).key();
            CachedValue v = map.get(key);
            if (v != null && v.value == ref) {
                evict(key);
            }
        }
    }

}
