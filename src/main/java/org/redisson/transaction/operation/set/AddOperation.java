/*
 * Records adding one value to a plain set inside a transaction. Commit adds the value and then
 * releases the transactional lock named after that value, and rollback releases the same lock
 * without writing to the set.
 */
package org.redisson.transaction.operation.set;

import org.redisson.RedissonSet;
import org.redisson.api.RLock;
import org.redisson.api.RObject;
import org.redisson.api.RSet;
import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;

public class AddOperation extends SetOperation {

    private Object value;

    public AddOperation(RObject set, Object value, String transactionId) {
        this(set.getName(), set.getCodec(), value, transactionId);
    }
    
    public AddOperation(String name, Codec codec, Object value, String transactionId) {
        super(name, codec, transactionId);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
    
    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        RSet<Object> set = new RedissonSet<Object>(codec, commandExecutor, name, null);
        set.addAsync(value);
        
        RLock lock = createLock(set, commandExecutor, value);
        lock.unlockAsync();
    }

    @Override
    public void rollback(CommandAsyncExecutor commandExecutor) {
        // The set object is built only so createLock can derive the lock name from it and the
        // value; nothing is written.
        RSet<Object> set = new RedissonSet<Object>(codec, commandExecutor, name, null);
        RLock lock = createLock(set, commandExecutor, value);
        lock.unlockAsync();
    }

}
