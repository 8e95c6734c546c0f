/*
 * Each name is registered once, and its task then runs on the client's event loop group every
 * DELAY seconds, starting five seconds after each previous run ends.
 */
package org.redisson.eviction;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.command.CommandAsyncExecutor;

/**
 * Removes, every few seconds, the members of a sorted set whose score (a time in ms) is older than now minus the shift.
 */
public class EvictionScheduler {

    private static final RedisStrictCommand<Long> ZREMRANGEBYSCORE = new RedisStrictCommand<>("ZREMRANGEBYSCORE");
    private static final long DELAY = 5;

    private final Set<String> names = ConcurrentHashMap.newKeySet();
    private final CommandAsyncExecutor executor;

    public EvictionScheduler(CommandAsyncExecutor executor) {
        this.executor = executor;
    }

    public void schedule(String name, long shiftInMilliseconds) {
        // The cutoff is computed at each run, not when scheduled: with a shift of 60000 and a run
        // at 1000000 ms, scores up to and including 940000 are removed.
        schedule(name, () -> executor.writeAsync(name, StringCodec.INSTANCE, ZREMRANGEBYSCORE, name, "-inf",
                System.currentTimeMillis() - shiftInMilliseconds));
    }

    /** runs the eviction task of a map cache every few seconds, once per name */
    public void schedule(String name, Runnable task) {
        // A later call with the same name is ignored, even with a different shift or task.
        if (names.add(name)) {
            executor.getConnectionManager().getGroup().scheduleWithFixedDelay(task, DELAY, DELAY, TimeUnit.SECONDS);
        }
    }

}
