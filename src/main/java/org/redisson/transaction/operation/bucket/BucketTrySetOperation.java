package org.redisson.transaction.operation.bucket;

import java.util.concurrent.TimeUnit;

import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.operation.LockedOperation;

public class BucketTrySetOperation extends LockedOperation {

    private final Object value;
    private final long ttl;
    private final TimeUnit timeUnit;

    public BucketTrySetOperation(String lockPrefix, String name, Codec codec, Object value, long ttl, TimeUnit timeUnit, String lockName) {
        super(lockPrefix, name, codec, lockName);
        this.value = value;
        this.ttl = ttl;
        this.timeUnit = timeUnit;
    }

    public Object getValue() {
        return value;
    }

    public long getTtl() {
        return ttl;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        eval(commandExecutor, "if redis.call('setnx', KEYS[1], ARGV[1]) == 1 and tonumber(ARGV[2]) > 0 then redis.call('pexpire', KEYS[1], ARGV[2]) end", encode(value), toMillis(ttl, timeUnit));
    }

}
