/*
 * Mutable holder of one cache's two expiry settings, both 0 by default. It has a no-argument
 * constructor and setters, so a JSON or YAML config can be read into it.
 */
package org.redisson.spring.cache;

/**
 * Configuration of one Spring cache: entry time to live and max idle time in ms (0 = none).
 */
public class CacheConfig {

    private long ttl;
    private long maxIdleTime;

    public CacheConfig() {
    }

    public CacheConfig(long ttl, long maxIdleTime) {
        this.ttl = ttl;
        this.maxIdleTime = maxIdleTime;
    }

    public long getTTL() {
        return ttl;
    }

    public void setTTL(long ttl) {
        this.ttl = ttl;
    }

    public long getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(long maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

}
