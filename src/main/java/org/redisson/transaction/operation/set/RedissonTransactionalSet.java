/*
 * Sends a set's writes to a RedissonTransaction instead of the server. Each single-element write
 * builds an operation, a lock on that element and a containment check, and passes them to
 * transaction.record. Bulk writes are built from those single writes through recordEach. Delete
 * becomes retaining nothing, key-level writes are refused, and reads are left to RedissonSet.
 */
package org.redisson.transaction.operation.set;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.redisson.RedissonSet;
import org.redisson.api.RFuture;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.RedissonTransaction;

/**
 * The set of a transaction: add, remove and move take the element's lock and are applied at commit;
 * its other writes are made of adds and removes.
 */
public class RedissonTransactionalSet<V> extends RedissonSet<V> {

    private final RedissonTransaction transaction;

    public RedissonTransactionalSet(Codec codec, CommandAsyncExecutor commandExecutor, String name, RedissonTransaction transaction) {
        super(codec, commandExecutor, name, null);
        this.transaction = transaction;
    }

    @Override
    public RFuture<Boolean> addAsync(V value) {
        // The operation is built first so that its createLock can supply the element's lock in the
        // same record call.
        AddOperation op = new AddOperation(this, value, transaction.getId());
        // containsAsync is passed as a supplier, so the check runs only when record invokes it,
        // not when the operation is built; false here, against true for remove and move.
        return transaction.record(op, () -> containsAsync(value), false, op.createLock(this, commandExecutor, value));
    }

    @Override
    public RFuture<Boolean> removeAsync(Object value) {
        RemoveOperation op = new RemoveOperation(this, value, transaction.getId());
        return transaction.record(op, () -> containsAsync(value), true, op.createLock(this, commandExecutor, value));
    }

    @Override
    public RFuture<Boolean> moveAsync(String destination, V value) {
        // Move carries the transaction's timeout and is recorded with two locks on the element:
        // one on this set and one on the destination.
        MoveOperation op = new MoveOperation(this, destination, transaction.getTimeout(), value, transaction.getId());
        // A plain RedissonSet on the destination name, built only so createLock can make the
        // destination's lock.
        RedissonSet<V> dest = new RedissonSet<V>(codec, commandExecutor, destination, null);
        return transaction.record(op, () -> containsAsync(value), true,
                op.createLock(this, commandExecutor, value), op.createLock(dest, commandExecutor, value));
    }

    @Override
    public RFuture<Boolean> addAllAsync(Collection<? extends V> c) {
        // Each element goes through addAsync, so it takes its own lock and check.
        return transaction.recordEach(c, this::addAsync);
    }

    @Override
    public RFuture<Boolean> removeAllAsync(Collection<?> c) {
        return transaction.recordEach(c, this::removeAsync);
    }

    @Override
    public RFuture<Boolean> retainAllAsync(Collection<?> c) {
        // Retain is left wholly to the transaction, which receives this set and the collection to
        // keep.
        return transaction.retain(this, c);
    }

    @Override
    public RFuture<Boolean> deleteAsync() {
        // Retaining an empty collection drops every element, so delete is recorded as removals
        // rather than as a key deletion.
        return retainAllAsync(Collections.emptySet());
    }

    // a rename or an expiry of the key: the transaction's operations cannot express it
    @Override
    protected <T, R> RFuture<R> writeKeyAsync(RedisCommand<T> command, Object... params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RFuture<Integer> unionAsync(String... names) {
        // Reads the union through readUnionAsync, records an add for every value, then answers
        // with the size of that union rather than the count of new elements: a union of 5 values,
        // 2 of them already present, still yields 5.
        return transaction.toFuture(readUnionAsync(names).thenCompose(values -> addAllAsync(values).thenApply(r -> values.size())));
    }

    @Override
    public RFuture<V> removeRandomAsync() {
        // Reads every element and takes the first one in iteration order.
        return transaction.toFuture(readAllAsync().thenCompose(values -> {
            if (values.isEmpty()) {
                // An empty set completes with null and records nothing.
                return CompletableFuture.completedFuture(null);
            }
            V value = values.iterator().next();
            // The removal goes through removeAsync, so the element is locked and checked like any
            // other removal, and the chosen value is returned.
            return removeAsync(value).thenApply(r -> value);
        }));
    }

}
