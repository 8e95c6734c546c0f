/*
 * On commit sends TOUCH for the key, updating its last access time. It has no lock name, so commit
 * and rollback free no lock.
 */
package org.redisson.transaction.operation;

import org.redisson.command.CommandAsyncExecutor;

public class TouchOperation extends LockedOperation {

    public TouchOperation(String name, String lockPrefix) {
        super(lockPrefix, name, null, null);
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        eval(commandExecutor, "redis.call('touch', KEYS[1])");
    }

}
