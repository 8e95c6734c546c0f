/*
 * On commit sets the bucket to the encoded value and, for a positive time to live, makes it
 * expire. With ttl 0 or a null unit, the plain SET leaves the key without expiry. Example: 5
 * SECONDS sends 5000 to pexpire.
 */
package org.redisson.transaction.operation.bucket;

import java.util.concurrent.TimeUnit;

import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;

public class BucketSetOperation extends BucketValueOperation {

    public BucketSetOperation(String name, String lockName, Codec codec, Object value, long ttl, TimeUnit timeUnit, String lockPrefix) {
        super(lockPrefix, name, codec, value, ttl, timeUnit, lockName);
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        eval(commandExecutor, "redis.call('set', KEYS[1], ARGV[1]); if tonumber(ARGV[2]) > 0 then redis.call('pexpire', KEYS[1], ARGV[2]) end", encode(value), toMillis(ttl, timeUnit));
    }

}
