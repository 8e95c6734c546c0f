/*
 * Records adding one value to a set-with-expiry inside a transaction, then applies it on commit.
 * The value and the optional TTL are captured at construction. Commit writes the value and then
 * releases the per-value transactional lock built by SetOperation.createLock, while rollback only
 * releases that lock.
 */
package org.redisson.transaction.operation.set;

import java.util.concurrent.TimeUnit;

import org.redisson.RedissonSetCache;
import org.redisson.api.RLock;
import org.redisson.api.RObject;
import org.redisson.api.RSetCache;
import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;

public class AddCacheOperation extends SetOperation {

    private Object value;
    private long ttl;
    private TimeUnit timeUnit;

    /**
     * Delegates with a TTL of 0 and a null unit, which makes commit take the plain add without
     * expiry.
     */
    public AddCacheOperation(RObject set, Object value, String transactionId) {
        this(set, value, 0, null, transactionId);
    }

    public AddCacheOperation(RObject set, Object value, long ttl, TimeUnit timeUnit, String transactionId) {
        this(set.getName(), set.getCodec(), value, ttl, timeUnit, transactionId);
    }

    public AddCacheOperation(String name, Codec codec, Object value, long ttl, TimeUnit timeUnit, String transactionId) {
        super(name, codec, transactionId);
        this.value = value;
        this.timeUnit = timeUnit;
        this.ttl = ttl;
    }

    public Object getValue() {
        return value;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public long getTtl() {
        return ttl;
    }

    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        RSetCache<Object> set = new RedissonSetCache<Object>(codec, null, commandExecutor, name, null);
        // A null unit marks "no expiry". The add and the unlock are both fired asynchronously and
        // their futures are not kept.
        if (timeUnit != null) {
            set.addAsync(value, ttl, timeUnit);
        } else {
            set.addAsync(value);
        }

        RLock lock = createLock(set, commandExecutor, value);
        lock.unlockAsync();
    }

    @Override
    public void rollback(CommandAsyncExecutor commandExecutor) {
        RSetCache<Object> set = new RedissonSetCache<Object>(codec, null, commandExecutor, name, null);
        RLock lock = createLock(set, commandExecutor, value);
        lock.unlockAsync();
    }

}
