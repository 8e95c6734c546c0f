package org.redisson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.LocalCachedMapOptions.ReconnectionStrategy;
import org.redisson.api.LocalCachedMapOptions.SyncStrategy;
import org.redisson.api.RLocalCachedMap;
import org.redisson.api.RMapCache;
import org.redisson.client.codec.StringCodec;

public class RedissonLocalCachedMapTest {

    static RedisRunner.Server server;
    static Redisson client1;
    static Redisson client2;

    @BeforeAll
    static void start() throws Exception {
        server = RedisRunner.start();
        client1 = RedisRunner.client(server.address());
        client2 = RedisRunner.client(server.address());
    }

    @AfterAll
    static void stop() {
        client1.shutdown();
        client2.shutdown();
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <K, V> RMapCache<K, V> mapCache(Redisson client, String name, SyncStrategy sync) {
        return client.getLocalCachedMapCache(name, StringCodec.INSTANCE, LocalCachedMapOptions.<K, V>defaults().syncStrategy(sync));
    }

    @Test
    public void testMaxIdleIsRenewedByReads() throws Exception {
        RMapCache<String, String> map = client1.getMapCache("idle", StringCodec.INSTANCE);
        map.put("k", "v", 0, TimeUnit.MILLISECONDS, 300, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            assertEquals("v", map.get("k"));
        }
        Thread.sleep(450);
        assertFalse(map.containsKey("k"));
        assertNull(map.putIfAbsent("k", "w", 0, TimeUnit.MILLISECONDS, 0, TimeUnit.MILLISECONDS));
        assertEquals("w", map.get("k"));
        assertEquals("0", RedisRunner.cli(server.port(), "EXISTS", "{idle}:idle").trim());
    }

    @Test
    public void testInvalidateAndUpdate() throws Exception {
        for (SyncStrategy sync : new SyncStrategy[] {SyncStrategy.INVALIDATE, SyncStrategy.UPDATE}) {
            String name = "sync" + sync;
            RMapCache<String, String> map1 = mapCache(client1, name, sync);
            RMapCache<String, String> map2 = mapCache(client2, name, sync);
            map1.put("a", "1");
            map1.put("b", "1");
            assertEquals("1", map2.get("a"));
            assertEquals("1", map2.get("b"));
            map1.put("a", "2");
            map1.fastRemove("b");
            if (sync == SyncStrategy.UPDATE) {
                await(() -> "2".equals(((RLocalCachedMap<String, String>) map2).getCachedMap().get("a")));
            } else {
                await(() -> !((RLocalCachedMap<String, String>) map2).getCachedMap().containsKey("a"));
            }
            await(() -> !((RLocalCachedMap<String, String>) map2).getCachedMap().containsKey("b"));
            assertEquals("2", map2.get("a"));
            assertNull(map2.get("b"));
            ((RLocalCachedMap<?, ?>) map1).destroy();
            ((RLocalCachedMap<?, ?>) map2).destroy();
        }
    }

    @Test
    public void testLimitedEntriesInTheLocalCache() throws Exception {
        RMapCache<String, String> map1 = mapCache(client1, "limited", SyncStrategy.UPDATE);
        RMapCache<String, String> map2 = mapCache(client2, "limited", SyncStrategy.UPDATE);
        map1.put("ttl", "v", 300, TimeUnit.MILLISECONDS, 0, TimeUnit.MILLISECONDS);
        map1.put("idle", "v", 0, TimeUnit.MILLISECONDS, 10, TimeUnit.SECONDS);
        assertEquals("v", map2.get("ttl"));
        assertEquals("v", map2.get("idle"));
        Map<String, String> cached2 = ((RLocalCachedMap<String, String>) map2).getCachedMap();
        assertTrue(cached2.containsKey("ttl"));
        assertFalse(cached2.containsKey("idle"));
        Thread.sleep(400);
        assertNull(map2.get("ttl"));
        assertNull(map1.get("ttl"));
    }

    @Test
    public void testClearsTheLocalCacheAfterReconnection() throws Exception {
        RLocalCachedMap<String, String> map1 = client1.getLocalCachedMap("reconnect", StringCodec.INSTANCE, LocalCachedMapOptions.defaults());
        RLocalCachedMap<String, String> map2 = client2.getLocalCachedMap("reconnect", StringCodec.INSTANCE,
                LocalCachedMapOptions.<String, String>defaults().reconnectionStrategy(ReconnectionStrategy.CLEAR));
        map1.put("k", "1");
        assertEquals("1", map2.get("k"));
        RedisRunner.cli(server.port(), "CLIENT", "KILL", "TYPE", "pubsub");
        await(() -> map2.cachedKeySet().isEmpty());
        assertEquals("1", map2.get("k"));
        map1.put("k", "2");
        await(() -> map2.cachedKeySet().isEmpty());
        assertEquals("2", map2.get("k"));
        map1.clearLocalCache();
        assertTrue(map1.cachedKeySet().isEmpty());
        map1.destroy();
        map2.destroy();
    }

}
