/*
 * Configures a clustered local-cached map with fluent setters that return this. It keeps its own
 * copies of the local-cache enums, so a LocalCachedMapOptions constant can't be passed here. Like
 * LocalCachedMapOptions, it starts with no eviction, INVALIDATE sync, no reconnection handling,
 * and a zero size, ttl and max idle. The inherited setters are overridden only to narrow their
 * return type, so a chain of calls keeps this class's setters available.
 */
package org.redisson.api;

import org.redisson.api.map.MapLoader;
import org.redisson.api.map.MapWriter;

/**
 * Options of a clustered local-cached map: those of LocalCachedMapOptions, with enums of the same constant names.
 */
public class ClusteredLocalCachedMapOptions<K, V> extends ClusteredMapOptions<K, V> {

    public enum EvictionPolicy {
        NONE, LRU, LFU, SOFT, WEAK
    }

    public enum SyncStrategy {
        NONE, INVALIDATE, UPDATE
    }

    public enum ReconnectionStrategy {
        NONE, CLEAR, LOAD
    }

    /**
     * The three defaults match those of LocalCachedMapOptions.
     */
    private EvictionPolicy evictionPolicy = EvictionPolicy.NONE;
    private SyncStrategy syncStrategy = SyncStrategy.INVALIDATE;
    private ReconnectionStrategy reconnectionStrategy = ReconnectionStrategy.NONE;
    /**
     * 0 unless set.
     */
    private int cacheSize;
    /**
     * In ms; 0 unless set.
     */
    private long timeToLiveInMillis;
    /**
     * In ms; 0 unless set.
     */
    private long maxIdleInMillis;

    /**
     * Protected, so instances come from defaults() or a subclass.
     */
    protected ClusteredLocalCachedMapOptions() {
    }

    public static <K, V> ClusteredLocalCachedMapOptions<K, V> defaults() {
        return new ClusteredLocalCachedMapOptions<K, V>();
    }

    public ClusteredLocalCachedMapOptions<K, V> evictionPolicy(EvictionPolicy evictionPolicy) {
        this.evictionPolicy = evictionPolicy;
        return this;
    }

    public EvictionPolicy getEvictionPolicy() {
        return evictionPolicy;
    }

    public ClusteredLocalCachedMapOptions<K, V> syncStrategy(SyncStrategy syncStrategy) {
        this.syncStrategy = syncStrategy;
        return this;
    }

    public SyncStrategy getSyncStrategy() {
        return syncStrategy;
    }

    public ClusteredLocalCachedMapOptions<K, V> reconnectionStrategy(ReconnectionStrategy reconnectionStrategy) {
        this.reconnectionStrategy = reconnectionStrategy;
        return this;
    }

    public ReconnectionStrategy getReconnectionStrategy() {
        return reconnectionStrategy;
    }

    public ClusteredLocalCachedMapOptions<K, V> cacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        return this;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public ClusteredLocalCachedMapOptions<K, V> timeToLive(long timeToLiveInMillis) {
        this.timeToLiveInMillis = timeToLiveInMillis;
        return this;
    }

    public long getTimeToLiveInMillis() {
        return timeToLiveInMillis;
    }

    public ClusteredLocalCachedMapOptions<K, V> maxIdle(long maxIdleInMillis) {
        this.maxIdleInMillis = maxIdleInMillis;
        return this;
    }

    public long getMaxIdleInMillis() {
        return maxIdleInMillis;
    }

    @Override
    public ClusteredLocalCachedMapOptions<K, V> loader(MapLoader<K, V> loader) {
        // The cast can't fail, because the setters of MapOptions return this.
        return (ClusteredLocalCachedMapOptions<K, V>) super.loader(loader);
    }

    @Override
    public ClusteredLocalCachedMapOptions<K, V> writer(MapWriter<K, V> writer) {
        return (ClusteredLocalCachedMapOptions<K, V>) super.writer(writer);
    }

    @Override
    public ClusteredLocalCachedMapOptions<K, V> writeMode(WriteMode writeMode) {
        return (ClusteredLocalCachedMapOptions<K, V>) super.writeMode(writeMode);
    }

    @Override
    public ClusteredLocalCachedMapOptions<K, V> writeBehindBatchSize(int writeBehindBatchSize) {
        return (ClusteredLocalCachedMapOptions<K, V>) super.writeBehindBatchSize(writeBehindBatchSize);
    }

    @Override
    public ClusteredLocalCachedMapOptions<K, V> writeBehindDelay(int writeBehindDelay) {
        return (ClusteredLocalCachedMapOptions<K, V>) super.writeBehindDelay(writeBehindDelay);
    }

}
