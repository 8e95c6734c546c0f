/*
 * Entry point of the client: it builds one connection manager, one async command service over it
 * and one eviction scheduler, then hands those shared instances to every object it creates. Each
 * getX call constructs a new lightweight wrapper around the named key and holds no state about it,
 * so repeated calls with the same name address the same server data. Codec-less overloads fall
 * back to the connection manager's codec, and option-less ones use the defaults of the matching
 * options class. Batches get their own command batch service, while transactions and every other
 * object share the common command executor.
 */
package org.redisson;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.redisson.api.ClusteredLocalCachedMapOptions;
import org.redisson.api.ClusteredMapOptions;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.MapOptions;
import org.redisson.api.RBatch;
import org.redisson.api.RClusteredBitSet;
import org.redisson.api.RClusteredLocalCachedMap;
import org.redisson.api.RClusteredMap;
import org.redisson.api.RClusteredSet;
import org.redisson.api.RClusteredSetCache;
import org.redisson.api.RLocalCachedMap;
import org.redisson.api.RMap;
import org.redisson.api.RMapCache;
import org.redisson.api.RPatternTopic;
import org.redisson.api.RSet;
import org.redisson.api.RSetCache;
import org.redisson.api.RTransaction;
import org.redisson.api.RedissonClient;
import org.redisson.api.TransactionOptions;
import org.redisson.client.codec.Codec;
import org.redisson.cluster.ClusterConnectionManager;
import org.redisson.command.CommandAsyncService;
import org.redisson.config.Config;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveConnectionManager;
import org.redisson.eviction.EvictionScheduler;
import org.redisson.transaction.RedissonTransaction;

/**
 * Instances are meant to come from create, which wraps construction with license registration and
 * monitoring; the constructor is protected.
 */
public class Redisson implements RedissonClient {

    /**
     * The configuration as passed in, returned unchanged by getConfig.
     */
    protected final Config config;
    protected final ConnectionManager connectionManager;
    protected final CommandAsyncService commandExecutor;
    protected final EvictionScheduler evictionScheduler;

    /**
     * Order matters: the command executor needs the connection manager and the eviction scheduler
     * needs the command executor, so the three fields are built in exactly this sequence.
     */
    protected Redisson(Config config) {
        this.config = config;
        // The topology is decided only by whether cluster servers are configured; any other setup,
        // such as a single server, goes through the master-slave manager.
        connectionManager = config.getClusterServersConfig() != null
                ? new ClusterConnectionManager(config) : new MasterSlaveConnectionManager(config);
        commandExecutor = new CommandAsyncService(connectionManager);
        evictionScheduler = new EvictionScheduler(commandExecutor);
    }

    /**
     * Builds the client with license handling on both sides of construction: registration runs
     * before any connection manager exists, and monitoring starts afterwards with the new command
     * executor.
     */
    public static RedissonClient create(Config config) {
        // A fresh in-memory meter registry per call, shared only by the register and monitoring
        // calls below.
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

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public RTransaction createTransaction(TransactionOptions options) {
        // Each transaction is a new object on the shared command executor, configured by the given
        // options.
        return new RedissonTransaction(commandExecutor, options);
    }

    @Override
    public <K, V> RMap<K, V> getMap(String name) {
        // A new wrapper per call, with default map options and no map service.
        return new RedissonMap<K, V>(commandExecutor, name, this, MapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> RMap<K, V> getMap(String name, Codec codec) {
        return new RedissonMap<K, V>(codec, commandExecutor, name, this, MapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> RMap<K, V> getMap(String name, MapOptions<K, V> options) {
        return new RedissonMap<K, V>(commandExecutor, name, this, options, null);
    }

    @Override
    public <K, V> RClusteredMap<K, V> getClusteredMap(String name) {
        // The clustered map variant, again with defaults and no map service.
        return new RedissonClusteredMap<K, V>(commandExecutor, name, this, ClusteredMapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> RClusteredMap<K, V> getClusteredMap(String name, Codec codec) {
        return new RedissonClusteredMap<K, V>(codec, commandExecutor, name, this, ClusteredMapOptions.<K, V>defaults(), null);
    }

    @Override
    public <V> RClusteredSet<V> getClusteredSet(String name) {
        return new RedissonClusteredSet<V>(commandExecutor, name, this);
    }

    @Override
    public <V> RClusteredSetCache<V> getClusteredSetCache(String name) {
        // Set caches get the shared eviction scheduler, which plain sets do not take.
        return new RedissonClusteredSetCache<V>(evictionScheduler, commandExecutor, name, this);
    }

    @Override
    public RClusteredBitSet getClusteredBitSet(String name) {
        // The clustered bit set is always the Roaring-module implementation and uses the object's
        // default codec.
        return new RedissonClusteredRoaringModuleBitSet(commandExecutor, name);
    }

    @Override
    public <V> RSet<V> getSet(String name) {
        return new RedissonSet<V>(commandExecutor, name, this);
    }

    @Override
    public <V> RSetCache<V> getSetCache(String name) {
        return new RedissonSetCache<V>(evictionScheduler, commandExecutor, name, this);
    }

    @Override
    public RBatch createBatch() {
        // Unlike the other objects, a batch is built on the connection manager directly, so its
        // commands queue in a private CommandBatchService until executed.
        return new RedissonBatch(connectionManager);
    }

    @Override
    public void shutdown() {
        // Only the connection manager is shut down here; objects created earlier keep their
        // references but can no longer reach the server.
        connectionManager.shutdown();
    }

    @Override
    public <K, V> RMapCache<K, V> getMapCache(String name) {
        // Delegates to the codec overload with the connection manager's codec, the pattern every
        // codec-less overload below follows.
        return getMapCache(name, connectionManager.getCodec());
    }

    @Override
    public <K, V> RMapCache<K, V> getMapCache(String name, Codec codec) {
        return new RedissonMapCache<K, V>(codec, evictionScheduler, commandExecutor, name, this, MapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> RMapCache<K, V> getClusteredMapCache(String name) {
        return getClusteredMapCache(name, connectionManager.getCodec());
    }

    @Override
    public <K, V> RMapCache<K, V> getClusteredMapCache(String name, Codec codec) {
        return new RedissonClusteredMapCache<K, V>(codec, evictionScheduler, commandExecutor, name, this, ClusteredMapOptions.<K, V>defaults(), null);
    }

    @Override
    public <K, V> RLocalCachedMap<K, V> getLocalCachedMap(String name, LocalCachedMapOptions<K, V> options) {
        return getLocalCachedMap(name, connectionManager.getCodec(), options);
    }

    @Override
    public <K, V> RLocalCachedMap<K, V> getLocalCachedMap(String name, Codec codec, LocalCachedMapOptions<K, V> options) {
        // A null eviction scheduler is passed here, while getLocalCachedMapCache passes the shared
        // one; both build the same class and differ only in that argument and in the interface
        // returned.
        return new RedissonLocalCachedMap<K, V>(codec, null, commandExecutor, name, this, options, null);
    }

    @Override
    public <K, V> RMapCache<K, V> getLocalCachedMapCache(String name, LocalCachedMapOptions<K, V> options) {
        return getLocalCachedMapCache(name, connectionManager.getCodec(), options);
    }

    @Override
    public <K, V> RMapCache<K, V> getLocalCachedMapCache(String name, Codec codec, LocalCachedMapOptions<K, V> options) {
        return new RedissonLocalCachedMap<K, V>(codec, evictionScheduler, commandExecutor, name, this, options, null);
    }

    @Override
    public <K, V> RClusteredLocalCachedMap<K, V> getClusteredLocalCachedMap(String name, ClusteredLocalCachedMapOptions<K, V> options) {
        return getClusteredLocalCachedMap(name, connectionManager.getCodec(), options);
    }

    @Override
    public <K, V> RClusteredLocalCachedMap<K, V> getClusteredLocalCachedMap(String name, Codec codec, ClusteredLocalCachedMapOptions<K, V> options) {
        // The clustered local-cached map receives the eviction scheduler even though its return
        // type is not a map cache.
        return new RedissonClusteredLocalCachedMap<K, V>(codec, commandExecutor, name, options, evictionScheduler, this, null);
    }

    @Override
    public <K, V> RMapCache<K, V> getClusteredLocalCachedMapCache(String name, LocalCachedMapOptions<K, V> options) {
        return getClusteredLocalCachedMapCache(name, connectionManager.getCodec(), options);
    }

    @Override
    public <K, V> RMapCache<K, V> getClusteredLocalCachedMapCache(String name, Codec codec, LocalCachedMapOptions<K, V> options) {
        // Takes plain LocalCachedMapOptions; the created class converts them to clustered options
        // itself.
        return new RedissonClusteredLocalCachedMapCache<K, V>(codec, commandExecutor, name, options, evictionScheduler, this, null);
    }

    @Override
    public RPatternTopic getPatternTopic(String pattern, Codec codec) {
        // A pattern topic is built on the shared command executor with the given codec.
        return new RedissonPatternTopic(codec, commandExecutor, pattern);
    }

}
