/*
 * Spring cache manager whose caches are clustered local-cached maps. It inherits config loading
 * from the local-cached manager and overrides only the two factory methods. getMap builds
 * clustered options from each cache's LocalCachedMapOptions, while getMapCache hands those options
 * straight to the client.
 */
package org.redisson.spring.cache;

import java.util.Map;

import org.redisson.api.ClusteredLocalCachedMapOptions;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.RMap;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;

/**
 * Cluster Spring Cache Wrapper for Redisson Local Cached Map object.
 * <p/>
 * Usage example:
 * <pre class="code">
 * public class AppConfig {
 *
 *     &#064;Bean
 *     CacheManager cacheManager(RedissonClient redissonClient) {
 *     	   // use single config for all caches
 *         return new RedissonClusteredSpringLocalCachedCacheManager(redisson);
 *         // use individual config for each cache
 *         return new RedissonClusteredSpringLocalCachedCacheManager(redisson, "classpath:redisson2.yaml");
 *     }
 * }
 * </pre>
 */
public class RedissonClusteredSpringLocalCachedCacheManager extends RedissonSpringLocalCachedCacheManager {

    public RedissonClusteredSpringLocalCachedCacheManager(RedissonClient redisson, Map<String, LocalCachedCacheConfig> config, Codec codec) {
        super(redisson, config, codec);
    }

    public RedissonClusteredSpringLocalCachedCacheManager(RedissonClient redisson, Map<String, LocalCachedCacheConfig> config) {
        super(redisson, config);
    }

    public RedissonClusteredSpringLocalCachedCacheManager(RedissonClient redisson, String configLocation, Codec codec) {
        super(redisson, configLocation, codec);
    }

    public RedissonClusteredSpringLocalCachedCacheManager(RedissonClient redisson, String configLocation) {
        super(redisson, configLocation);
    }

    public RedissonClusteredSpringLocalCachedCacheManager(RedissonClient redisson) {
        super(redisson);
    }

    @Override
    protected RMap<Object, Object> getMap(String name, CacheConfig config) {
        // Fails with a ClassCastException unless the cache's config is a LocalCachedCacheConfig.
        // The parent manager creates that type for its defaults and when reading config files.
        LocalCachedMapOptions<Object, Object> localCacheOptions = ((LocalCachedCacheConfig)config).getLocalCacheOptions();
        // Copies each option across by hand. Enums are converted by constant name through toString
        // and valueOf, so a constant with no namesake in the clustered enum throws
        // IllegalArgumentException when the cache is first built. Any setting not copied here
        // keeps its clustered default.
        ClusteredLocalCachedMapOptions<Object, Object> clusteredLocalCacheOptions = ClusteredLocalCachedMapOptions.defaults()
                        .cacheSize(localCacheOptions.getCacheSize())
                        .evictionPolicy(ClusteredLocalCachedMapOptions.EvictionPolicy.valueOf(localCacheOptions.getEvictionPolicy().toString()))
                        .loader(localCacheOptions.getLoader())
                        .maxIdle(localCacheOptions.getMaxIdleInMillis())
                        .reconnectionStrategy(ClusteredLocalCachedMapOptions.ReconnectionStrategy.valueOf(localCacheOptions.getReconnectionStrategy().toString()))
                        .syncStrategy(ClusteredLocalCachedMapOptions.SyncStrategy.valueOf(localCacheOptions.getSyncStrategy().toString()))
                        .timeToLive(localCacheOptions.getTimeToLiveInMillis())
                        .writeBehindBatchSize(localCacheOptions.getWriteBehindBatchSize())
                        .writeBehindDelay(localCacheOptions.getWriteBehindDelay())
                        .writeMode(localCacheOptions.getWriteMode())
                        .writer(localCacheOptions.getWriter());
        
        // The codec, when set, goes in alongside the converted options; otherwise the client's
        // overload without a codec is used.
        if (codec != null) {
            return this.redisson.getClusteredLocalCachedMap(name, codec, clusteredLocalCacheOptions);
        }
        return this.redisson.getClusteredLocalCachedMap(name, clusteredLocalCacheOptions);
    }

    /**
     * Unlike getMap, no conversion happens here: the local-cache options go straight to the
     * clustered map-cache call.
     */
    @Override
    protected RMapCache<Object, Object> getMapCache(String name, CacheConfig config) {
        if (codec != null) {
            return this.redisson.getClusteredLocalCachedMapCache(name, codec, ((LocalCachedCacheConfig)config).getLocalCacheOptions());
        }
        return this.redisson.getClusteredLocalCachedMapCache(name, ((LocalCachedCacheConfig)config).getLocalCacheOptions());
    }

}
