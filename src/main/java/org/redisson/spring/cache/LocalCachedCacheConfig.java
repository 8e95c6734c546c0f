/*
 * Holds per-cache settings for the local-cached Spring cache managers: the inherited ttl and
 * maxIdleTime plus a LocalCachedMapOptions object. Its static methods read or write a map of cache
 * name to config as JSON or YAML. Each of these methods delegates to a new
 * LocalCachedCacheConfigSupport, so no mapper state carries from one call to the next.
 */
package org.redisson.spring.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

import org.redisson.api.LocalCachedMapOptions;

/**
 * Local cache configuration for Spring Cache
 *
 */
public class LocalCachedCacheConfig extends CacheConfig {

    /**
     * Starts at the library defaults, so configs built with the first two constructors, or read
     * from files that omit it, still carry usable options.
     */
    private LocalCachedMapOptions<?, ?> localCacheOptions = LocalCachedMapOptions.defaults();
    
    public LocalCachedCacheConfig() {
    }
    
    public LocalCachedCacheConfig(long ttl, long maxIdleTime) {
        super(ttl, maxIdleTime);
    }
    
    /**
     * The given options are stored as is, not copied, so later changes to that object show up in
     * this config.
     */
    public LocalCachedCacheConfig(long ttl, long maxIdleTime, LocalCachedMapOptions<?, ?> localCacheOptions) {
        super(ttl, maxIdleTime);
        this.localCacheOptions = localCacheOptions;
    }
    
    /**
     * The cast is unchecked. The caller picks K and V, and nothing checks them against the stored
     * options at runtime.
     */
    @SuppressWarnings("unchecked")
    public <K, V> LocalCachedMapOptions<K, V> getLocalCacheOptions() {
        return (LocalCachedMapOptions<K, V>) localCacheOptions;
    }
    
    public void setLocalCacheOptions(LocalCachedMapOptions<?, ?> localCacheOptions) {
        this.localCacheOptions = localCacheOptions;
    }

    /**
     * A parse failure surfaces as an IOException, because Jackson's processing exceptions extend
     * it.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, LocalCachedCacheConfig> fromJSON(String content) throws IOException {
        return new LocalCachedCacheConfigSupport().fromJSON(content);
    }

    public static Map<String, LocalCachedCacheConfig> fromJSON(InputStream inputStream) throws IOException {
        return new LocalCachedCacheConfigSupport().fromJSON(inputStream);
    }

    public static Map<String, LocalCachedCacheConfig> fromJSON(File file) throws IOException {
        return new LocalCachedCacheConfigSupport().fromJSON(file);
    }

    public static Map<String, LocalCachedCacheConfig> fromJSON(URL url) throws IOException {
        return new LocalCachedCacheConfigSupport().fromJSON(url);
    }

    public static Map<String, LocalCachedCacheConfig> fromJSON(Reader reader) throws IOException {
        return new LocalCachedCacheConfigSupport().fromJSON(reader);
    }

    /**
     * The raw Map cast only satisfies the compiler, so a map of plain CacheConfig values is
     * accepted. Generic erasure means no per-entry check happens.
     */
    @SuppressWarnings("unchecked")
    public static String toJSON(Map<String, ? extends CacheConfig> config) throws IOException {
        return new LocalCachedCacheConfigSupport().toJSON((Map) config);
    }

    public static Map<String, LocalCachedCacheConfig> fromYAML(String content) throws IOException {
        return new LocalCachedCacheConfigSupport().fromYAML(content);
    }

    public static Map<String, LocalCachedCacheConfig> fromYAML(InputStream inputStream) throws IOException {
        return new LocalCachedCacheConfigSupport().fromYAML(inputStream);
    }

    public static Map<String, LocalCachedCacheConfig> fromYAML(File file) throws IOException {
        return new LocalCachedCacheConfigSupport().fromYAML(file);
    }

    public static Map<String, LocalCachedCacheConfig> fromYAML(URL url) throws IOException {
        return new LocalCachedCacheConfigSupport().fromYAML(url);
    }

    public static Map<String, LocalCachedCacheConfig> fromYAML(Reader reader) throws IOException {
        return new LocalCachedCacheConfigSupport().fromYAML(reader);
    }

    /**
     * Same raw cast as toJSON, writing YAML instead.
     */
    @SuppressWarnings("unchecked")
    public static String toYAML(Map<String, ? extends CacheConfig> config) throws IOException {
        return new LocalCachedCacheConfigSupport().toYAML((Map) config);
    }

}
