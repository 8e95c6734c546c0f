/*
 * Gives a BatchEntry the RedisConnection send call. send queues each command with its own write
 * promise and runs the flusher, which does the actual writing. The constructor registers the
 * flusher on the entry, so the entry's send-worker semaphore can run it again.
 */
package org.redisson.connection.batch;

import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelPromise;
import io.netty.util.concurrent.ImmediateEventExecutor;

import org.redisson.client.RedisConnection;
import org.redisson.client.protocol.CommandData;

/**
 * Queues each command on the batch entry and asks for a flush (the runnable given by the pool),
 * which sends the queued commands together as one pipeline on one of the entry's connections.
 */
public class BatchConnection extends RedisConnection {

    private final BatchEntry entry;
    private final Runnable flusher;

    public BatchConnection(BatchEntry entry, Runnable flusher) {
        super(entry.getClient(), entry.getChannel());
        this.entry = entry;
        this.flusher = flusher;
        entry.setFlusher(flusher);
    }

    @Override
    public <T, R> void send(CommandData<T, R> data) {
        // ImmediateEventExecutor runs the listener on whichever thread completes the write; a
        // failed write fails the command, while a successful one leaves the command's promise
        // untouched here.
        ChannelPromise writePromise = new DefaultChannelPromise(entry.getChannel(), ImmediateEventExecutor.INSTANCE);
        writePromise.addListener(f -> {
            if (!f.isSuccess()) {
                data.getPromise().tryFailure(f.cause());
            }
        });
        // Queued before the flush, so the flush run below already sees this command.
        entry.getCommandsBatch().add(new CommandEntry(data, writePromise));
        flusher.run();
    }

}
