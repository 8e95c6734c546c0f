/*
 * Exercises the local cache maps: size-bounded LRU and LFU eviction, per-entry and default expiry,
 * values held by weak references that the garbage collector clears, and the codec that carries
 * local-cache sync messages. Each test builds its own cache. The eviction tests share the
 * evictions counter field, which JUnit's default per-method lifecycle creates anew for every test.
 */
package org.redisson.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class CacheMapTest {

    /**
     * Counter from a private SimpleMeterRegistry; a fresh test instance starts it at 0, so each
     * count assertion sees only its own test's evictions.
     */
    private final Counter evictions = new SimpleMeterRegistry().counter("evictions");

    @Test
    public void testLRUDropsTheLeastRecentlyUsed() {
        // The cache holds two entries, so the third put must evict exactly one.
        Cache<String, String> cache = new LRUCacheMap<>(2, 0, 0, evictions);
        cache.put("a", "1");
        cache.put("b", "2");
        // Reading "a" leaves "b" as the least recently used, so putting "c" evicts "b" and leaves
        // {a, c}.
        cache.get("a");
        cache.put("c", "3");
        // Key order is not fixed by the cache, so keys are sorted before comparing.
        assertEquals(Arrays.asList("a", "c"), Arrays.asList(cache.keySet().stream().sorted().toArray()));
        assertEquals(1, evictions.count());
    }

    @Test
    public void testLFUDropsTheLeastFrequentlyUsedButNotTheNewEntry() {
        Cache<String, String> cache = new LFUCacheMap<>(2, 0, 0, evictions);
        cache.put("a", "1");
        cache.put("b", "2");
        // After these reads "a" has two hits and "b" one; when "c" arrives with none, "b" must go
        // rather than the newcomer.
        cache.get("a");
        cache.get("a");
        cache.get("b");
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1", cache.get("a"));
        assertEquals("3", cache.get("c"));
        assertEquals(1, evictions.count());
    }

    @Test
    public void testTimeToLiveAndMaxIdle() throws InterruptedException {
        Cache<String, String> cache = new NoneCacheMap<>(1500, 500);
        cache.put("idle", "1");
        // "short" gets its own 250 ms lifetime in place of the cache defaults.
        cache.put("short", "2", 250);
        // "idle" is read at about 300, 600 and 900 ms, never 500 ms apart, while "short" has long
        // passed 250 ms by the end.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            assertEquals("1", cache.get("idle"));
        }
        assertNull(cache.get("short"));
        // About 1650 ms in total and a 750 ms gap with no reads, past both 1500 and 500.
        Thread.sleep(750);
        assertNull(cache.get("idle"));
        assertTrue(cache.isEmpty());
    }

    @Test
    public void testWeakValuesAreDroppedWhenCollected() throws InterruptedException {
        Cache<String, Object> cache = ReferenceCacheMap.weak(0, 0, evictions);
        cache.put("a", new Object());
        // System.gc is only a request, so it is retried up to 100 times with 10 ms pauses until
        // the value, reachable only through the cache, is collected.
        for (int i = 0; i < 100 && cache.get("a") != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(cache.get("a"));
        // A value cleared by the collector counts as an eviction.
        assertEquals(1, evictions.count());
    }

    @Test
    public void testMessageCodecRoundTrip() throws Exception {
        LocalCachedMessageCodec codec = new LocalCachedMessageCodec();
        // Each message type is encoded and then decoded, and the fields are compared after the
        // round trip.
        ByteBuf buf = codec.getValueEncoder().encode(new LocalCachedMapInvalidate(new byte[] {1, 2}, new byte[] {3}, new byte[] {4, 5}));
        LocalCachedMapInvalidate invalidate = (LocalCachedMapInvalidate) codec.getValueDecoder().decode(buf, null);
        assertArrayEquals(new byte[] {1, 2}, invalidate.getExcludedId());
        assertArrayEquals(new byte[][] {{3}, {4, 5}}, invalidate.getKeyHashes());

        buf = codec.getValueEncoder().encode(new LocalCachedMapUpdate(Unpooled.wrappedBuffer(new byte[] {6}), Unpooled.wrappedBuffer(new byte[] {7, 8})));
        LocalCachedMapUpdate.Entry entry = ((LocalCachedMapUpdate) codec.getValueDecoder().decode(buf, null)).getEntries().get(0);
        assertArrayEquals(new byte[] {6}, entry.getKey());
        assertArrayEquals(new byte[] {7, 8}, entry.getValue());

        // A clear message carries no fields; only its type is checked.
        assertTrue(codec.getValueDecoder().decode(codec.getValueEncoder().encode(new LocalCachedMapClear()), null) instanceof LocalCachedMapClear);
    }

}
