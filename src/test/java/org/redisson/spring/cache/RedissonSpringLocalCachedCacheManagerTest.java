/*
 * Tests the Spring cache manager built on local cached maps. Cache configs are written as JSON or
 * YAML to a temporary file and loaded through manager(). Cache writes are checked against the
 * server with redis-cli. The tests also cover invalidation between two clients, time to live,
 * rejection of other file formats, and round trips of the config serialization. Every test that
 * builds a manager destroys it at the end.
 */
package org.redisson.spring.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.redisson.RedisRunner;
import org.redisson.Redisson;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.cache.Cache;

public class RedissonSpringLocalCachedCacheManagerTest {

    @RegisterExtension
    static final RedisRunner.Env env = new RedisRunner.Env(2);

    @TempDir
    Path dir;

    /**
     * Two named caches: "plain" with default settings, and "expiring", whose entries
     * testTimeToLive shows gone after 1300 ms.
     */
    private static Map<String, LocalCachedCacheConfig> configs() {
        Map<String, LocalCachedCacheConfig> configs = new LinkedHashMap<>();
        configs.put("plain", new LocalCachedCacheConfig());
        configs.put("expiring", new LocalCachedCacheConfig(1000, 0));
        return configs;
    }

    private String cli(String... args) throws Exception {
        // Runs redis-cli against the test server and trims the trailing newline, so replies
        // compare as plain strings.
        return RedisRunner.cli(env.server.port(), args).trim();
    }

    private RedissonSpringLocalCachedCacheManager manager(Redisson client, String file, String content) throws Exception {
        Path path = dir.resolve(file);
        Files.writeString(path, content);
        // The file is passed as a "file:" resource location; afterPropertiesSet is called by hand
        // so that the config is loaded before getCache is used.
        RedissonSpringLocalCachedCacheManager manager = new RedissonSpringLocalCachedCacheManager(client, "file:" + path, StringCodec.INSTANCE);
        manager.afterPropertiesSet();
        return manager;
    }

    @Test
    public void testJsonConfigAndRedisOperations() throws Exception {
        RedissonSpringLocalCachedCacheManager manager = manager(env.client(0), "caches.json", LocalCachedCacheConfig.toJSON(configs()));
        assertTrue(manager.getCacheNames().containsAll(configs().keySet()));
        Cache cache = manager.getCache("plain");
        cache.put("k", "v1");
        // A cache is stored as a hash named after the cache, with one field per entry; StringCodec
        // keeps values readable from redis-cli.
        assertEquals("v1", cli("HGET", "plain", "k"));
        assertEquals("v1", cache.get("k").get());
        // putIfAbsent on an existing key returns the current value and keeps it; on a new key it
        // returns null and writes.
        assertEquals("v1", cache.putIfAbsent("k", "v2").get());
        assertNull(cache.putIfAbsent("k2", "v2"));
        assertEquals("v2", cli("HGET", "plain", "k2"));
        cache.evict("k");
        assertEquals("0", cli("HEXISTS", "plain", "k"));
        assertNull(cache.get("k"));
        cache.clear();
        // clear removes the whole hash, not just its fields.
        assertEquals("0", cli("EXISTS", "plain"));
        assertNull(cache.get("k2"));
        manager.destroy();
    }

    @Test
    public void testYamlConfigAndInvalidation() throws Exception {
        String yaml = LocalCachedCacheConfig.toYAML(configs());
        RedissonSpringLocalCachedCacheManager manager1 = manager(env.client(0), "caches1.yaml", yaml);
        RedissonSpringLocalCachedCacheManager manager2 = manager(env.client(1), "caches2.yaml", yaml);
        Cache cache1 = manager1.getCache("plain");
        // The two caches come from separate clients and share the server hash "plain".
        Cache cache2 = manager2.getCache("plain");
        // cached on the first read, a change made behind the caches' back is not seen while the local copy lives
        cli("HSET", "plain", "shared", "a");
        assertEquals("a", cache2.get("shared").get());
        cli("HSET", "plain", "shared", "b");
        assertEquals("a", cache2.get("shared").get());

        // A put through the first cache must reach the second one's local copy; delivery is
        // asynchronous, so the loop polls for up to 5 s.
        cache1.put("shared", "c");
        long deadline = System.currentTimeMillis() + 5000;
        while (!"c".equals(cache2.get("shared").get()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("c", cache2.get("shared").get());
        manager1.destroy();
        manager2.destroy();
    }

    @Test
    public void testTimeToLive() throws Exception {
        RedissonSpringLocalCachedCacheManager manager = manager(env.client(0), "ttl.json", LocalCachedCacheConfig.toJSON(configs()));
        Cache cache = manager.getCache("expiring");
        cache.put("k", "v");
        assertEquals("v", cache.get("k").get());
        assertEquals("v", cli("HGET", "expiring", "k"));
        // 1300 ms is past the 1000 ms lifetime of "expiring", and the check after it shows the
        // server entry is also gone.
        Thread.sleep(1300);
        assertNull(cache.get("k"));
        assertEquals("0", cli("HEXISTS", "expiring", "k"));
        manager.destroy();
    }

    @Test
    public void testNeitherJsonNorYaml() throws Exception {
        // A ".txt" file holding a YAML list is refused while the config loads, with
        // BeanDefinitionStoreException.
        assertThrows(BeanDefinitionStoreException.class, () -> manager(env.client(0), "caches.txt", "- a\n- b\n"));
    }

    @Test
    public void testConfigRoundTrips() throws Exception {
        Map<String, LocalCachedCacheConfig> configs = new LinkedHashMap<>();
        // Every local-cache option is set explicitly, so a field dropped by either format would
        // show up in the comparison.
        configs.put("c", new LocalCachedCacheConfig(1000, 2000, LocalCachedMapOptions.defaults()
                .evictionPolicy(LocalCachedMapOptions.EvictionPolicy.LFU).cacheSize(10)
                .syncStrategy(LocalCachedMapOptions.SyncStrategy.UPDATE)
                .reconnectionStrategy(LocalCachedMapOptions.ReconnectionStrategy.CLEAR)
                .timeToLive(3000).maxIdle(4000)));
        String json = LocalCachedCacheConfig.toJSON(configs);
        assertSameConfig(configs.get("c"), LocalCachedCacheConfig.fromJSON(json).get("c"));
        assertSameConfig(configs.get("c"), LocalCachedCacheConfig.fromYAML(LocalCachedCacheConfig.toYAML(configs)).get("c"));
    }

    /**
     * The configs are compared field by field rather than with equals.
     */
    private static void assertSameConfig(LocalCachedCacheConfig expected, LocalCachedCacheConfig actual) {
        assertEquals(expected.getTTL(), actual.getTTL());
        assertEquals(expected.getMaxIdleTime(), actual.getMaxIdleTime());
        LocalCachedMapOptions<?, ?> e = expected.getLocalCacheOptions();
        LocalCachedMapOptions<?, ?> a = actual.getLocalCacheOptions();
        assertEquals(e.getEvictionPolicy(), a.getEvictionPolicy());
        assertEquals(e.getCacheSize(), a.getCacheSize());
        assertEquals(e.getSyncStrategy(), a.getSyncStrategy());
        assertEquals(e.getReconnectionStrategy(), a.getReconnectionStrategy());
        assertEquals(e.getTimeToLiveInMillis(), a.getTimeToLiveInMillis());
        assertEquals(e.getMaxIdleInMillis(), a.getMaxIdleInMillis());
    }

}
