/*
 * The transactional form of a set cache, whose elements may carry a time to live. Adds, with or
 * without a time to live, become AddCacheOperation and removes become RemoveCacheOperation. Each
 * is passed to the transaction by the private record helper, together with the element's lock and
 * a containment check. Bulk writes are built from these, delete becomes retaining nothing, and
 * key-level writes are refused.
 */
package org.redisson.transaction.operation.set;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.redisson.RedissonSetCache;
import org.redisson.api.RFuture;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.RedissonTransaction;

/**
 * The set cache of a transaction: add (with or without a time to live) and remove take the element's lock and are applied at commit;
 * its other writes are made of adds and removes.
 */
public class RedissonTransactionalSetCache<V> extends RedissonSetCache<V> {

    private final RedissonTransaction transaction;

    public RedissonTransactionalSetCache(Codec codec, CommandAsyncExecutor commandExecutor, String name, RedissonTransaction transaction) {
        super(codec, null, commandExecutor, name, null);
        this.transaction = transaction;
    }

    @Override
    public RFuture<Boolean> addAsync(V value) {
        return record(new AddCacheOperation(this, value, transaction.getId()), value, false);
    }

    @Override
    public RFuture<Boolean> addAsync(V value, long ttl, TimeUnit unit) {
        // The time to live and its unit travel inside the operation, so they reach the set cache
        // only when the operation runs.
        return record(new AddCacheOperation(this, value, ttl, unit, transaction.getId()), value, false);
    }

    @Override
    public RFuture<Boolean> removeAsync(Object value) {
        // Passes true where the adds pass false, for the same containment check.
        return record(new RemoveCacheOperation(this, value, transaction.getId()), value, true);
    }

    @Override
    public RFuture<Boolean> addAllAsync(Collection<? extends V> c) {
        // Each element is added through the single-element addAsync, with no time to live.
        return transaction.recordEach(c, this::addAsync);
    }

    @Override
    public RFuture<Boolean> removeAllAsync(Collection<?> c) {
        return transaction.recordEach(c, this::removeAsync);
    }

    @Override
    public RFuture<Boolean> retainAllAsync(Collection<?> c) {
        return transaction.retain(this, c);
    }

    @Override
    public RFuture<Boolean> deleteAsync() {
        // Retaining an empty collection drops every element, so delete is recorded as removals.
        return retainAllAsync(Collections.emptySet());
    }

    // a rename or an expiry of the key: the transaction's operations cannot express it
    @Override
    protected <T, R> RFuture<R> writeKeyAsync(RedisCommand<T> command, Object... params) {
        throw new UnsupportedOperationException();
    }

    /**
     * The common path of both adds and the remove: a lock on the element for this set cache and a
     * lazily run containsAsync, with expected telling record which answer the operation counts on.
     */
    private RFuture<Boolean> record(SetOperation op, Object value, boolean expected) {
        return transaction.record(op, () -> containsAsync(value), expected, op.createLock(this, commandExecutor, value));
    }

}
