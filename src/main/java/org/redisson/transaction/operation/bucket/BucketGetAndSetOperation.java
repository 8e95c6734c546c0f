/*
 * On commit overwrites the bucket with the encoded value, then frees the lock named lockName. SET
 * without options also clears any expiry the key had.
 */
package org.redisson.transaction.operation.bucket;

import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.operation.LockedOperation;

public class BucketGetAndSetOperation extends LockedOperation {

    private final Object value;

    public BucketGetAndSetOperation(String name, String lockName, Codec codec, Object value, String lockPrefix) {
        super(lockPrefix, name, codec, lockName);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        eval(commandExecutor, "redis.call('set', KEYS[1], ARGV[1])", encode(value));
    }

}
