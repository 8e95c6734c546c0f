/*
 * Base for operations that write one key by Lua script and then free a transactional lock. commit
 * runs apply and then rollback, so the write is issued before the unlock. Subclasses implement
 * apply, usually through eval, which uses name as both the routing key and KEYS[1]. Values are
 * turned into codec bytes through encode.
 */
package org.redisson.transaction.operation;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.ByteBuf;

import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.RedissonTransactionalLock;

/**
 * A write on one key, under the lock named destName that the transaction lockPrefix holds (none when destName is null).
 */
public abstract class LockedOperation extends TransactionalOperation {

    private final String lockPrefix;
    private final String destName;

    public LockedOperation(String lockPrefix, String name, Codec codec, String destName) {
        super(name, codec);
        this.lockPrefix = lockPrefix;
        this.destName = destName;
    }

    public String getLockPrefix() {
        return lockPrefix;
    }

    public String getDestName() {
        return destName;
    }

    protected abstract void apply(CommandAsyncExecutor commandExecutor);

    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        apply(commandExecutor);
        // With a batch executor both commands are queued, and the write must precede the unlock.
        // Otherwise another transaction could lock the key and act before the write lands.
        rollback(commandExecutor);
    }

    @Override
    public void rollback(CommandAsyncExecutor commandExecutor) {
        if (destName != null) {
            // lockPrefix serves as the owner id, so only a lock taken under that id is deleted.
            // The returned future is not awaited; the command just joins the executor's queue.
            new RedissonTransactionalLock(commandExecutor, destName, lockPrefix).unlockAsync();
        }
    }

    protected void eval(CommandAsyncExecutor commandExecutor, String script, Object... params) {
        commandExecutor.evalWriteAsync(name, StringCodec.INSTANCE, RedisCommands.EVAL_VOID, script, Collections.singletonList(name), params);
    }

    protected ByteBuf encode(Object value) {
        try {
            // An IOException from the codec becomes unchecked, so apply needs no throws clause.
            return codec.getValueEncoder().encode(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected static long toMillis(long ttl, TimeUnit unit) {
        // A null unit means no expiry. Example: (30, SECONDS) gives 30000 and (30, null) gives 0,
        // which the bucket scripts treat as no pexpire.
        return unit == null ? 0 : unit.toMillis(ttl);
    }

}
