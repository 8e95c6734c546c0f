/*
 * Collects commands from the objects it hands out into one private CommandBatchService, which
 * sends nothing until executeAsync. The topic and the scored-sorted-set view only queue their
 * commands, and executeAsync wraps the executor's result list in a BatchResult. A batch is built
 * per RedissonClient.createBatch call and is not shared.
 */
package org.redisson;

import java.util.Collection;
import java.util.List;

import org.redisson.api.BatchResult;
import org.redisson.api.RBatch;
import org.redisson.api.RFuture;
import org.redisson.api.RScoredSortedSetAsync;
import org.redisson.api.RTopic;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.command.CommandBatchService;
import org.redisson.connection.ConnectionManager;

/**
 * A batch over a CommandBatchService: its objects queue their commands there.
 */
public class RedissonBatch implements RBatch {

    private final CommandBatchService executor;

    public RedissonBatch(ConnectionManager connectionManager) {
        this.executor = new CommandBatchService(connectionManager);
    }

    @Override
    public RTopic getTopic(String name, Codec codec) {
        // The topic queues its commands in this batch rather than sending them immediately.
        return new RedissonTopic(codec, executor, name);
    }

    @Override
    public RScoredSortedSetAsync getScoredSortedSet(String name, Codec codec) {
        return new RScoredSortedSetAsync() {
            @Override
            public <V> RFuture<Collection<V>> valueRangeAsync(double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive) {
                // Queues a ZRANGEBYSCORE on the named key, with bounds formatted by score.
                return executor.readAsync(name, codec, RedisCommands.ZRANGEBYSCORE, name,
                        score(startScore, startScoreInclusive), score(endScore, endScoreInclusive));
            }
        };
    }

    @Override
    public RFuture<BatchResult<?>> executeAsync() {
        // Wraps the executor's list of results in a BatchResult.
        return RedissonObject.map(executor.executeAsync(), r -> new BatchResult<Object>((List<Object>) r));
    }

    private static String score(double score, boolean inclusive) {
        // Infinite bounds become the +inf and -inf tokens and ignore inclusiveness.
        if (Double.isInfinite(score)) {
            return score > 0 ? "+inf" : "-inf";
        }
        // An exclusive bound gets a "(" prefix, e.g. 2.5 exclusive gives "(2.5" and inclusive
        // gives "2.5".
        return (inclusive ? "" : "(") + score;
    }

}
