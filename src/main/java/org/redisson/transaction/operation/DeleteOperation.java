/*
 * Deletes one key on commit, then frees the lock named lockName through the inherited commit. The
 * codec is null because no value is encoded.
 */
package org.redisson.transaction.operation;

import org.redisson.command.CommandAsyncExecutor;

public class DeleteOperation extends LockedOperation {

    public DeleteOperation(String name, String lockName, String lockPrefix) {
        super(lockPrefix, name, null, lockName);
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        eval(commandExecutor, "redis.call('del', KEYS[1])");
    }

}
