/*
 * Exercises map caches and local-cached maps on a shared environment with two clients, where one
 * client writes and the other observes through its own local cache. Changes reach the other client
 * asynchronously, so checks on local cache contents go through a polling helper that retries for
 * up to five seconds before failing. Expiry tests sleep past the configured time-to-live or max
 * idle time instead of polling. Each test works on its own map names.
 */
package org.redisson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.LocalCachedMapOptions.ReconnectionStrategy;
import org.redisson.api.LocalCachedMapOptions.SyncStrategy;
import org.redisson.api.RLocalCachedMap;
import org.redisson.api.RMapCache;
import org.redisson.api.map.MapWriter;
import org.redisson.client.codec.StringCodec;

public class RedissonLocalCachedMapTest {

    @RegisterExtension
    static final RedisRunner.Env env = new RedisRunner.Env(2);

    /**
     * Polls every 20 ms until the condition holds or five seconds pass, then asserts it once more,
     * so a condition that never becomes true fails after about 5000 ms instead of hanging.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds a local-cached map cache with the string codec and default options except the sync
     * strategy; two clients calling this with the same name share one server-side map.
     */
    private static <K, V> RMapCache<K, V> mapCache(Redisson client, String name, SyncStrategy sync) {
        return client.getLocalCachedMapCache(name, StringCodec.INSTANCE, LocalCachedMapOptions.<K, V>defaults().syncStrategy(sync));
    }

    @Test
    public void testMaxIdleIsRenewedByReads() throws Exception {
        RMapCache<String, String> map = env.client(0).getMapCache("idle", StringCodec.INSTANCE);
        // No TTL and 600 ms max idle: each read below comes 200 ms after the previous access, so
        // the idle window must keep renewing across four reads spanning about 800 ms.
        map.put("k", "v", 0, TimeUnit.MILLISECONDS, 600, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(200);
            assertEquals("v", map.get("k"));
        }
        // After 900 ms without access the entry is past its 600 ms idle limit, so it must be gone.
        Thread.sleep(900);
        assertFalse(map.containsKey("k"));
        // Zero TTL and zero idle store the new entry without expiry, and putIfAbsent returns null
        // because the slot is free.
        assertNull(map.putIfAbsent("k", "w", 0, TimeUnit.MILLISECONDS, 0, TimeUnit.MILLISECONDS));
        assertEquals("w", map.get("k"));
        // EXISTS returns the number of keys found, so the reply 0 confirms no key named
        // {idle}:idle exists once the entry is stored without limits.
        assertEquals("0", RedisRunner.cli(env.server.port(), "EXISTS", "{idle}:idle").trim());
    }

    @Test
    public void testInvalidateAndUpdate() throws Exception {
        // Runs the same scenario once per strategy, with a map name per strategy, and destroys
        // both maps at the end of each round.
        for (SyncStrategy sync : new SyncStrategy[] {SyncStrategy.INVALIDATE, SyncStrategy.UPDATE}) {
            String name = "sync" + sync;
            RMapCache<String, String> map1 = mapCache(env.client(0), name, sync);
            RMapCache<String, String> map2 = mapCache(env.client(1), name, sync);
            map1.put("a", "1");
            map1.put("b", "1");
            // These reads fill the second client's local cache with a and b before the changes
            // below.
            assertEquals("1", map2.get("a"));
            assertEquals("1", map2.get("b"));
            map1.put("a", "2");
            map1.fastRemove("b");
            // UPDATE must push the new value into the other local cache, while INVALIDATE must
            // only drop the stale key, so the expected local state differs per strategy.
            if (sync == SyncStrategy.UPDATE) {
                await(() -> "2".equals(((RLocalCachedMap<String, String>) map2).getCachedMap().get("a")));
            } else {
                await(() -> !((RLocalCachedMap<String, String>) map2).getCachedMap().containsKey("a"));
            }
            // The removal of b must evict it from the second local cache under either strategy.
            await(() -> !((RLocalCachedMap<String, String>) map2).getCachedMap().containsKey("b"));
            // A local miss reads from the server, so both strategies end with a equal to 2 and b
            // absent.
            assertEquals("2", map2.get("a"));
            assertNull(map2.get("b"));
            ((RLocalCachedMap<?, ?>) map1).destroy();
            ((RLocalCachedMap<?, ?>) map2).destroy();
        }
    }

    @Test
    public void testLimitedEntriesInTheLocalCache() throws Exception {
        RMapCache<String, String> map1 = mapCache(env.client(0), "limited", SyncStrategy.UPDATE);
        RMapCache<String, String> map2 = mapCache(env.client(1), "limited", SyncStrategy.UPDATE);
        // ttl has a 1000 ms TTL and no idle limit; idle below has no TTL and a 10 s max idle.
        map1.put("ttl", "v", 1000, TimeUnit.MILLISECONDS, 0, TimeUnit.MILLISECONDS);
        map1.put("idle", "v", 0, TimeUnit.MILLISECONDS, 10, TimeUnit.SECONDS);
        assertEquals("v", map2.get("ttl"));
        assertEquals("v", map2.get("idle"));
        Map<String, String> cached2 = ((RLocalCachedMap<String, String>) map2).getCachedMap();
        assertTrue(cached2.containsKey("ttl"));
        // After a read on the second client, the TTL-only entry must be in its local cache and the
        // max-idle entry must not.
        assertFalse(cached2.containsKey("idle"));
        // 1200 ms passes the 1000 ms TTL, so the entry must be gone both for the second client's
        // read and on the server.
        Thread.sleep(1200);
        assertNull(map2.get("ttl"));
        assertNull(map1.get("ttl"));
    }

    @Test
    public void testClearsTheLocalCacheAfterReconnection() throws Exception {
        RLocalCachedMap<String, String> map1 = env.client(0).getLocalCachedMap("reconnect", StringCodec.INSTANCE, LocalCachedMapOptions.defaults());
        RLocalCachedMap<String, String> map2 = env.client(1).getLocalCachedMap("reconnect", StringCodec.INSTANCE,
                LocalCachedMapOptions.<String, String>defaults().reconnectionStrategy(ReconnectionStrategy.CLEAR));
        map1.put("k", "1");
        assertEquals("1", map2.get("k"));
        // Kills every pubsub connection on the server, forcing the clients to resubscribe; with
        // the CLEAR strategy the second map must then empty its local cache.
        RedisRunner.cli(env.server.port(), "CLIENT", "KILL", "TYPE", "pubsub");
        await(() -> map2.cachedKeySet().isEmpty());
        // After the clear the value is loaded again from the server.
        assertEquals("1", map2.get("k"));
        map1.put("k", "2");
        // An empty local cache after the put shows that change notices still reach the reconnected
        // second map.
        await(() -> map2.cachedKeySet().isEmpty());
        assertEquals("2", map2.get("k"));
        // clearLocalCache empties the calling client's local copy synchronously, so it is checked
        // without polling.
        map1.clearLocalCache();
        assertTrue(map1.cachedKeySet().isEmpty());
        map1.destroy();
        map2.destroy();
    }

    @Test
    public void testWriterGetsEveryStoredEntry() {
        // Records an immutable copy of every batch passed to write, in call order; deletes are
        // ignored.
        List<Map<String, String>> writes = new CopyOnWriteArrayList<>();
        LocalCachedMapOptions<String, String> options = LocalCachedMapOptions.defaults();
        options.writer(new MapWriter<String, String>() {
            @Override
            public void write(Map<String, String> map) {
                writes.add(Map.copyOf(map));
            }

            @Override
            public void delete(Collection<String> keys) {
            }
        });
        RLocalCachedMap<String, String> map = env.client(0).getLocalCachedMap("written", StringCodec.INSTANCE, options);
        assertNull(map.putIfAbsent("a", "1"));
        assertTrue(map.fastPutIfAbsent("b", "2"));
        // Calls that find the key present write nothing, so the values 3 never reach the writer.
        assertEquals("1", map.putIfAbsent("a", "3"));
        assertFalse(map.fastPutIfAbsent("b", "3"));
        // The same options object, writer included, serves a map cache too, so both maps feed one
        // list.
        RMapCache<String, String> cache = env.client(0).getLocalCachedMapCache("writtenCache", StringCodec.INSTANCE, options);
        cache.put("p", "1");
        cache.put("q", "2", 1, TimeUnit.MINUTES, 0, TimeUnit.MINUTES);
        cache.fastPut("s", "3", 1, TimeUnit.MINUTES, 0, TimeUnit.MINUTES);
        assertNull(cache.putIfAbsent("t", "4", 1, TimeUnit.MINUTES, 0, TimeUnit.MINUTES));
        assertNull(cache.putIfAbsent("u", "5"));
        // putIfAbsent with TTL on the existing key u returns the old value 5 and writes nothing.
        assertEquals("5", cache.putIfAbsent("u", "6", 1, TimeUnit.MINUTES, 0, TimeUnit.MINUTES));
        // Each successful store gives its own single-entry batch, in call order; the failed
        // putIfAbsent calls add none, giving seven batches.
        assertEquals(List.of(Map.of("a", "1"), Map.of("b", "2"), Map.of("p", "1"), Map.of("q", "2"), Map.of("s", "3"),
                Map.of("t", "4"), Map.of("u", "5")), writes);
    }

}
