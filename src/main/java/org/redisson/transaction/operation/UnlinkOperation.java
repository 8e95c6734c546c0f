/*
 * On commit removes the key with UNLINK, which frees memory in the background. It has no lock to
 * release.
 */
package org.redisson.transaction.operation;

import org.redisson.command.CommandAsyncExecutor;

public class UnlinkOperation extends LockedOperation {

    public UnlinkOperation(String name, String lockPrefix) {
        super(lockPrefix, name, null, null);
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        eval(commandExecutor, "redis.call('unlink', KEYS[1])");
    }

}
