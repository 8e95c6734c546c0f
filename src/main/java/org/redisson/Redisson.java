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
    public <K, V> org.redisson.api.RMap<K, V> getMap(String name) {
        return new RedissonMap<K, V>(commandExecutor, name, this, org.redisson.api.MapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> org.redisson.api.RMap<K, V> getMap(String name, org.redisson.client.codec.Codec codec) {
        return new RedissonMap<K, V>(codec, commandExecutor, name, this, org.redisson.api.MapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> org.redisson.api.RMap<K, V> getMap(String name, org.redisson.api.MapOptions<K, V> options) {
        return new RedissonMap<K, V>(commandExecutor, name, this, options, null);
    }

    @Override
    public <K, V> org.redisson.api.RClusteredMap<K, V> getClusteredMap(String name) {
        return new RedissonClusteredMap<K, V>(commandExecutor, name, this, org.redisson.api.ClusteredMapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> org.redisson.api.RClusteredMap<K, V> getClusteredMap(String name, org.redisson.client.codec.Codec codec) {
        return new RedissonClusteredMap<K, V>(codec, commandExecutor, name, this, org.redisson.api.ClusteredMapOptions.<K, V>defaults(), null);
    }

    @Override
    public <V> org.redisson.api.RClusteredSet<V> getClusteredSet(String name) {
        return new RedissonClusteredSet<V>(commandExecutor, name, this);
    }

    @Override
    public <V> org.redisson.api.RClusteredSetCache<V> getClusteredSetCache(String name) {
        return new RedissonClusteredSetCache<V>(evictionScheduler, commandExecutor, name, this);
    }

    @Override
    public org.redisson.api.RClusteredBitSet getClusteredBitSet(String name) {
        return new RedissonClusteredRoaringModuleBitSet(commandExecutor, name);
    }

    @Override
    public <V> org.redisson.api.RSet<V> getSet(String name) {
        return new RedissonSet<V>(commandExecutor, name, this);
    }

    @Override
    public <V> org.redisson.api.RSetCache<V> getSetCache(String name) {
        return new RedissonSetCache<V>(evictionScheduler, commandExecutor, name, this);
    }

    @Override
    public org.redisson.api.RBatch createBatch() {
        return new RedissonBatch(connectionManager);
    }

    @Override
    public void shutdown() {
        connectionManager.shutdown();
    }

    @Override
    public <K, V> org.redisson.api.RMapCache<K, V> getMapCache(String name) {
        return getMapCache(name, connectionManager.getCodec());
    }

    @Override
    public <K, V> org.redisson.api.RMapCache<K, V> getMapCache(String name, org.redisson.client.codec.Codec codec) {
        return new RedissonMapCache<K, V>(codec, evictionScheduler, commandExecutor, name, this, org.redisson.api.MapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> org.redisson.api.RMapCache<K, V> getClusteredMapCache(String name) {
        return getClusteredMapCache(name, connectionManager.getCodec());
    }

    @Override
    public <K, V> org.redisson.api.RMapCache<K, V> getClusteredMapCache(String name, org.redisson.client.codec.Codec codec) {
        return new RedissonClusteredMapCache<K, V>(codec, evictionScheduler, commandExecutor, name, this, org.redisson.api.ClusteredMapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> org.redisson.api.RLocalCachedMap<K, V> getLocalCachedMap(String name, org.redisson.api.LocalCachedMapOptions<K, V> options) {
        return getLocalCachedMap(name, connectionManager.getCodec(), options);
    }

    @Override
    public <K, V> org.redisson.api.RLocalCachedMap<K, V> getLocalCachedMap(String name, org.redisson.client.codec.Codec codec, org.redisson.api.LocalCachedMapOptions<K, V> options) {
        return new RedissonLocalCachedMap<K, V>(codec, null, commandExecutor, name, this, options, null);
    }

    @Override
    public <K, V> org.redisson.api.RMapCache<K, V> getLocalCachedMapCache(String name, org.redisson.api.LocalCachedMapOptions<K, V> options) {
        return getLocalCachedMapCache(name, connectionManager.getCodec(), options);
    }

    @Override
    public <K, V> org.redisson.api.RMapCache<K, V> getLocalCachedMapCache(String name, org.redisson.client.codec.Codec codec, org.redisson.api.LocalCachedMapOptions<K, V> options) {
        return new RedissonLocalCachedMap<K, V>(codec, evictionScheduler, commandExecutor, name, this, options, null);
    }

    @Override
    public <K, V> org.redisson.api.RClusteredLocalCachedMap<K, V> getClusteredLocalCachedMap(String name, org.redisson.api.ClusteredLocalCachedMapOptions<K, V> options) {
        return getClusteredLocalCachedMap(name, connectionManager.getCodec(), options);
    }

    @Override
    public <K, V> org.redisson.api.RClusteredLocalCachedMap<K, V> getClusteredLocalCachedMap(String name, org.redisson.client.codec.Codec codec, org.redisson.api.ClusteredLocalCachedMapOptions<K, V> options) {
        return new RedissonClusteredLocalCachedMap<K, V>(codec, commandExecutor, name, options, evictionScheduler, this, null);
    }

    @Override
    public <K, V> org.redisson.api.RMapCache<K, V> getClusteredLocalCachedMapCache(String name, org.redisson.api.LocalCachedMapOptions<K, V> options) {
        return getClusteredLocalCachedMapCache(name, connectionManager.getCodec(), options);
    }

    @Override
    public <K, V> org.redisson.api.RMapCache<K, V> getClusteredLocalCachedMapCache(String name, org.redisson.client.codec.Codec codec, org.redisson.api.LocalCachedMapOptions<K, V> options) {
        return new RedissonClusteredLocalCachedMapCache<K, V>(codec, commandExecutor, name, options, evictionScheduler, this, null);
    }

    @Override
    public org.redisson.api.RPatternTopic getPatternTopic(String pattern, org.redisson.client.codec.Codec codec) {
        return new RedissonPatternTopic(codec, commandExecutor, pattern);
    }

}
