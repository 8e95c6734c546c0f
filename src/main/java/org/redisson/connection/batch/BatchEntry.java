/*
 * Node entry used for pipelining: commands queue in commandsBatch, and the one-permit semaphore
 * lets at most one send worker drain them at a time, over a pool of two connections of the entry's
 * own. BatchConnection sets the flusher, and it must be set before the semaphore is released,
 * since release may run it.
 */
package org.redisson.connection.batch;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import org.redisson.connection.NodeEntry;

/**
 * The pipelining side of a node: commands wait in a queue, and one send worker at a time drains it
 * into a pipeline on one of the entry's own connections.
 */
public class BatchEntry extends NodeEntry {

    /**
     * Slot count for this entry's own pool, separate from the node's regular pool size.
     */
    private static final int CONNECTIONS = 2;

    private final Queue<CommandEntry> commandsBatch = new ConcurrentLinkedQueue<>();
    private final Channel channel = new EmbeddedChannel();
    /**
     * Volatile so that a thread releasing the semaphore runs the latest flusher set.
     */
    private volatile Runnable flusher;

    // a command queued while the worker was giving up its permit would wait for the next one: drain again
    private final Semaphore sendWorkers = new Semaphore(1) {
        @Override
        public void release() {
            super.release();
            if (!commandsBatch.isEmpty()) {
                flusher.run();
            }
        }
    };

    public BatchEntry(NodeEntry entry) {
        // Shares the node's client, config and type, but starts with fresh queues and CONNECTIONS
        // free slots.
        super(entry.getClient(), entry.getConfig(), entry.getNodeType(), CONNECTIONS);
    }

    public int getConnectionsAmount() {
        return CONNECTIONS;
    }

    public Semaphore getSendWorkers() {
        return sendWorkers;
    }

    public Queue<CommandEntry> getCommandsBatch() {
        return commandsBatch;
    }

    @Override
    public BatchEntry toBatchEntry() {
        return this;
    }

    Channel getChannel() {
        return channel;
    }

    void setFlusher(Runnable flusher) {
        this.flusher = flusher;
    }

}
