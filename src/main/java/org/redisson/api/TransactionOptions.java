/*
 * Fluent options for a transaction, started from defaults(); the only setting is how long its
 * locks are held, 5000 ms unless changed.
 */
package org.redisson.api;

import java.util.concurrent.TimeUnit;

public final class TransactionOptions {

    private long timeout = 5000;

    private TransactionOptions() {
    }

    public static TransactionOptions defaults() {
        return new TransactionOptions();
    }

    /** how long the transaction's locks are held at most; <= 0 means until commit or rollback */
    public TransactionOptions timeout(long timeout, TimeUnit unit) {
        // Converted here, so getTimeout reports milliseconds whatever unit was given.
        this.timeout = unit.toMillis(timeout);
        return this;
    }

    /** in milliseconds */
    public long getTimeout() {
        return timeout;
    }

}
