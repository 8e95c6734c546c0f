/*
 * On commit deletes the bucket key and then releases the lock named lockName. Nothing is returned,
 * so the earlier value is not read here.
 */
package org.redisson.transaction.operation.bucket;

import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.operation.LockedOperation;

public class BucketGetAndDeleteOperation extends LockedOperation {

    public BucketGetAndDeleteOperation(String name, String lockName, Codec codec, String lockPrefix) {
        super(lockPrefix, name, codec, lockName);
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        eval(commandExecutor, "redis.call('del', KEYS[1])");
    }

}
