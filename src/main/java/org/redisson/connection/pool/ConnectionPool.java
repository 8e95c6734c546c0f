/*
 * Hands out Redis connections for a set of node entries. In NORMAL performance mode, or for
 * commands that need a dedicated connection, it reserves a slot on a node and either reuses an
 * idle connection or opens a new one. For other commands it returns a BatchConnection at once, and
 * that connection's disconnect hook drains the queued commands onto a pooled connection. acquire
 * filters the shared entries list and lets the load balancer pick a node, and minimum idle
 * connections are pre-opened by chained fillConnection calls. A failed slave is frozen with reason
 * SYSTEM and probed on a timer with PING until it can be unfrozen.
 */
package org.redisson.connection.pool;

import io.netty.channel.ChannelPromise;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.redisson.FreezeReason;
import org.redisson.api.NodeType;
import org.redisson.api.RFuture;
import org.redisson.client.RedisConnection;
import org.redisson.client.RedisConnectionException;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.CommandsData;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.KeyOperations;
import org.redisson.config.MasterSlaveServersConfig;
import org.redisson.config.PerformanceMode;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.NodeEntry;
import org.redisson.connection.NodeFreezer;
import org.redisson.connection.batch.BatchConnection;
import org.redisson.connection.batch.BatchEntry;
import org.redisson.connection.batch.CommandEntry;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectionPool<T extends RedisConnection> {
    
    /**
     * Both the task queued for a free slot and the completion listener of the acquire promise, so
     * one object can be queued and later withdrawn with removeConnection.
     */
    public abstract static class AcquireCallback<T> implements Runnable, BiConsumer<T, Throwable> {
        
    }

    final Logger logger = LoggerFactory.getLogger(getClass());

    final ConnectionManager connectionManager;
    final NodeFreezer nodeFreezer;
    final MasterSlaveServersConfig config;

    /**
     * Copy-on-write, so acquire can take a snapshot while addConnection and subclasses add or
     * remove entries.
     */
    protected final List<NodeEntry> entries = new CopyOnWriteArrayList<>();

    public ConnectionPool(MasterSlaveServersConfig config, ConnectionManager connectionManager, NodeFreezer nodeFreezer) {
        this.config = config;
        this.nodeFreezer = nodeFreezer;
        this.connectionManager = connectionManager;
    }

    public RFuture<T> acquire(RedisCommand<?> command) {
        // Copied into a LinkedList because the filtering below removes items through the iterator,
        // which a CopyOnWriteArrayList iterator does not support.
        List<NodeEntry> masters = new LinkedList<>(entries);

        Iterator<NodeEntry> iter = masters.iterator();
        while (iter.hasNext()) {
            NodeEntry entry = iter.next();
            // A frozen entry stays a candidate only if it serves reads as master. checkSlaveAlive
            // drops failed slaves and also freezes them as a side effect.
            if (entry.isFreezed()
                    && !entry.isMasterForRead()) {
                iter.remove();
            } else if (!checkSlaveAlive(entry)) {
                iter.remove();
            }
        }

        if (!masters.isEmpty()) {
            NodeEntry entry = config.getLoadBalancer().getEntry(masters);
            return acquireFrom(command, entry);
        }

        // With no candidate left, the error lists addresses as failed or frozen; an entry that is
        // both appears only under failed because of the if/else order.
        List<Object> failed = new LinkedList<>();
        List<Object> freezed = new LinkedList<>();
        for (NodeEntry entry : entries) {
            if (entry.isFailed()) {
                failed.add(entry.getClient().getAddr());
            } else if (entry.isFreezed()) {
                freezed.add(entry.getClient().getAddr());
            }
        }

        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(getClass().getSimpleName()).append(decode(""));

        if (!freezed.isEmpty()) {
            errorMsg.append(KeyOperations.decode((Object) "") + freezed);
        }
        if (!failed.isEmpty()) {
            errorMsg.append(decode("") + failed);
        }
        RedisConnectionException exc = new RedisConnectionException(errorMsg.toString());
        // The error comes back as a failed future rather than being thrown, so callers handle it
        // like an asynchronous connect error.
        return RedissonPromise.newFailedFuture(exc);
    }

    public RFuture<T> acquireFromEntry(RedisCommand<?> command, NodeEntry entry) {
        return acquireFrom(command, entry);
    }

    protected T createConnection(BatchEntry entry, Runnable disconnectListener) {
        return (T) new BatchConnection(entry, disconnectListener);
    }

    protected final RFuture<T> acquireFrom(RedisCommand<?> command, NodeEntry entry) {
        RPromise<T> promise = new RedissonPromise<T>();
        // A null command also takes this dedicated path. Every other command outside NORMAL mode
        // skips slot reservation and gets a batching connection.
        if (connectionManager.getCfg().getPerformanceMode() == PerformanceMode.NORMAL
                // some commands require a dedicated connection
                || (command == null || RedisCommands.FLUSHDB.getName().equals(command.getName())
                || RedisCommands.FLUSHALL.getName().equals(command.getName())
                || RedisCommands.BLOCKING_COMMAND_NAMES.contains(command.getName())
                || RedisCommands.BLOCKING_COMMANDS.contains(command)
                || RedisCommands.PUBSUB_COMMANDS.contains(command.getName())
                || RedisCommands.SCAN_COMMANDS.contains(command.getName()))) {

            // run records that a slot was granted. If the promise completes first, for example
            // through cancellation, accept withdraws the still-queued request. Once run is set,
            // the slot belongs to the normal return path.
            AcquireCallback callback = new AcquireCallback<T>() {
                boolean run;
                
                @Override
                public void run() {
                    run = true;
                    acquireOrCreate(entry, promise);
                }

                @Override
                public void accept(T conn, Throwable cause) {
                    if (run) {
                        return;
                    }
                    entry.removeConnection(this);
                }
            };
            // The listener is registered before queueing, so a promise completed before a slot is
            // free removes the pending request.
            promise.onComplete(callback);

            acquireConnection(entry, callback);
            return promise;
        }

        // Commands written to the returned connection queue up on the BatchEntry, and the Runnable
        // given as disconnectListener is what flushes them.
        BatchEntry batchEntry = entry.toBatchEntry();
        T connection = createConnection(batchEntry, new Runnable() {
            @Override
            public void run() {
                // sendWorkers limits how many flushes run at once. Without a free permit this
                // trigger does nothing, and queued commands wait for a flush that holds one.
                if (!batchEntry.getSendWorkers().tryAcquire()) {
                    return;
                }
                acquireConnection(batchEntry, new Runnable() {
                    @Override
                    public void run() {
                        RedissonPromise<T> batchPromise = new RedissonPromise<>();
                        acquireOrCreate(batchEntry, batchPromise);
                        batchPromise.onComplete((res, ex) -> {
                            // If no connection could be obtained, the permit is returned and each
                            // queued command's write promise fails with the same cause.
                            if (ex != null) {
                                batchEntry.getSendWorkers().release();
                                CommandEntry ce;
                                while ((ce = batchEntry.getCommandsBatch().poll()) != null) {
                                    ce.getWritePromise().tryFailure(ex);
                                }
                                return;
                            }
                            
                            List<CommandData<?, ?>> list = new ArrayList<>(64);
                            List<ChannelPromise> writePromises = new ArrayList<>();
                            CommandEntry ce;
                            while ((ce = batchEntry.getCommandsBatch().poll()) != null) {
                                // A command is dropped when its result is already done or its
                                // write promise can no longer be made uncancellable, which happens
                                // when it has been cancelled.
                                if (ce.getCommand().getPromise().isDone()) {
                                    continue;
                                }
                                if (!ce.getWritePromise().setUncancellable()) {
                                    continue;
                                }
                                list.add(ce.getCommand());
                                writePromises.add(ce.getWritePromise());
                            }
                            // The permit is released once the queue is drained and before the
                            // write, so another flush can start collecting while this batch is
                            // sent.
                            batchEntry.getSendWorkers().release();
                            // With nothing left to send, the real connection goes straight back to
                            // the pool.
                            if (list.isEmpty()) {
                                returnConnection(batchEntry, res);
                                return;
                            }
                            RedissonPromise<Void> attemptPromise = new RedissonPromise<>();
                            // All collected commands go out in one CommandsData write.
                            // attemptPromise travels with it and decides when the connection is
                            // returned.
                            res.send(new CommandsData(attemptPromise, list, false))
                            .addListener(new FutureListener<Void>() {
                                @Override
                                public void operationComplete(Future<Void> future) throws Exception {
                                    // The single write result is copied to each command's write
                                    // promise.
                                    for (ChannelPromise writePromise : writePromises) {
                                        if (future.isSuccess()) {
                                            writePromise.trySuccess(null);
                                        } else {
                                            writePromise.tryFailure(future.cause());
                                        }
                                    }
                                    
                                    if (future.isSuccess()) {
                                        // After a good write the connection is held until
                                        // attemptPromise completes. A failure of the first command
                                        // also completes attemptPromise, so the connection is
                                        // returned.
                                        list.iterator().next().getPromise().onComplete((res, ex) -> {
                                            if (ex != null && !attemptPromise.isDone()) {
                                                attemptPromise.tryFailure(ex);
                                            }
                                        });
                                        attemptPromise.onComplete((r, t) -> {
                                            returnConnection(batchEntry, res);
                                        });
                                    } else {
                                        // A failed write expects no reply, so the connection is
                                        // returned at once.
                                        returnConnection(batchEntry, res);
                                    }
                                }
                            });
                        });
                    }
                });
            }
        });
        // No slot is reserved for the batch wrapper, which is why returnConnection ignores
        // BatchConnection instances.
        promise.trySuccess(connection);
        return promise;
    }

    /**
     * Runs once a slot is granted. A promise that is already done gives the slot back; otherwise
     * an idle connection is reused or a new one is opened.
     */
    private void acquireOrCreate(NodeEntry entry, RPromise<T> promise) {
        if (promise.isDone()) {
            releaseSlot(entry);
            return;
        }

        T conn = pollConnection(entry);
        if (conn != null) {
            // An inactive idle connection on a slave starts the slave's first-fail tracking, yet
            // it is still handed to completeAcquire.
            if (!conn.isActive() && entry.getNodeType() == NodeType.SLAVE) {
                entry.trySetupFistFail();
            }
            completeAcquire(entry, promise, conn);
        } else {
            connect(entry, promise);
        }
    }

    private void completeAcquire(NodeEntry entry, RPromise<T> promise, T conn) {
        if (conn.isActive()) {
            if (entry.getNodeType() == NodeType.SLAVE) {
                // monitor slave in a case of failed slave revived
                entry.resetFirstFail();
            }
        }

        // If the caller's promise was completed meanwhile, trySuccess returns false, and both the
        // connection and its slot go back to the entry.
        if (!promise.trySuccess(conn)) {
            releaseConnection(entry, conn);
            releaseSlot(entry);
        }
    }

    /**
     * There are three outcomes: a connect error goes to onAcquireFailure, an inactive connection
     * to failAcquire, and otherwise completeAcquire.
     */
    private void connect(NodeEntry entry, RPromise<T> promise) {
        connectNode(entry)
                .onComplete((conn, e) -> {
                    if (e != null) {
                        onAcquireFailure(entry, promise, e);
                        return;
                    }

                    if (!conn.isActive()) {
                        failAcquire(entry, promise, conn);
                        return;
                    }

                    completeAcquire(entry, promise, conn);
                });
    }

    protected abstract int getMinimumConnections(NodeEntry entry);

    /**
     * initializedConnections counts connections still to be made, and requests counts attempts
     * started, capped at minimumIdleSize. For example, with 120 it starts 50 attempts, and each
     * success starts one more until 120 are requested. The promise succeeds when the counter
     * reaches 0.
     */
    protected void initializeConnections(NodeEntry entry, RPromise<Void> initPromise, boolean checkFreezed, int minimumIdleSize) {
        AtomicInteger initializedConnections = new AtomicInteger(minimumIdleSize);
        int startAmount = Math.min(50, minimumIdleSize);
        AtomicInteger requests = new AtomicInteger(startAmount);

        for (int i = 0; i < startAmount; i++) {
            fillConnection(checkFreezed, requests, entry, initPromise, minimumIdleSize, initializedConnections);
        }
    }

    protected void ensureMinimumConnections(NodeEntry entry, RPromise<Void> initPromise, boolean checkFreezed) {
        int minimumIdleSize = getMinimumConnections(entry);
        // A minimum of zero, or a frozen entry when checkFreezed is set, completes the promise
        // without opening anything.
        if (minimumIdleSize == 0 
                || checkFreezed && entry.isFreezed()) {
            initPromise.trySuccess(null);
            return;
        }

        initializeConnections(entry, initPromise, checkFreezed, minimumIdleSize);
    }

    /**
     * Ignores freeze state (checkFreezed false) and, unlike addConnection, does not add the entry
     * to entries.
     */
    public RPromise<Void> initConnections(NodeEntry entry) {
        RPromise<Void> initPromises = new RedissonPromise<Void>();
        ensureMinimumConnections(entry, initPromises, false);
        return initPromises;
    }

    /**
     * A BatchConnection holds no slot and is not pooled. A freeze for a reason other than SYSTEM
     * closes the connection and forgets it. Under a SYSTEM freeze it stays idle, since the
     * reconnect task may unfreeze the node. Both cases free the slot.
     */
    public void returnConnection(NodeEntry entry, T connection) {
        if (connection instanceof BatchConnection) {
            return;
        }
        if (entry.isFreezed() && entry.getFreezeReason() != FreezeReason.SYSTEM) {
            connection.closeAsync();
            entry.getAllConnections().remove(connection);
        } else {
            releaseConnection(entry, connection);
        }
        releaseSlot(entry);
    }

    /**
     * Puts the connection back in the entry's idle set. releaseSlot only frees the permit taken by
     * acquireConnection, so a connection can be closed while its slot is still freed.
     */
    protected void releaseConnection(NodeEntry entry, T connection) {
        entry.releaseConnection(connection);
    }

    protected void releaseSlot(NodeEntry entry) {
        entry.releaseConnection();
    }

    /**
     * The runnable runs when the entry has a free slot; it then owns that slot, which must later
     * be freed through releaseSlot or returnConnection.
     */
    protected void acquireConnection(NodeEntry entry, Runnable runnable) {
        entry.acquireConnection(runnable);
    }

    protected T pollConnection(NodeEntry entry) {
        return (T) entry.pollConnection();
    }

    /**
     * For a slave, a connect error records the first failure, and once the entry reports failed it
     * is frozen and probed. The slot is freed and the caller's promise fails.
     */
    private void onAcquireFailure(NodeEntry entry, RPromise<T> promise, Throwable e) {
        if (entry.getNodeType() == NodeType.SLAVE) {
            entry.trySetupFistFail();
            if (entry.isFailed()) {
                handleSlaveFailure(entry, e);
            }
        }

        releaseSlot(entry);
        promise.tryFailure(e);
    }


    /**
     * An inactive new connection is closed and forgotten on a failed slave and otherwise parked as
     * idle. In every case the slot is freed and the caller gets a RedisConnectionException.
     */
    private void failAcquire(NodeEntry entry, RPromise<T> promise, T conn) {
        if (entry.getNodeType() == NodeType.SLAVE) {
            entry.trySetupFistFail();
            if (entry.isFailed()) {
                conn.closeAsync();
                entry.getAllConnections().remove(conn);

                handleSlaveFailure(entry, null);
            } else {
                releaseConnection(entry, conn);
            }
        } else {
            releaseConnection(entry, conn);
        }

        releaseSlot(entry);
        promise.tryFailure(new RedisConnectionException(conn + KeyOperations.decode((Object) "")));
    }

    /**
     * Only slaves can fail this check; a failed slave is passed to handleSlaveFailure, so calling
     * this may freeze it.
     */
    protected boolean checkSlaveAlive(NodeEntry entry) {
        if (entry.getNodeType() == NodeType.SLAVE && entry.isFailed()) {
            handleSlaveFailure(entry, null);
            return false;
        }

        return true;
    }

    private void handleSlaveFailure(NodeEntry entry, Throwable e) {
        // Logging and the reconnect timer run only when freeze returns true.
        if (nodeFreezer.freeze(entry, FreezeReason.SYSTEM)) {
            logger.error(KeyOperations.decode((Object) "") + entry.getClient().getAddr() + decode("")
                    + config.getFailedSlaveCheckInterval() + KeyOperations.decode((Object) ""), e);
            scheduleReconnect(entry);
        }
    }

    protected RFuture<T> connectNode(NodeEntry entry) {
        return (RFuture<T>) (RFuture) entry.connect();
    }

    /**
     * Each call reserves a slot, opens a connection, parks it as idle and frees the slot. If the
     * promise is already done, a newly opened connection is closed instead of parked.
     */
    final void fillConnection(boolean checkFreezed, AtomicInteger requests,
                        NodeEntry entry, RPromise<Void> promise, int minimumIdleSize,
                        AtomicInteger initializedConnections) {
        if ((!checkFreezed || !entry.isFreezed())
                && checkSlaveAlive(entry)) {
            acquireConnection(entry, new Runnable() {
                @Override
                public void run() {
                    RPromise<T> connectionPromise = new RedissonPromise<T>();
                    connect(entry, connectionPromise);
                    connectionPromise.onComplete((conn, e) -> {
                        if (e == null) {
                            if (!promise.isDone()) {
                                releaseConnection(entry, conn);
                            } else {
                                conn.closeAsync();
                            }
                        }
                        releaseSlot(entry);
                        
                        // Only the first failure acts. It closes and clears all of the entry's
                        // normal and subscribe connections, then fails the promise.
                        if (e != null) {
                            if (promise.isDone()) {
                                return;
                            }
                            
                            for (RedisConnection connection : entry.getAllConnections()) {
                                if (!connection.isClosed()) {
                                    connection.closeAsync();
                                }
                            }
                            entry.getAllConnections().clear();
                            
                            for (RedisConnection connection : entry.getAllSubscribeConnections()) {
                                if (!connection.isClosed()) {
                                    connection.closeAsync();
                                }
                            }
                            entry.getAllSubscribeConnections().clear();
                            
                            // requested is the number of connections not yet made. For example,
                            // with a minimum of 10 and 7 made, the counter is 3 and so is
                            // requested. When it is 0 a shorter message with only the address is
                            // used.
                            int requested = minimumIdleSize - initializedConnections.get();
                            String errorMsg;
                            if (requested == 0) {
                                errorMsg = decode("") + entry.getClient().getAddr();
                            } else {
                                errorMsg = decode("") + requested + decode("") + minimumIdleSize 
                                        + decode("") + entry.getClient().getAddr();
                            }
                            
                            RedisConnectionException exc = new RedisConnectionException(errorMsg, e);
                            promise.tryFailure(exc);
                            return;
                        }
                                
                        // Reaching 0 means every requested connection succeeded. trySuccess
                        // returns true for only one caller, so the info log is written once.
                        int value = initializedConnections.decrementAndGet();
                        if (value == 0) {
                            if (promise.trySuccess(null)) {
                                logger.info(decode(""), minimumIdleSize, entry.getClient().getAddr());
                            }
                        } else if (value > 0 && !promise.isDone()) {
                            // Each success with work left starts one more attempt, which keeps the
                            // number in flight at startAmount. For example, with a minimum of 3,
                            // requests starts at 3; the first success makes it 4, which is over 3,
                            // so no extra attempt is made.
                            int totalAmount = requests.incrementAndGet();
                            if (totalAmount <= minimumIdleSize) {
                                fillConnection(checkFreezed, requests, entry, promise, minimumIdleSize, initializedConnections);
                            }
                        }
                    });
                }
            });
        } else {
            // The entry is frozen (when checked) or is a failed slave, so the promise fails with
            // the count of missing connections.
            int requested = minimumIdleSize - initializedConnections.get();
            promise.tryFailure(new RedisConnectionException(decode("") + requested + KeyOperations.decode((Object) "") + minimumIdleSize 
                                        + decode("") + entry.getClient().getAddr()));
        }
    }

    /**
     * The entry joins entries only after its minimum idle connections are open; if that fails it
     * is never added.
     */
    public RFuture<Void> addConnection(NodeEntry entry) {
        RPromise<Void> initPromise = new RedissonPromise<>();
        initPromise.onComplete((r, e) -> {
            if (e == null) {
                entries.add(entry);
            }
        });
        ensureMinimumConnections(entry, initPromise, true);
        return initPromise;
    }

    /**
     * Fires a node-down event, then after failedSlaveReconnectionInterval milliseconds opens a
     * separate probe connection. Each step rechecks, under the entry's lock, that it is still
     * frozen for SYSTEM, and stops otherwise. Any probe failure schedules another attempt.
     */
    private void scheduleReconnect(NodeEntry entry) {
        connectionManager.getConnectionEventsHub().fireNodeDown(entry.getClient().getAddr());
        connectionManager.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) throws Exception {
                synchronized (entry) {
                    if (entry.getFreezeReason() != FreezeReason.SYSTEM
                            || !entry.isFreezed() || connectionManager.isShuttingDown()) {
                        return;
                    }
                }

                // The probe connects through the client directly and not through the pool, so it
                // takes no slot.
                RFuture<RedisConnection> connectionFuture = entry.getClient().connectAsync();
                connectionFuture.onComplete((res, e) -> {
                    synchronized (entry) {
                        if (entry.getFreezeReason() != FreezeReason.SYSTEM
                                || !entry.isFreezed()) {
                            return;
                        }
                    }

                    if (e != null) {
                        scheduleReconnect(entry);
                        return;
                    }

                    if (!res.isActive()) {
                        res.closeAsync();
                        scheduleReconnect(entry);
                        return;
                    }

                    BiConsumer<String, Throwable> listener = (r, ex) -> {
                        try {
                            synchronized (entry) {
                                if (entry.getFreezeReason() != FreezeReason.SYSTEM
                                        || !entry.isFreezed()) {
                                    res.closeAsync();
                                    return;
                                }
                            }

                            // A PING error or an unexpected reply schedules another probe;
                            // otherwise the SYSTEM freeze is lifted.
                            if (ex != null || !decode("").equals(r)) {
                                scheduleReconnect(entry);
                            } else if (nodeFreezer.unfreeze(entry, FreezeReason.SYSTEM)) {
                                logger.info(decode((Object) ""), entry.getClient().getAddr());
                            }
                        } catch (Throwable t) {
                            // The probe connection is closed before the exception is rethrown, so
                            // a failing listener does not leak it.
                            res.closeAsync();
                            throw t;
                        }

                        res.closeAsync();
                    };

                    // The AUTH result is not checked; only the PING that follows decides the
                    // outcome.
                    if (entry.getConfig().getPassword() != null) {
                        res.async(RedisCommands.AUTH, config.getPassword()).onComplete((r, t) -> {
                            pingConnection(res, listener);
                        });
                    } else {
                        pingConnection(res, listener);
                    }
                });
            }
        }, config.getFailedSlaveReconnectionInterval(), TimeUnit.MILLISECONDS);
    }

    private void pingConnection(RedisConnection c, BiConsumer<String, Throwable> listener) {
        c.async(RedisCommands.PING).onComplete(listener);
    }

    // XOR-decodes the text from its end, alternating between two keys
    public static String decode(Object encoded) {
        // Walks from the last character to the first. The last position is XORed with firstKey,
        // the one before it with secondKey, and so on alternately, so the first character uses
        // firstKey when the length is odd. The argument is cast to String.
        int seed = 1 << 3 ^ 5;
        String text = (String) encoded;
        encoded = text;
        int length = text.length();
        char[] chars = new char[length];
        int secondKey = (2 ^ 5) << 3 ^ (3 ^ 5);
        int index;
        int cursor = index = length - 1;
        int firstKey = 5 << 3 ^ 3;
        // Each pass fills up to two characters and moves index down by two; the inner break stops
        // when only one character was left.
        for (; cursor >= 0; cursor = index) {
            int current = index;
            char ch = ((String) encoded).charAt(current);
            index--;
            chars[current] = (char) (ch ^ firstKey);
            if (index < 0) {
                break;
            }
            int next = index;
            index--;
            chars[next] = (char) (((String) encoded).charAt(next) ^ secondKey);
        }
        return new String(chars);
    }

}
