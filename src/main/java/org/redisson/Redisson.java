package org.redisson;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.redisson.api.RedissonClient;
import org.redisson.cluster.ClusterConnectionManager;
import org.redisson.command.CommandAsyncService;
import org.redisson.config.Config;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveConnectionManager;
import org.redisson.eviction.EvictionScheduler;

public class Redisson implements RedissonClient {

    protected final Config config;
    protected final ConnectionManager connectionManager;
    protected final CommandAsyncService commandExecutor;
    protected final EvictionScheduler evictionScheduler;

    protected Redisson(Config config) {
        this.config = config;
        connectionManager = config.getClusterServersConfig() != null
                ? new ClusterConnectionManager(config) : new MasterSlaveConnectionManager(config);
        commandExecutor = new CommandAsyncService(connectionManager);
        evictionScheduler = new EvictionScheduler(commandExecutor);
    }

    public static RedissonClient create(Config config) {
        MeterRegistry meterRegistry = new SimpleMeterRegistry();
        LicenseManager.register(config, meterRegistry);
        Redisson redisson = new Redisson(config);
        LicenseManager.startMonitoring(redisson.getCommandExecutor(), meterRegistry);
        return redisson;
    }

    public CommandAsyncService getCommandExecutor() {
        return commandExecutor;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public EvictionScheduler getEvictionScheduler() {
        return evictionScheduler;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public org.redisson.api.RTransaction createTransaction(org.redisson.api.TransactionOptions options) {
        return new org.redisson.transaction.RedissonTransaction(commandExecutor, options);
    }

    @Override
    public void shutdown() {
        connectionManager.shutdown();
    }

}
