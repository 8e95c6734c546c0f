/*
 * Checks that a latch entry counts acquirers, reports what remains on each release, returns its
 * promise and holds a latch that is closed until opened.
 */
package org.redisson;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.redisson.misc.RedissonPromise;

public class RedissonCountDownLatchEntryTest {

    @Test
    public void countsAcquirers() throws InterruptedException {
        RedissonPromise<RedissonCountDownLatchEntry> promise = new RedissonPromise<>();
        RedissonCountDownLatchEntry entry = new RedissonCountDownLatchEntry(promise);
        entry.aquire();
        entry.aquire();
        assertEquals(1, entry.release());
        assertEquals(0, entry.release());
        assertSame(promise, entry.getPromise());
        assertFalse(entry.getLatch().isOpened());
        entry.getLatch().open();
        // The test relies on await returning at once because open came first.
        entry.getLatch().await();
    }

}
