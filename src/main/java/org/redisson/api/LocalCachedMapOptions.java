/*
 * Configures the local cache of a local-cached map through fluent setters that return this. By
 * default there is no eviction, other instances are kept in step by INVALIDATE, and the local
 * cache is kept as it is after a reconnect. Size, time to live and max idle start at 0, which is
 * no limit.
 */
package org.redisson.api;

/**
 * Options of a local-cached map: the local cache's eviction policy, size (0 = unbounded), time to live
 * and max idle time in ms (0 = none), how the other instances learn of a change, and what a
 * reconnected instance does with its local cache.
 */
public class LocalCachedMapOptions<K, V> extends MapOptions<K, V> {

    public enum EvictionPolicy {
        NONE, LRU, LFU, SOFT, WEAK
    }

    public enum SyncStrategy {

        /** the other instances are not told */
        NONE,

        /** the other instances drop the changed entries */
        INVALIDATE,

        /** the other instances take the new values of entries written without a time limit, and drop the others */
        UPDATE

    }

    public enum ReconnectionStrategy {

        /** the local cache is kept */
        NONE,

        /** the local cache is cleared */
        CLEAR,

        /** the changes missed are dropped from the local cache (a map that keeps no log of them clears it) */
        LOAD

    }

    /**
     * No eviction policy is applied unless one is set.
     */
    private EvictionPolicy evictionPolicy = EvictionPolicy.NONE;
    private SyncStrategy syncStrategy = SyncStrategy.INVALIDATE;
    private ReconnectionStrategy reconnectionStrategy = ReconnectionStrategy.NONE;
    /**
     * 0 = unbounded.
     */
    private int cacheSize;
    /**
     * In ms; 0 = none.
     */
    private long timeToLiveInMillis;
    /**
     * In ms; 0 = none.
     */
    private long maxIdleInMillis;

    /**
     * Protected, so instances come from defaults() or a subclass.
     */
    protected LocalCachedMapOptions() {
    }

    public static <K, V> LocalCachedMapOptions<K, V> defaults() {
        return new LocalCachedMapOptions<K, V>();
    }

    public LocalCachedMapOptions<K, V> evictionPolicy(EvictionPolicy evictionPolicy) {
        this.evictionPolicy = evictionPolicy;
        return this;
    }

    public EvictionPolicy getEvictionPolicy() {
        return evictionPolicy;
    }

    public LocalCachedMapOptions<K, V> syncStrategy(SyncStrategy syncStrategy) {
        this.syncStrategy = syncStrategy;
        return this;
    }

    public SyncStrategy getSyncStrategy() {
        return syncStrategy;
    }

    public LocalCachedMapOptions<K, V> reconnectionStrategy(ReconnectionStrategy reconnectionStrategy) {
        this.reconnectionStrategy = reconnectionStrategy;
        return this;
    }

    public ReconnectionStrategy getReconnectionStrategy() {
        return reconnectionStrategy;
    }

    public LocalCachedMapOptions<K, V> cacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        return this;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public LocalCachedMapOptions<K, V> timeToLive(long timeToLiveInMillis) {
        this.timeToLiveInMillis = timeToLiveInMillis;
        return this;
    }

    public long getTimeToLiveInMillis() {
        return timeToLiveInMillis;
    }

    public LocalCachedMapOptions<K, V> maxIdle(long maxIdleInMillis) {
        this.maxIdleInMillis = maxIdleInMillis;
        return this;
    }

    public long getMaxIdleInMillis() {
        return maxIdleInMillis;
    }

}
