package org.redisson.api;

import java.util.concurrent.TimeUnit;

/**
 * A lock in Redis held by one owner.
 */
public interface RLock {

    /** waits until the lock is free or already held by this owner, then holds it for leaseTime (<= 0: until unlocked) */
    RFuture<Void> lockAsync(long leaseTime, TimeUnit unit);

    /** releases the lock if this owner holds it */
    RFuture<Void> unlockAsync();

    /** as unlockAsync(), failing with a TimeoutException when not done within timeout ms (<= 0: no limit) */
    RFuture<Void> unlockAsync(long timeout);

}
