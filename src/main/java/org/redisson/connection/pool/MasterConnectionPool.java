/*
 * Connection pool for the master node. acquire ignores load balancing and freeze filtering and
 * always serves from the first entry in entries. Initialization pre-opens minimum connections
 * twice, once for the entry and once for its batch counterpart, and reports success only when both
 * are done.
 */
package org.redisson.connection.pool;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.redisson.api.RFuture;
import org.redisson.client.RedisConnection;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.config.MasterSlaveServersConfig;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.NodeEntry;
import org.redisson.connection.NodeFreezer;
import org.redisson.connection.batch.BatchEntry;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

public class MasterConnectionPool extends ConnectionPool<RedisConnection> {

    public MasterConnectionPool(MasterSlaveServersConfig config, ConnectionManager connectionManager,
                                NodeFreezer nodeFreezer) {
        super(config, connectionManager, nodeFreezer);
    }

    @Override
    public RFuture<RedisConnection> acquire(RedisCommand<?> command) {
        return acquireFrom(command, entries.get(0));
    }

    @Override
    protected int getMinimumConnections(NodeEntry entry) {
        // Batch entries are sized by their own connection amount rather than the master minimum
        // idle size.
        if (entry instanceof BatchEntry) {
            return ((BatchEntry) entry).getConnectionsAmount();
        }
        return config.getMasterConnectionMinimumIdleSize();
    }

    @Override
    protected void ensureMinimumConnections(NodeEntry entry, RPromise<Void> initPromise, boolean checkFreezed) {
        // The counter completes initPromise only after both promises succeed. The first error
        // fails it at once.
        AtomicInteger counter = new AtomicInteger(0);
        BiConsumer<Void, Throwable> listener = (r, ex) -> {
            if (ex != null) {
                initPromise.tryFailure(ex);
            } else if (counter.incrementAndGet() == 2) {
                initPromise.trySuccess(null);
            }
        };
        
        RPromise<Void> entryPromise = new RedissonPromise<>();
        entryPromise.onComplete(listener);
        super.ensureMinimumConnections(entry, entryPromise, checkFreezed);
        
        RPromise<Void> batchEntryPromise = new RedissonPromise<>();
        batchEntryPromise.onComplete(listener);
        super.ensureMinimumConnections(entry.toBatchEntry(), batchEntryPromise, checkFreezed);
    }

    /**
     * Only removes the entry from the candidates; its connections are left untouched.
     */
    public void remove(NodeEntry entry) {
        entries.remove(entry);
    }

}
