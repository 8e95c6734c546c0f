/*
 * Locks a single Redis key whose value is the owning transaction id. Acquiring polls a Lua script
 * every 10 ms until it succeeds. Releasing runs a script that deletes the key only for the same
 * owner. The same id can take the lock again without waiting, but one unlock frees it however
 * often it was taken.
 */
package org.redisson.transaction;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RFuture;
import org.redisson.api.RLock;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;
import org.redisson.misc.TransferListener;

/**
 * A lock held under a transaction's id: the key lockName holds the id of its owner.
 */
public class RedissonTransactionalLock implements RLock {

    private final CommandAsyncExecutor commandExecutor;
    private final String lockName;
    private final String transactionId;

    public RedissonTransactionalLock(CommandAsyncExecutor commandExecutor, String lockName, String transactionId) {
        this.commandExecutor = commandExecutor;
        this.lockName = lockName;
        this.transactionId = transactionId;
    }

    @Override
    public RFuture<Void> lockAsync(long leaseTime, TimeUnit unit) {
        RPromise<Void> result = new RedissonPromise<>();
        tryLock(unit.toMillis(leaseTime), result);
        return result;
    }

    private void tryLock(long leaseTime, RPromise<Void> result) {
        // Get, compare and set run atomically as one script. It returns 0 when another id holds
        // the key. Otherwise it sets the key to this id, adds an expiry in ms for a positive
        // lease, and returns 1. Example: leaseTime 0 keeps the key until it is unlocked.
        RFuture<Long> f = commandExecutor.evalWriteAsync(lockName, StringCodec.INSTANCE, RedisCommands.EVAL_LONG,
                "local owner = redis.call('get', KEYS[1]); "
              + "if owner ~= false and owner ~= ARGV[1] then return 0 end; "
              + "redis.call('set', KEYS[1], ARGV[1]); "
              + "if tonumber(ARGV[2]) > 0 then redis.call('pexpire', KEYS[1], ARGV[2]) end; return 1",
                Collections.singletonList(lockName), transactionId, leaseTime);
        f.onComplete((r, e) -> {
            if (e != null) {
                result.tryFailure(e);
            } else if (r == 1) {
                result.trySuccess(null);
            } else {
                // While another owner holds the key, this retries every 10 ms on the connection
                // manager's timer with no attempt limit, so result stays incomplete until the key
                // is freed or expires.
                commandExecutor.getConnectionManager().newTimeout(t -> tryLock(leaseTime, result), 10, TimeUnit.MILLISECONDS);
            }
        });
    }

    @Override
    public RFuture<Void> unlockAsync() {
        return unlockAsync(0);
    }

    @Override
    public RFuture<Void> unlockAsync(long timeout) {
        RedissonPromise<Void> result = new RedissonPromise<>();
        RFuture<Void> f = commandExecutor.evalWriteAsync(lockName, StringCodec.INSTANCE, RedisCommands.EVAL_VOID,
                "if redis.call('get', KEYS[1]) == ARGV[1] then redis.call('del', KEYS[1]) end",
                Collections.singletonList(lockName), transactionId);
        f.onComplete(new TransferListener<>(result));
        // orTimeout fails result with TimeoutException if the delete hasn't answered within
        // timeout ms; the command already sent is not cancelled. 0 waits indefinitely.
        if (timeout > 0) {
            result.orTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        return result;
    }

}
