/*
 * Base for recorded transaction operations, holding the target key name and the codec that encodes
 * values. commit and rollback take the executor to write to. RedissonTransaction passes a batch,
 * so implementations queue commands rather than wait on them.
 */
package org.redisson.transaction.operation;

import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;

/**
 * A write recorded by a transaction: commit applies it and releases its locks, rollback only releases them.
 */
public abstract class TransactionalOperation {

    protected Codec codec;
    protected String name;

    public TransactionalOperation(String name, Codec codec) {
        this.name = name;
        this.codec = codec;
    }

    public String getName() {
        return name;
    }

    public Codec getCodec() {
        return codec;
    }

    public abstract void commit(CommandAsyncExecutor commandExecutor);

    public abstract void rollback(CommandAsyncExecutor commandExecutor);

}
