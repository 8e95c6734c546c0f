package org.redisson.transaction.operation.set;

import org.redisson.RedissonSet;
import org.redisson.api.RFuture;
import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.RedissonTransaction;

/**
 * The set of a transaction: add, remove and move take the element's lock and are applied at commit.
 */
public class RedissonTransactionalSet<V> extends RedissonSet<V> {

    private final RedissonTransaction transaction;

    public RedissonTransactionalSet(Codec codec, CommandAsyncExecutor commandExecutor, String name, RedissonTransaction transaction) {
        super(codec, commandExecutor, name, null);
        this.transaction = transaction;
    }

    @Override
    public RFuture<Boolean> addAsync(V value) {
        AddOperation op = new AddOperation(this, value, transaction.getId());
        return transaction.record(op, () -> containsAsync(value), false, op.createLock(this, commandExecutor, value));
    }

    @Override
    public RFuture<Boolean> removeAsync(Object value) {
        RemoveOperation op = new RemoveOperation(this, value, transaction.getId());
        return transaction.record(op, () -> containsAsync(value), true, op.createLock(this, commandExecutor, value));
    }

    @Override
    public RFuture<Boolean> moveAsync(String destination, V value) {
        MoveOperation op = new MoveOperation(this, destination, transaction.getTimeout(), value, transaction.getId());
        RedissonSet<V> dest = new RedissonSet<V>(codec, commandExecutor, destination, null);
        return transaction.record(op, () -> containsAsync(value), true,
                op.createLock(this, commandExecutor, value), op.createLock(dest, commandExecutor, value));
    }

}
