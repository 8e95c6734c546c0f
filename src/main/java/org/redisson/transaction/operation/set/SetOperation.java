/*
 * Base for the set operations recorded in a transaction. It keeps the transaction id and builds
 * the per-value lock that each subclass releases on commit or rollback. The two createLock
 * overloads differ only in the concrete set type they cast to before asking it for the lock name.
 */
package org.redisson.transaction.operation.set;

import org.redisson.RedissonSet;
import org.redisson.RedissonSetCache;
import org.redisson.api.RLock;
import org.redisson.api.RSet;
import org.redisson.api.RSetCache;
import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.RedissonTransactionalLock;
import org.redisson.transaction.operation.TransactionalOperation;
import org.redisson.transaction.xa.XATransactionLog;

public abstract class SetOperation extends TransactionalOperation {

    private final String transactionId;
    
    public SetOperation(String name, Codec codec, String transactionId) {
        super(name, codec);
        this.transactionId = transactionId;
    }

    protected RLock createLock(RSet<?> set, CommandAsyncExecutor commandExecutor, Object value) {
        // Because of the cast, only a RedissonSet instance may be passed; any other RSet
        // implementation fails with ClassCastException.
        String lockName = ((RedissonSet<?>)set).getLockByValue(value, XATransactionLog.xorDecode(""));
        RLock lock = new RedissonTransactionalLock(commandExecutor, lockName, transactionId);
        return lock;
    }
    
    protected RLock createLock(RSetCache<?> set, CommandAsyncExecutor commandExecutor, Object value) {
        String lockName = ((RedissonSetCache<?>)set).getLockByValue(value, XATransactionLog.xorDecode(""));
        RLock lock = new RedissonTransactionalLock(commandExecutor, lockName, transactionId);
        return lock;
    }

    public String getTransactionId() {
        return transactionId;
    }

}
