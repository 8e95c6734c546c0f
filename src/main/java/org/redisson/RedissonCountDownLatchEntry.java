/*
 * Holds a reclosable latch and the promise for one subscription entry, with a counter of its
 * users. aquire adds one and release subtracts one, returning the new count; for example, two
 * aquire calls followed by one release return 1.
 */
package org.redisson;

import org.redisson.misc.RPromise;
import org.redisson.misc.ReclosableLatch;

public class RedissonCountDownLatchEntry implements PubSubEntry<RedissonCountDownLatchEntry> {

    private final ReclosableLatch latch = new ReclosableLatch();
    
    private final RPromise<RedissonCountDownLatchEntry> promise;
    /**
     * Changed only by aquire and release, with no locking in this class.
     */
    private int counter;
    
    @Override
    public void aquire() {
        counter++;
    }
    
    @Override
    public RPromise<RedissonCountDownLatchEntry> getPromise() {
        return promise;
    }

    public RedissonCountDownLatchEntry(RPromise<RedissonCountDownLatchEntry> promise) {
        super();
        this.promise = promise;
    }

    public ReclosableLatch getLatch() {
        return latch;
    }
    
    @Override
    public int release() {
        // The count is decremented before it is returned, so the last release returns 0.
        return --counter;
    }
    
}
