/*
 * Wraps one master node for the connection manager. setupMaster builds its client and NodeEntry
 * and opens connections through the pool; after that, connectionWriteOp and releaseWrite borrow
 * and return connections, connectPubSub opens a separate pub/sub connection, and shutdown takes
 * the node out of the pool and closes its client. Every method except the constructor reads
 * masterEntry, so setupMaster must run first.
 */
package org.redisson.connection;

import org.redisson.api.NodeType;
import org.redisson.api.RFuture;
import org.redisson.client.RedisClient;
import org.redisson.client.RedisConnection;
import org.redisson.client.RedisPubSubConnection;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.config.MasterSlaveServersConfig;
import org.redisson.connection.pool.MasterConnectionPool;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;
import org.redisson.misc.TransferListener;
import org.redisson.misc.RedisURI;

/**
 * A master node and the connection pool every command to it goes through.
 */
public class MasterSlaveEntry {

    private final ConnectionManager connectionManager;
    private final MasterSlaveServersConfig config;
    private final MasterConnectionPool writePool;
    /**
     * Volatile because setupMaster assigns it on one thread while commands read it on others.
     */
    private volatile NodeEntry masterEntry;

    public MasterSlaveEntry(ConnectionManager connectionManager, MasterSlaveServersConfig config) {
        this.connectionManager = connectionManager;
        this.config = config;
        this.writePool = new MasterConnectionPool(config, connectionManager, new NodeFreezer());
    }

    /** opens the pool's minimum idle connections to the address, done once the pool hands them out; fails when they cannot be opened */
    public RFuture<Void> setupMaster(RedisURI address) {
        RedisClientConfig cfg = new RedisClientConfig()
                .setAddress(address)
                .setGroup(connectionManager.getGroup())
                .setPassword(config.getPassword());
        // The node's slot count is masterConnectionPoolSize (32 by default), so at most that many
        // callers hold a connection at once.
        masterEntry = new NodeEntry(RedisClient.create(cfg), config, NodeType.MASTER, config.getMasterConnectionPoolSize());
        RPromise<Void> promise = new RedissonPromise<>();
        // The pool's result or failure is passed on to the promise that the caller receives.
        writePool.addConnection(masterEntry).onComplete(new TransferListener<>(promise));
        return promise;
    }

    public RedisClient getClient() {
        return masterEntry.getClient();
    }

    public RFuture<RedisConnection> connectionWriteOp(RedisCommand<?> command) {
        return writePool.acquire(command);
    }

    public void releaseWrite(RedisConnection connection) {
        writePool.returnConnection(masterEntry, connection);
    }

    public RFuture<RedisPubSubConnection> connectPubSub() {
        return masterEntry.getClient().connectPubSubAsync();
    }

    public void shutdown() {
        writePool.remove(masterEntry);
        masterEntry.getClient().shutdown();
    }

}
