/*
 * Every public send method resolves a target entry and funnels into async. async borrows a write
 * connection, sends the command and returns the connection to the pool when the command's promise
 * completes. CommandBatchService overrides async to queue commands instead.
 */
package org.redisson.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.redisson.api.RFuture;
import org.redisson.client.RedisClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * Sends each command to the entry owning its key's slot, on a connection taken from the entry's pool.
 */
public class CommandAsyncService implements CommandAsyncExecutor {

    protected final ConnectionManager connectionManager;

    public CommandAsyncService(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public <V> V get(RFuture<V> future) {
        // Blocks the calling thread until the future completes.
        return future.join();
    }

    private MasterSlaveEntry entry(String key) {
        // Maps the key to a slot with calcSlot, then the slot to the entry currently assigned to
        // it. After a topology scan reassigns slots, later commands follow the new mapping.
        return connectionManager.getEntry(connectionManager.calcSlot(key));
    }

    @Override
    public <T, R> RFuture<R> readAsync(String key, Codec codec, RedisCommand<T> command, Object... params) {
        // Reads take the same path as writes, through a write connection of the owning entry.
        return async(entry(key), codec, command, params);
    }

    @Override
    public <T, R> RFuture<R> writeAsync(String key, Codec codec, RedisCommand<T> command, Object... params) {
        return async(entry(key), codec, command, params);
    }

    @Override
    public <T, R> RFuture<R> evalReadAsync(String key, Codec codec, RedisCommand<T> command, String script, List<Object> keys, Object... params) {
        return async(entry(key), codec, command, evalParams(script, keys, params));
    }

    @Override
    public <T, R> RFuture<R> evalWriteAsync(String key, Codec codec, RedisCommand<T> command, String script, List<Object> keys, Object... params) {
        return async(entry(key), codec, command, evalParams(script, keys, params));
    }

    @Override
    public <T, R> RFuture<R> readAsync(MasterSlaveEntry entry, Codec codec, RedisCommand<T> command, Object... params) {
        return async(entry, codec, command, params);
    }

    @Override
    public <T, R> RFuture<R> writeAsync(MasterSlaveEntry entry, Codec codec, RedisCommand<T> command, Object... params) {
        return async(entry, codec, command, params);
    }

    @Override
    public <T, R> RFuture<R> evalReadAsync(MasterSlaveEntry entry, Codec codec, RedisCommand<T> command, String script, List<Object> keys, Object... params) {
        return async(entry, codec, command, evalParams(script, keys, params));
    }

    @Override
    public <T, R> RFuture<R> evalWriteAsync(MasterSlaveEntry entry, Codec codec, RedisCommand<T> command, String script, List<Object> keys, Object... params) {
        return async(entry, codec, command, evalParams(script, keys, params));
    }

    @Override
    public <T, R> RFuture<R> readAsync(RedisClient client, String name, Codec codec, RedisCommand<T> command, Object... params) {
        // Compares by identity, so only an entry holding this exact client object matches;
        // otherwise the name is routed as a key.
        for (MasterSlaveEntry entry : connectionManager.getEntrySet()) {
            if (entry.getClient() == client) {
                return async(entry, codec, command, params);
            }
        }
        return readAsync(name, codec, command, params);
    }

    private Object[] evalParams(String script, List<Object> keys, Object... params) {
        // Builds arguments in the order script, key count, keys, then extra parameters. Script s
        // with keys [a, b] and parameters [1] gives [s, 2, a, b, 1].
        List<Object> args = new ArrayList<>(2 + keys.size() + params.length);
        args.add(script);
        args.add(keys.size());
        args.addAll(keys);
        args.addAll(Arrays.asList(params));
        return args.toArray();
    }

    /**
     * Every send method in this class ends here, so an override of async changes how all of them
     * deliver commands.
     */
    protected <T, R> RFuture<R> async(MasterSlaveEntry entry, Codec codec, RedisCommand<T> command, Object... params) {
        RPromise<R> promise = new RedissonPromise<>();
        // When no connection can be had, the promise fails with that cause and nothing is sent.
        entry.connectionWriteOp(command).onComplete((connection, e) -> {
            if (e != null) {
                promise.tryFailure(e);
                return;
            }
            // The listener is added before sending, so the connection returns to the pool once the
            // reply or a failure completes the promise.
            promise.onComplete((r, ex) -> entry.releaseWrite(connection));
            connection.send(new CommandData<T, R>(promise, codec, command, params));
        });
        return promise;
    }

}
