/*
 * Covers map, set and set-cache behaviour on a single-client environment, each test on its own
 * object names. The write-behind test checks that the server reflects every change at once while
 * the writer has seen nothing, then polls until the delayed batches arrive and compares them
 * exactly. The set-cache test sleeps past a one-second TTL to check that expiry hides the element
 * from contains, size and iteration.
 */
package org.redisson;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.redisson.api.MapOptions;
import org.redisson.api.MapOptions.WriteMode;
import org.redisson.api.RMap;
import org.redisson.api.RSet;
import org.redisson.api.RSetCache;
import org.redisson.api.map.MapWriter;

public class RedissonObjectsTest {

    @RegisterExtension
    static final RedisRunner.Env env = new RedisRunner.Env(1);

    @Test
    void writeBehindHandsPutsAndRemovesToTheWriterInBatchesAfterTheDelay() throws Exception {
        List<Map<String, String>> writes = new CopyOnWriteArrayList<>();
        List<List<String>> deletes = new CopyOnWriteArrayList<>();
        MapWriter<String, String> writer = new MapWriter<String, String>() {
            @Override
            public void write(Map<String, String> map) {
                writes.add(new HashMap<>(map));
            }

            @Override
            public void delete(Collection<String> keys) {
                deletes.add(new ArrayList<>(keys));
            }
        };
        // Write-behind with batch size 2 and a 1000 ms delay: the test expects puts and removes to
        // reach the writer late, in groups of at most two keys.
        RMap<String, String> map = env.client(0).getMap("wb", MapOptions.<String, String>defaults()
                .writer(writer).writeMode(WriteMode.WRITE_BEHIND).writeBehindBatchSize(2).writeBehindDelay(1000));
        map.put("a", "1");
        map.fastPut("b", "2");
        map.putAll(Map.of("c", "3"));
        // fastRemove counts only keys that existed, so a and missing give 1.
        assertEquals(1, map.fastRemove("a", "missing"));
        assertNull(map.remove("missing"));
        // remove returns the previous value, and null above for a key that was never stored.
        assertEquals("2", map.remove("b"));

        // The server already holds only c, while the writer lists stay empty until the delay
        // passes.
        assertEquals(Map.of("c", "3").entrySet(), map.readAllEntrySet());
        assertTrue(writes.isEmpty());
        assertTrue(deletes.isEmpty());

        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for at least three written entries across all batches and at
        // least one delete batch.
        while ((writes.stream().mapToInt(Map::size).sum() < 3 || deletes.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // An extra 200 ms lets any further batch arrive, so the exact comparisons below would
        // catch it.
        Thread.sleep(200);
        // The three puts arrive as a batch of two, a and b, then a batch of one, c; the removes of
        // a and b form one delete batch, and the removal of missing reaches no writer call.
        assertEquals(List.of(Map.of("a", "1", "b", "2"), Map.of("c", "3")), writes);
        assertEquals(List.of(List.of("a", "b")), deletes);
    }

    @Test
    void mapStoresInAHashAndIterates() {
        RMap<String, Integer> map = env.client(0).getMap("m");
        assertNull(map.put("a", 1));
        assertEquals(1, map.put("a", 2));
        assertTrue(map.fastPut("b", 3));
        // fastPut returns true only when the key is new, so overwriting b with 4 returns false.
        assertFalse(map.fastPut("b", 4));
        // putIfAbsent leaves a at 2 and returns the present value.
        assertEquals(2, map.putIfAbsent("a", 9));
        // replace with an expected old value changes the entry only on a match: 1 fails, 2
        // succeeds.
        assertFalse(map.replace("a", 1, 5));
        assertTrue(map.replace("a", 2, 5));
        assertEquals(5, map.get("a"));
        assertTrue(map.containsValue(4));
        assertEquals(Map.of("a", 5, "b", 4).entrySet(), map.readAllEntrySet());
        // A null key is rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> map.put(null, 1));

        Map<String, Integer> seen = new HashMap<>();
        // Iterating entrySet must yield every entry once with its current value.
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            seen.put(e.getKey(), e.getValue());
        }
        assertEquals(Map.of("a", 5, "b", 4), seen);
        // Removing through the key set view deletes the key on the server.
        map.keySet().removeIf("a"::equals);
        // Only b existed, so the count is 1 and the map ends empty.
        assertEquals(1, map.fastRemove("b", "z"));
        assertTrue(map.isEmpty());
    }

    @Test
    void setAddsRemovesAndMoves() {
        RSet<String> set = env.client(0).getSet("s");
        RSet<String> other = env.client(0).getSet("s2");
        assertTrue(set.add("a"));
        assertFalse(set.add("a"));
        assertTrue(set.addAll(Arrays.asList("b", "c")));
        // moveAsync moves b into the set named s2 and yields true; an absent element yields false
        // and nothing moves.
        assertTrue(set.moveAsync("s2", "b").join());
        assertFalse(set.moveAsync("s2", "x").join());
        assertTrue(set.remove("c"));
        assertFalse(set.remove("c"));
        assertEquals(Set.of("a"), set.readAll());
        assertEquals(Set.of("b"), new HashSet<>(other));
        RedissonSet<String> rs = (RedissonSet<String>) set;
        // Different values of one set must map to different locks.
        assertNotEquals(rs.getLockByValue("a", "lock"), rs.getLockByValue("b", "lock"));
    }

    @Test
    void setCacheElementIsGoneAfterItsTimeToLive() throws Exception {
        RSetCache<String> set = env.client(0).getSetCache("sc");
        assertTrue(set.add("forever"));
        assertTrue(set.addAsync("short", 1, TimeUnit.SECONDS).join());
        // Adding an element already present returns false, even with a TTL.
        assertFalse(set.addAsync("short", 1, TimeUnit.SECONDS).join());
        assertTrue(set.add("gone"));
        assertTrue(set.remove("gone"));
        assertEquals(Set.of("forever", "short"), set.readAll());
        assertTrue(set.contains("short"));

        // 1200 ms passes the one-second TTL, so short must be hidden from contains, size and
        // iteration while forever stays.
        Thread.sleep(1200);
        assertFalse(set.contains("short"));
        assertEquals(1, set.size());
        assertEquals(Set.of("forever"), new HashSet<>(set));
        // Adding the expired element again succeeds, so it no longer counts as present.
        assertTrue(set.addAsync("short", 10, TimeUnit.SECONDS).join());
    }

}
