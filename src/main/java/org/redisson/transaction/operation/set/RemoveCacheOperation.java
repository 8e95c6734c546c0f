/*
 * Records removing one value from a set-with-expiry inside a transaction. Commit removes it and
 * then releases the per-value transactional lock, and rollback just releases that lock and leaves
 * the set unchanged.
 */
package org.redisson.transaction.operation.set;

import org.redisson.RedissonSetCache;
import org.redisson.api.RLock;
import org.redisson.api.RObject;
import org.redisson.api.RSetCache;
import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;

public class RemoveCacheOperation extends SetOperation {

    private Object value;

    public RemoveCacheOperation(RObject set, Object value, String transactionId) {
        this(set.getName(), set.getCodec(), value, transactionId);
    }
    
    public RemoveCacheOperation(String name, Codec codec, Object value, String transactionId) {
        super(name, codec, transactionId);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
    
    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        RSetCache<Object> set = new RedissonSetCache<Object>(codec, null, commandExecutor, name, null);
        // The removal and the unlock are both asynchronous; their futures are not kept, so commit
        // returns without waiting for either.
        set.removeAsync(value);
        
        RLock lock = createLock(set, commandExecutor, value);
        lock.unlockAsync();
    }

    @Override
    public void rollback(CommandAsyncExecutor commandExecutor) {
        // Built only so createLock can name the lock.
        RSetCache<Object> set = new RedissonSetCache<Object>(codec, null, commandExecutor, name, null);
        RLock lock = createLock(set, commandExecutor, value);
        lock.unlockAsync();
    }

}
