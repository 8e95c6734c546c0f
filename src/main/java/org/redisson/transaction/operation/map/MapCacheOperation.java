/*
 * Base for map-cache writes. It holds the entry's expiry settings next to the map, key and value
 * kept by MapOperation. Subclasses reach the expiry-aware methods through cache().
 */
package org.redisson.transaction.operation.map;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RMap;
import org.redisson.api.RMapCache;

/**
 * A write on one key of a map cache, with the entry's time to live and max idle time.
 */
public abstract class MapCacheOperation extends MapOperation {

    protected final long ttl;
    protected final TimeUnit timeUnit;
    protected final long maxIdleTime;
    protected final TimeUnit maxIdleUnit;

    public MapCacheOperation(RMap<?, ?> map, Object key, Object value, long ttl, TimeUnit timeUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        super(map, key, value, null);
        this.ttl = ttl;
        this.timeUnit = timeUnit;
        this.maxIdleTime = maxIdleTime;
        this.maxIdleUnit = maxIdleUnit;
    }

    @SuppressWarnings("unchecked")
    protected RMapCache<Object, Object> cache() {
        return (RMapCache<Object, Object>) map;
    }

    public long getTtl() {
        return ttl;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public long getMaxIdleTime() {
        return maxIdleTime;
    }

    public TimeUnit getMaxIdleUnit() {
        return maxIdleUnit;
    }

}
