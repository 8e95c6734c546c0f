/*
 * Records moving one value from a source set to a destination set within a transaction. Commit
 * issues the move by destination name and then releases the value's transactional lock on both
 * sets, destination first. Rollback releases the same two locks and leaves both sets as they are.
 */
package org.redisson.transaction.operation.set;

import org.redisson.RedissonSet;
import org.redisson.api.RLock;
import org.redisson.api.RObject;
import org.redisson.api.RSet;
import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;

public class MoveOperation extends SetOperation {

    private String destinationSetName;
    private Object value;
    /**
     * Stored and handed unchanged to unlockAsync(long) for both locks; it is not used to bound the
     * move itself.
     */
    private long timeout;

    public MoveOperation(RObject set, String destinationSetName, long timeout, Object value, String transactionId) {
        this(set.getName(), set.getCodec(), destinationSetName, timeout, value, transactionId);
    }

    public MoveOperation(String name, Codec codec, String destinationSetName, long timeout, Object value, String transactionId) {
        super(name, codec, transactionId);
        this.destinationSetName = destinationSetName;
        this.value = value;
        this.timeout = timeout;
    }

    public String getDestinationSetName() {
        return destinationSetName;
    }

    public Object getValue() {
        return value;
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        RSet<Object> set = new RedissonSet<Object>(codec, commandExecutor, name, null);
        RSet<Object> dest = new RedissonSet<Object>(codec, commandExecutor, destinationSetName, null);
        set.moveAsync(dest.getName(), value);

        // Each set yields its own lock name for the same value, so two separate locks are released
        // here.
        RLock lockDest = createLock(dest, commandExecutor, value);
        lockDest.unlockAsync(timeout);

        RLock lock = createLock(set, commandExecutor, value);
        lock.unlockAsync(timeout);
    }

    @Override
    public void rollback(CommandAsyncExecutor commandExecutor) {
        // Both set objects are built only to name the locks; no move is issued on rollback.
        RSet<Object> set = new RedissonSet<Object>(codec, commandExecutor, name, null);

        RSet<Object> dest = new RedissonSet<Object>(codec, commandExecutor, destinationSetName, null);
        RLock lockDest = createLock(dest, commandExecutor, value);
        lockDest.unlockAsync(timeout);

        RLock lock = createLock(set, commandExecutor, value);
        lock.unlockAsync(timeout);
    }

}
