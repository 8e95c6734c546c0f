/*
 * Creates every Redis-backed object by name, optionally with a codec or options, and owns the
 * connections they share.
 */
package org.redisson.api;

import org.redisson.client.codec.Codec;
import org.redisson.config.Config;

public interface RedissonClient {

    /**
     * The config the client was created with.
     */
    Config getConfig();

    <K, V> RMap<K, V> getMap(String name);

    <K, V> RMap<K, V> getMap(String name, Codec codec);

    <K, V> RMap<K, V> getMap(String name, MapOptions<K, V> options);

    <K, V> RClusteredMap<K, V> getClusteredMap(String name);

    <K, V> RClusteredMap<K, V> getClusteredMap(String name, Codec codec);

    <V> RClusteredSet<V> getClusteredSet(String name);

    <V> RClusteredSetCache<V> getClusteredSetCache(String name);

    /**
     * A bit set spread over several slot keys.
     */
    RClusteredBitSet getClusteredBitSet(String name);

    <V> RSet<V> getSet(String name);

    <V> RSetCache<V> getSetCache(String name);

    /**
     * The batch's objects only queue commands, which are sent when executeAsync is called.
     */
    RBatch createBatch();

    /**
     * Closes the client's connections, so its objects can no longer reach Redis.
     */
    void shutdown();

    /**
     * Writes through the transaction's objects take their locks at once and are applied only at
     * commit.
     */
    RTransaction createTransaction(TransactionOptions options);

    <K, V> RMapCache<K, V> getMapCache(String name);

    <K, V> RMapCache<K, V> getMapCache(String name, Codec codec);

    <K, V> RMapCache<K, V> getClusteredMapCache(String name);

    <K, V> RMapCache<K, V> getClusteredMapCache(String name, Codec codec);

    <K, V> RLocalCachedMap<K, V> getLocalCachedMap(String name, LocalCachedMapOptions<K, V> options);

    <K, V> RLocalCachedMap<K, V> getLocalCachedMap(String name, Codec codec, LocalCachedMapOptions<K, V> options);

    /** a local-cached map whose entries may have a time to live and max idle time */
    <K, V> RMapCache<K, V> getLocalCachedMapCache(String name, LocalCachedMapOptions<K, V> options);

    <K, V> RMapCache<K, V> getLocalCachedMapCache(String name, Codec codec, LocalCachedMapOptions<K, V> options);

    <K, V> RClusteredLocalCachedMap<K, V> getClusteredLocalCachedMap(String name, ClusteredLocalCachedMapOptions<K, V> options);

    <K, V> RClusteredLocalCachedMap<K, V> getClusteredLocalCachedMap(String name, Codec codec, ClusteredLocalCachedMapOptions<K, V> options);

    <K, V> RMapCache<K, V> getClusteredLocalCachedMapCache(String name, LocalCachedMapOptions<K, V> options);

    <K, V> RMapCache<K, V> getClusteredLocalCachedMapCache(String name, Codec codec, LocalCachedMapOptions<K, V> options);

    /**
     * The pattern is glob-style and can match many channels.
     */
    RPatternTopic getPatternTopic(String pattern, Codec codec);

}
