/*
 * Declares only the constructor and the abstract opAsync hook; every RBitSet operation comes from
 * subclasses, each using its own commands.
 */
package org.redisson;

import org.redisson.api.RBitSet;
import org.redisson.api.RFuture;
import org.redisson.command.CommandAsyncExecutor;

/**
 * Base of the bit sets: the subclasses implement every operation over their own commands.
 */
public abstract class RedissonBitSet extends RedissonObject implements RBitSet {

    public RedissonBitSet(CommandAsyncExecutor commandExecutor, String name) {
        super(commandExecutor, name);
    }

    /** the bit operation op over this key and the named ones, stored in this key */
    protected abstract RFuture<Void> opAsync(String op, String... bitSetNames);

}
