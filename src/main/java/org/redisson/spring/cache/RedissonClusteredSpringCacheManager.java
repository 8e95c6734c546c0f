/*
 * Spring cache manager that builds its caches on Redisson's clustered map and map-cache objects
 * instead of the plain ones. It reuses the parent's constructors and configuration, and overrides
 * only the two factory methods and bean destruction. When a codec was given, it is passed to each
 * clustered object; otherwise the name-only overloads are used.
 */
package org.redisson.spring.cache;

import java.util.Map;

import org.redisson.api.RDestroyable;
import org.redisson.api.RMap;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.Cache;

/**
 * Cluster Spring Cache Wrapper for Redisson.
 * <p/>
 * Usage example:
 * <pre class="code">
 * public class AppConfig {
 *
 *     &#064;Bean
 *     CacheManager cacheManager(RedissonClient redissonClient) {
 *     	   // use single config for all caches
 *         return new RedissonClusteredSpringCacheManager(redisson);
 *         // use individual config for each cache
 *         return new RedissonClusteredSpringCacheManager(redisson, "classpath:redisson2.yaml");
 *     }
 * }
 * </pre>
 */
public class RedissonClusteredSpringCacheManager extends RedissonSpringCacheManager implements DisposableBean {

    public RedissonClusteredSpringCacheManager(RedissonClient redisson, Map<String, CacheConfig> config, Codec codec) {
        super(redisson, config, codec);
    }
    
    public RedissonClusteredSpringCacheManager(RedissonClient redisson, Map<String, CacheConfig> config) {
        super(redisson, config);
    }

    public RedissonClusteredSpringCacheManager(RedissonClient redisson, String configLocation, Codec codec) {
        super(redisson, configLocation, codec);
    }
    
    public RedissonClusteredSpringCacheManager(RedissonClient redisson, String configLocation) {
        super(redisson, configLocation);
    }

    public RedissonClusteredSpringCacheManager(RedissonClient redisson) {
        super(redisson);
    }
    
    /**
     * The config argument is ignored here; only the cache name and the inherited codec shape the
     * map.
     */
    @Override
    protected RMap<Object, Object> getMap(String name, CacheConfig config) {
        if (codec != null) {
            return redisson.getClusteredMap(name, codec);
        }
        return redisson.getClusteredMap(name);
    }
    
    /**
     * Used for caches that need the map-cache variant; the codec rule is the same as in getMap.
     */
    @Override
    protected RMapCache<Object, Object> getMapCache(String name, CacheConfig config) {
        if (codec != null) {
            return redisson.getClusteredMapCache(name, codec);
        }
        return redisson.getClusteredMapCache(name);
    }
    
    /**
     * Called by Spring at shutdown. It visits every Cache in the inherited instanceMap and calls
     * destroy on each native object that is RDestroyable; other caches are left alone.
     */
    @Override
    public void destroy() throws Exception {
        for (Cache cache: instanceMap.values()) {
            if (cache.getNativeCache() instanceof RDestroyable) {
                ((RDestroyable)cache.getNativeCache()).destroy();
            }
        }
    }
}
