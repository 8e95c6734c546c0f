/*
 * Shared state for bucket writes that carry a value and an expiry. Subclasses encode value with
 * the codec and turn ttl and timeUnit into milliseconds through toMillis, where a null unit counts
 * as no expiry.
 */
package org.redisson.transaction.operation.bucket;

import java.util.concurrent.TimeUnit;

import org.redisson.client.codec.Codec;
import org.redisson.transaction.operation.LockedOperation;

/**
 * A write of a value to a bucket, with a time to live (0 = none).
 */
public abstract class BucketValueOperation extends LockedOperation {

    protected final Object value;
    protected final long ttl;
    protected final TimeUnit timeUnit;

    protected BucketValueOperation(String lockPrefix, String name, Codec codec, Object value, long ttl, TimeUnit timeUnit, String lockName) {
        super(lockPrefix, name, codec, lockName);
        this.value = value;
        this.ttl = ttl;
        this.timeUnit = timeUnit;
    }

    public Object getValue() {
        return value;
    }

    public long getTtl() {
        return ttl;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

}
