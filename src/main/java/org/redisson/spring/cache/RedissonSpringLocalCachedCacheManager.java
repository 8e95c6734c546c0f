/*
 * Spring cache manager whose caches are Redisson local-cached maps or map caches. Each is built
 * from the LocalCachedMapOptions in that cache's LocalCachedCacheConfig. It changes how defaults
 * are made, so every cache gets a LocalCachedCacheConfig. It reads a config file into
 * LocalCachedCacheConfig values, trying JSON first and then YAML. At shutdown it destroys each
 * native object that supports it.
 */
package org.redisson.spring.cache;

import java.io.IOException;
import java.util.Map;

import org.redisson.api.RDestroyable;
import org.redisson.api.RMap;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.Cache;
import org.springframework.core.io.Resource;

/**
 * Local Cached Spring Cache Wrapper for Redisson Local Cached Map object.
 * <p/>
 * Usage example:
 * <pre class="code">
 * public class AppConfig {
 *
 *     &#064;Bean
 *     CacheManager cacheManager(RedissonClient redissonClient) {
 *     	   // use single config for all caches
 *         return new RedissonSpringLocalCachedCacheManager(redisson);
 *         // use individual config for each cache
 *         return new RedissonSpringLocalCachedCacheManager(redisson, "classpath:redisson2.yaml");
 *     }
 * }
 * </pre>
 */
public class RedissonSpringLocalCachedCacheManager extends RedissonSpringCacheManager implements DisposableBean {

    public RedissonSpringLocalCachedCacheManager(RedissonClient redisson, Map<String, LocalCachedCacheConfig> config, Codec codec) {
        super(redisson, config, codec);
    }

    public RedissonSpringLocalCachedCacheManager(RedissonClient redisson, Map<String, LocalCachedCacheConfig> config) {
        super(redisson, config);
    }

    public RedissonSpringLocalCachedCacheManager(RedissonClient redisson, String configLocation, Codec codec) {
        super(redisson, configLocation, codec);
    }

    public RedissonSpringLocalCachedCacheManager(RedissonClient redisson, String configLocation) {
        super(redisson, configLocation);
    }

    public RedissonSpringLocalCachedCacheManager(RedissonClient redisson) {
        super(redisson);
    }

    /**
     * Returning the subclass keeps the casts in getMap and getMapCache valid for caches that have
     * no explicit config.
     */
    @Override
    protected CacheConfig createDefaultConfig() {
        return new LocalCachedCacheConfig();
    }
    /**
     * Throws ClassCastException if the supplied config is not a LocalCachedCacheConfig.
     */
    @Override
    protected RMap<Object, Object> getMap(String name, CacheConfig config) {
        if (codec != null) {
            return this.redisson.getLocalCachedMap(name, codec, ((LocalCachedCacheConfig)config).getLocalCacheOptions());
        }
        return this.redisson.getLocalCachedMap(name, ((LocalCachedCacheConfig)config).getLocalCacheOptions());
    }

    /**
     * Same cast and codec rule as getMap, for the map-cache variant.
     */
    @Override
    protected RMapCache<Object, Object> getMapCache(String name, CacheConfig config) {
        if (codec != null) {
            return this.redisson.getLocalCachedMapCache(name, codec, ((LocalCachedCacheConfig)config).getLocalCacheOptions());
        }
        return this.redisson.getLocalCachedMapCache(name, ((LocalCachedCacheConfig)config).getLocalCacheOptions());
    }
    
    /**
     * Replaces the inherited config loading so the file is read into LocalCachedCacheConfig values
     * rather than plain CacheConfig. With no configLocation, configMap is left as it is.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterPropertiesSet() throws Exception {
        if (configLocation == null) {
            return;
        }
        
        // Resolved through the inherited resourceLoader, so prefixes such as classpath: in the
        // example above are handled by Spring.
        Resource resource = resourceLoader.getResource(configLocation);
        try {
            // The raw cast stores LocalCachedCacheConfig values in the inherited configMap, whose
            // declared value type differs.
            configMap = (Map) LocalCachedCacheConfig.fromJSON(resource.getInputStream());
        } catch (IOException e) {
            // try to read yaml
            try {
                // Opens a fresh stream, because the JSON attempt has already consumed the first
                // one.
                configMap = (Map) LocalCachedCacheConfig.fromYAML(resource.getInputStream());
            } catch (IOException e1) {
                // Only the YAML failure is kept as the cause; the JSON parse error is dropped.
                throw new BeanDefinitionStoreException("Could not parse cache configuration at [" + configLocation + "]", e1);
            }
        }
    }
    
    /**
     * Runs at shutdown; only native caches that implement RDestroyable are destroyed.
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
