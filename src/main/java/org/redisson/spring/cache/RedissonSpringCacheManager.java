/*
 * Creates Spring caches backed by Redisson maps, one per name, and keeps them in instanceMap so
 * later calls return the same instance. getCache builds each cache on first request from
 * configMap. configMap is filled either by the map-taking constructor or by afterPropertiesSet
 * from configLocation. Because caches are built lazily, configMap must be final before the first
 * getCache for a name. A config changed later never reaches a cache already built.
 */
package org.redisson.spring.cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.redisson.api.RMap;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Spring CacheManager over Redis maps: one cache per name, configured from the config map, or from the
 * JSON or YAML file at {@code configLocation} (read by afterPropertiesSet); names without a config get
 * the default one. A cache whose config has no time to live and no max idle time is a plain map, any
 * other a map cache. A null codec means the client's own.
 */
public class RedissonSpringCacheManager implements CacheManager, InitializingBean {

    protected ResourceLoader resourceLoader = new DefaultResourceLoader();
    protected RedissonClient redisson;
    protected Codec codec;
    protected String configLocation;
    /**
     * The map-taking constructor copies its argument, so later edits to the caller's map have no
     * effect. afterPropertiesSet replaces the whole map when configLocation is set.
     */
    protected Map<String, CacheConfig> configMap = new ConcurrentHashMap<>();
    protected final ConcurrentMap<String, Cache> instanceMap = new ConcurrentHashMap<>();

    public RedissonSpringCacheManager(RedissonClient redisson) {
        this(redisson, (String) null, null);
    }

    public RedissonSpringCacheManager(RedissonClient redisson, Map<String, ? extends CacheConfig> config) {
        this(redisson, config, null);
    }

    public RedissonSpringCacheManager(RedissonClient redisson, Map<String, ? extends CacheConfig> config, Codec codec) {
        this.redisson = redisson;
        this.configMap = new ConcurrentHashMap<>(config);
        this.codec = codec;
    }

    public RedissonSpringCacheManager(RedissonClient redisson, String configLocation) {
        this(redisson, configLocation, null);
    }

    public RedissonSpringCacheManager(RedissonClient redisson, String configLocation, Codec codec) {
        this.redisson = redisson;
        this.configLocation = configLocation;
        this.codec = codec;
    }

    /**
     * Override to change the settings used for names absent from configMap; each such name gets a
     * new instance.
     */
    protected CacheConfig createDefaultConfig() {
        return new CacheConfig();
    }

    @Override
    public Cache getCache(String name) {
        // computeIfAbsent makes creation atomic per name, so concurrent first calls share one
        // cache. Example: ttl 0 with maxIdleTime 60000 is not both zero, so a map cache is used.
        return instanceMap.computeIfAbsent(name, n -> {
            CacheConfig config = configMap.get(n);
            if (config == null) {
                config = createDefaultConfig();
            }
            if (config.getTTL() == 0 && config.getMaxIdleTime() == 0) {
                return new RedissonCache(getMap(n, config), config);
            }
            return new RedissonCache(getMapCache(n, config), config);
        });
    }

    protected RMap<Object, Object> getMap(String name, CacheConfig config) {
        if (codec != null) {
            return redisson.getMap(name, codec);
        }
        return redisson.getMap(name);
    }

    protected RMapCache<Object, Object> getMapCache(String name, CacheConfig config) {
        if (codec != null) {
            return redisson.getMapCache(name, codec);
        }
        return redisson.getMapCache(name);
    }

    @Override
    public Collection<String> getCacheNames() {
        // The union of configured names and names already requested, so a name appears whether or
        // not its cache exists yet. Each call returns a fresh set.
        Set<String> names = new HashSet<>(configMap.keySet());
        names.addAll(instanceMap.keySet());
        return names;
    }

    /**
     * Reads the configs at configLocation, as JSON, else as YAML; the result replaces configMap.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // With no location, the map given to the constructor stays in use.
        if (configLocation == null) {
            return;
        }
        Resource resource = resourceLoader.getResource(configLocation);
        TypeReference<Map<String, CacheConfig>> type = new TypeReference<Map<String, CacheConfig>>() {};
        try {
            // Each attempt opens a new input stream, since the first read may have consumed it.
            // Any IOException from the JSON attempt, including a missing resource, falls through
            // to the YAML attempt.
            configMap = new ObjectMapper().readValue(resource.getInputStream(), type);
        } catch (IOException e) {
            try {
                configMap = new ObjectMapper(new YAMLFactory()).readValue(resource.getInputStream(), type);
            } catch (IOException e1) {
                // Only the YAML error is kept as the cause; the JSON error is dropped.
                throw new BeanDefinitionStoreException("Could not parse cache configuration at [" + configLocation + "]", e1);
            }
        }
    }

}
