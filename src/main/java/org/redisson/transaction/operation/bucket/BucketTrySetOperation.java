/*
 * On commit writes the value only if the key doesn't exist, and sets the expiry only when that
 * write happened. An existing key therefore keeps both its value and its expiry, and the lock is
 * freed either way.
 */
package org.redisson.transaction.operation.bucket;

import java.util.concurrent.TimeUnit;

import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;

public class BucketTrySetOperation extends BucketValueOperation {

    public BucketTrySetOperation(String name, String lockName, Codec codec, Object value, long ttl, TimeUnit timeUnit, String lockPrefix) {
        super(lockPrefix, name, codec, value, ttl, timeUnit, lockName);
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        eval(commandExecutor, "if redis.call('setnx', KEYS[1], ARGV[1]) == 1 and tonumber(ARGV[2]) > 0 then redis.call('pexpire', KEYS[1], ARGV[2]) end", encode(value), toMillis(ttl, timeUnit));
    }

}
