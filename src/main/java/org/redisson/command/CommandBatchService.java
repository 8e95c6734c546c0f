/*
 * Queues commands per entry instead of sending them: async records each command and its promise.
 * executeAsync then pipelines each entry's queue, starts the nested batches and completes when
 * every recorded promise has completed. The methods that change the queues are synchronized, so
 * concurrent callers can add commands safely.
 */
package org.redisson.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.api.RFuture;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.CommandsData;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * Collects commands and, on execute, sends those of each entry in order as one pipeline on one connection.
 * The result lists the replies (and the results of added operations) in the order they were added.
 */
public class CommandBatchService extends CommandAsyncService {

    /**
     * Keyed by entry in order of first use; each list keeps commands in the order they were added,
     * which is the order they are pipelined.
     */
    private final Map<MasterSlaveEntry, List<CommandData<?, ?>>> commands = new LinkedHashMap<>();
    /**
     * Every promise whose result goes into the reply list, in the order it was added.
     */
    private final List<RFuture<?>> results = new ArrayList<>();
    /**
     * Batches that executeAsync starts after sending this batch's own commands.
     */
    private final List<CommandBatchService> nested = new ArrayList<>();

    public CommandBatchService(ConnectionManager connectionManager) {
        super(connectionManager);
    }

    @Override
    protected synchronized <T, R> RFuture<R> async(MasterSlaveEntry entry, Codec codec, RedisCommand<T> command, Object... params) {
        RPromise<R> promise = new RedissonPromise<>();
        // Only queued here; nothing is written until executeAsync.
        commands.computeIfAbsent(entry, e -> new ArrayList<>()).add(new CommandData<T, R>(promise, codec, command, params));
        results.add(promise);
        return promise;
    }

    /** the promise of an operation that runs in the given batches when this batch is executed */
    public synchronized <V> void add(RPromise<V> promise, List<CommandBatchService> batches) {
        results.add(promise);
        nested.addAll(batches);
    }

    public synchronized RFuture<List<?>> executeAsync() {
        RPromise<List<?>> promise = new RedissonPromise<>();
        // A snapshot, so promises added later do not change the count or the reply list.
        List<RFuture<?>> futures = new ArrayList<>(results);
        AtomicInteger left = new AtomicInteger(futures.size());
        for (RFuture<?> future : futures) {
            future.onComplete((r, e) -> {
                // Only the last promise to complete builds the result. Promises are checked in the
                // order they were added, and the first failure fails the whole batch even when the
                // others succeeded.
                if (left.decrementAndGet() > 0) {
                    return;
                }
                List<Object> replies = new ArrayList<>(futures.size());
                for (RFuture<?> f : futures) {
                    if (!f.isSuccess()) {
                        promise.tryFailure(f.cause());
                        return;
                    }
                    replies.add(f.getNow());
                }
                promise.trySuccess(replies);
            });
        }
        // With no recorded promises, no listener would ever fire, so the batch completes at once
        // with an empty list.
        if (futures.isEmpty()) {
            promise.trySuccess(new ArrayList<>());
        }
        // Commands are sent only after every listener is attached, so no completion can be missed.
        commands.forEach(this::send);
        for (CommandBatchService batch : nested) {
            // Nested results are not awaited here; they reach this batch through the promises
            // passed to add.
            batch.executeAsync();
        }
        return promise;
    }

    public RFuture<Void> executeAsyncVoid() {
        RPromise<Void> promise = new RedissonPromise<>();
        executeAsync().onComplete((r, e) -> {
            if (e != null) {
                promise.tryFailure(e);
            } else {
                promise.trySuccess(null);
            }
        });
        return promise;
    }

    // a connection of its own (command null), whatever the performance mode
    private void send(MasterSlaveEntry entry, List<CommandData<?, ?>> list) {
        entry.connectionWriteOp(null).onComplete((connection, e) -> {
            if (e != null) {
                // A connection failure fails every command queued for that entry, and through them
                // the batch.
                list.forEach(c -> c.getPromise().tryFailure(e));
                return;
            }
            RPromise<Void> done = new RedissonPromise<>();
            // The connection returns to the pool when the pipeline's own promise completes, not
            // when each command's promise does.
            done.onComplete((r, ex) -> entry.releaseWrite(connection));
            connection.send(new CommandsData(done, list, false));
        });
    }

}
