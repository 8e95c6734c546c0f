/*
 * Keeps one node's connections and a counting gate over them. acquireConnection takes one of
 * poolSize slots or queues the caller, and releaseConnection() hands the slot straight to the
 * oldest waiter or puts it back in the count. The connection objects move separately, through
 * connect, pollConnection and releaseConnection(connection). The entry also records its freeze
 * reason, when failures began, and one lazily created BatchEntry.
 */
package org.redisson.connection;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.redisson.FreezeReason;
import org.redisson.api.NodeType;
import org.redisson.api.RFuture;
import org.redisson.client.RedisClient;
import org.redisson.client.RedisConnection;
import org.redisson.client.RedisPubSubConnection;
import org.redisson.config.MasterSlaveServersConfig;
import org.redisson.connection.batch.BatchEntry;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * A node's connections: the idle ones, all open ones, and the slots (at most poolSize taken at once)
 * that callers wait for in turn.
 */
public class NodeEntry {

    private final RedisClient client;
    private final MasterSlaveServersConfig config;
    private final NodeType nodeType;

    private final Queue<RedisConnection> freeConnections = new ConcurrentLinkedQueue<>();
    private final Queue<RedisConnection> allConnections = new ConcurrentLinkedQueue<>();
    private final Queue<RedisPubSubConnection> allSubscribeConnections = new ConcurrentLinkedQueue<>();
    /**
     * ArrayDeque is not thread-safe; it and freeSlots are only touched inside synchronized
     * (waiters).
     */
    private final Queue<Runnable> waiters = new ArrayDeque<>();
    private int freeSlots;

    private volatile FreezeReason freezeReason;
    private volatile long firstFailTime;
    private BatchEntry batchEntry;

    public NodeEntry(RedisClient client, MasterSlaveServersConfig config, NodeType nodeType, int poolSize) {
        this.client = client;
        this.config = config;
        this.nodeType = nodeType;
        this.freeSlots = poolSize;
    }

    public RedisClient getClient() {
        return client;
    }

    public MasterSlaveServersConfig getConfig() {
        return config;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public boolean isMasterForRead() {
        return false;
    }

    public boolean isFreezed() {
        return freezeReason != null;
    }

    public FreezeReason getFreezeReason() {
        return freezeReason;
    }

    public void setFreezeReason(FreezeReason freezeReason) {
        this.freezeReason = freezeReason;
    }

    public boolean isFailed() {
        // Zero means no failure is recorded; with the default 180000 ms, a node that first fails
        // at time t reports failed from t + 180001 onward.
        return firstFailTime != 0 && System.currentTimeMillis() - firstFailTime > config.getFailedSlaveCheckInterval();
    }

    public void trySetupFistFail() {
        // Only the first failure of a run is stored, so later failures do not push the deadline
        // back; resetFirstFail starts a new run.
        if (firstFailTime == 0) {
            firstFailTime = System.currentTimeMillis();
        }
    }

    public void resetFirstFail() {
        firstFailTime = 0;
    }

    /**
     * One BatchEntry per node, shared by all callers; synchronized so that two threads cannot each
     * create one.
     */
    public synchronized BatchEntry toBatchEntry() {
        if (batchEntry == null) {
            batchEntry = new BatchEntry(this);
        }
        return batchEntry;
    }

    public Collection<RedisConnection> getAllConnections() {
        return allConnections;
    }

    public Collection<RedisPubSubConnection> getAllSubscribeConnections() {
        return allSubscribeConnections;
    }

    public void acquireConnection(Runnable runnable) {
        synchronized (waiters) {
            // With poolSize 2, two calls run at once (slots go 2 to 1 to 0), and a third is queued
            // until a release passes the slot to it.
            if (freeSlots == 0) {
                waiters.add(runnable);
                return;
            }
            freeSlots--;
        }
        // Runs outside the lock, so the runnable may call back into acquire or release without
        // holding up other threads.
        runnable.run();
    }

    public void removeConnection(Runnable runnable) {
        synchronized (waiters) {
            // Drops a waiter that has not run yet; one that has already run is not found, and the
            // slot it took still needs releaseConnection().
            waiters.remove(runnable);
        }
    }

    public void releaseConnection() {
        Runnable next;
        synchronized (waiters) {
            next = waiters.poll();
            if (next == null) {
                // With no one waiting, the slot goes back to the count; otherwise the count stays
                // the same and the slot passes directly to the next waiter.
                freeSlots++;
                return;
            }
        }
        next.run();
    }

    public void releaseConnection(RedisConnection connection) {
        // Returns only the connection object; the slot is given back separately by
        // releaseConnection().
        if (connection.isClosed()) {
            allConnections.remove(connection);
        } else {
            freeConnections.add(connection);
        }
    }

    // a connection closed by the server while it was idle or in use is dropped here, so the pool opens a new one
    public RedisConnection pollConnection() {
        RedisConnection connection;
        // Polls until it finds an active connection or the queue is empty, removing each inactive
        // one from allConnections; returns null when none is free.
        while ((connection = freeConnections.poll()) != null && !connection.isActive()) {
            allConnections.remove(connection);
        }
        return connection;
    }

    public RFuture<RedisConnection> connect() {
        RPromise<RedisConnection> promise = new RedissonPromise<>();
        client.connectAsync().onComplete((conn, e) -> {
            if (e != null) {
                promise.tryFailure(e);
                return;
            }
            // Added to allConnections but not to freeConnections: the caller holds it until
            // releaseConnection(connection).
            allConnections.add(conn);
            promise.trySuccess(conn);
        });
        return promise;
    }

}
