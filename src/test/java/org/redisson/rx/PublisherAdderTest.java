/*
 * Tests PublisherAdder.addAll, which passes each item of a Flowable to add and yields one Boolean.
 * The stub add fails at once for negative numbers. For other numbers it completes on a new thread,
 * with true only for odd values.
 */
package org.redisson.rx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.redisson.api.RFuture;
import org.redisson.misc.RedissonPromise;

import io.reactivex.Flowable;

public class PublisherAdderTest {

    private final PublisherAdder<Integer> adder = new PublisherAdder<Integer>() {
        @Override
        public RFuture<Boolean> add(Object o) {
            int v = (Integer) o;
            if (v < 0) {
                return RedissonPromise.newFailedFuture(new IllegalStateException("add " + v));
            }
            RedissonPromise<Boolean> p = new RedissonPromise<>();
            // completes later on another thread, like a reply from the server
            new Thread(() -> p.trySuccess(v % 2 == 1)).start();
            return p;
        }
    };

    @Test
    public void emitsWhetherAnyAddReturnedTrue() {
        // Only 3 is odd, so one true result is enough to give true.
        assertTrue(adder.addAll(Flowable.just(2, 4, 3, 6)).blockingGet());
        assertFalse(adder.addAll(Flowable.just(2, 4)).blockingGet());
        // An empty source still yields false rather than no value.
        assertFalse(adder.addAll(Flowable.<Integer>empty()).blockingGet());
    }

    @Test
    public void emitsTheErrorOfAFailedAdd() {
        // The failed add of -1 ends addAll with that same error, and an error from the source is
        // passed through as the same instance.
        assertEquals("add -1", assertThrows(IllegalStateException.class, () -> adder.addAll(Flowable.just(2, -1)).blockingGet()).getMessage());
        RuntimeException e = new RuntimeException("source");
        assertSame(e, assertThrows(RuntimeException.class, () -> adder.addAll(Flowable.<Integer>error(e)).blockingGet()));
    }

}
