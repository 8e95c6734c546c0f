/*
 * A conditional bucket write applied on commit. The script re-checks the condition, so a change
 * made since recording leaves the bucket untouched. The lock on mapName is freed afterwards.
 */
package org.redisson.transaction.operation.bucket;

import org.redisson.client.codec.Codec;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.operation.LockedOperation;

/**
 * Sets the bucket to update (deletes it when update is null) if it holds expected (is absent when expected is null).
 */
public class BucketCompareAndSetOperation extends LockedOperation {

    private final Object expected;
    private final Object update;

    public BucketCompareAndSetOperation(String name, String mapName, Codec codec, Object expected, Object update, String lockPrefix) {
        super(lockPrefix, name, codec, mapName);
        this.expected = expected;
        this.update = update;
    }

    public Object getExpected() {
        return expected;
    }

    public Object getUpdate() {
        return update;
    }

    public String getMapName() {
        return getDestName();
    }

    @Override
    protected void apply(CommandAsyncExecutor commandExecutor) {
        // ARGV[1] and ARGV[2] flag whether expected and update are present, since null can't be
        // sent as a value; an absent value's slot gets an empty string. Example: expected null and
        // update X give flags 0 and 1, so X is set only if the key doesn't exist.
        eval(commandExecutor, "local v = redis.call('get', KEYS[1]); "
                + "if (ARGV[1] == '0' and v == false) or (ARGV[1] == '1' and v == ARGV[3]) then "
                + "if ARGV[2] == '1' then redis.call('set', KEYS[1], ARGV[4]) else redis.call('del', KEYS[1]) end end",
                expected == null ? 0 : 1, update == null ? 0 : 1,
                expected == null ? "" : encode(expected), update == null ? "" : encode(update));
    }

}
