/*
 * A clustered local-cached map whose entries can each carry a time to live and max idle time, with
 * writes run through RedissonMapCache's scripts on the slot hash that owns each key. The
 * constructor converts the local options to clustered ones and schedules eviction over every slot
 * hash computed at that moment. Single-key writes publish an invalidation on the slot's topic when
 * the entry-change mode is non-zero. putAll groups entries by slot and runs one script per node,
 * announcing either updates or invalidations depending on the sync strategy kept from the original
 * options.
 */
package org.redisson;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.redisson.api.ClusteredLocalCachedMapOptions;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.RFuture;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.cache.CacheKey;
import org.redisson.cache.LocalCacheView;
import org.redisson.cache.LocalCachedMapInvalidate;
import org.redisson.cache.LocalCachedMapUpdate;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.ClusterEntryGrouping;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.VoidMultiNodeOperation;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.eviction.EvictionScheduler;

/**
 * A clustered local-cached map whose entries may have their own time to live and max idle time, kept beside
 * each slot hash as RedissonMapCache keeps them; the eviction scheduler drops expired entries from every slot
 * hash. The local options are converted to clustered ones by constant name.
 */
public class RedissonClusteredLocalCachedMapCache<K, V> extends RedissonClusteredLocalCachedMap<K, V> implements RMapCache<K, V> {

    /**
     * Kept in the local enum type because PutAllOperation compares it with
     * LocalCachedMapOptions.SyncStrategy.UPDATE.
     */
    LocalCachedMapOptions.SyncStrategy syncStrategy;

    public RedissonClusteredLocalCachedMapCache(Codec codec, CommandAsyncExecutor commandExecutor, String name, LocalCachedMapOptions<K, V> options,
                                                EvictionScheduler evictionScheduler, RedissonClient redisson, MapService mapService) {
        super(codec, commandExecutor, name, clustered(options), evictionScheduler, redisson, mapService);
        syncStrategy = options.getSyncStrategy();
        // The slot set is computed once here, so each eviction run walks this fixed set.
        Set<ClusterNodeSlot> slots = getSlotGenerator().createNodes(name, getSlots());
        // On each scheduled run, RedissonMapCache's EVICT script runs on every slot hash in turn,
        // with no topic or message.
        evictionScheduler.schedule(name, () -> slots.forEach(slot ->
                RedissonMapCache.eval(this, slot.getNodeAddress(), null, codec, RedisCommands.EVAL_VOID, RedissonMapCache.EVICT, null)));
    }

    private static <K, V> ClusteredLocalCachedMapOptions<K, V> clustered(LocalCachedMapOptions<K, V> options) {
        // Enum settings are mapped by constant name; a name with no clustered counterpart makes
        // valueOf throw IllegalArgumentException.
        return ClusteredLocalCachedMapOptions.<K, V>defaults()
                .cacheSize(options.getCacheSize())
                .evictionPolicy(ClusteredLocalCachedMapOptions.EvictionPolicy.valueOf(options.getEvictionPolicy().name()))
                .reconnectionStrategy(ClusteredLocalCachedMapOptions.ReconnectionStrategy.valueOf(options.getReconnectionStrategy().name()))
                .syncStrategy(ClusteredLocalCachedMapOptions.SyncStrategy.valueOf(options.getSyncStrategy().name()))
                .timeToLive(options.getTimeToLiveInMillis())
                .maxIdle(options.getMaxIdleInMillis())
                .loader(options.getLoader())
                .writer(options.getWriter())
                .writeMode(options.getWriteMode())
                .writeBehindBatchSize(options.getWriteBehindBatchSize())
                .writeBehindDelay(options.getWriteBehindDelay());
    }

    /** the channel of the slot hash {@code name} its new entries are announced on */
    String getCreatedChannelName(String name) {
        return suffixName(name, "created");
    }

    CacheKey toCacheKey(ByteBuf keyState) {
        // Derives the key hash that invalidation messages identify an entry by.
        return LocalCacheView.toCacheKey(keyState);
    }

    ByteBuf encode(Serializable message) {
        // Serializes a cache message with the same encoding the local-cached map uses.
        return RedissonLocalCachedMap.toMessage(message);
    }

    @Override
    public RFuture<Void> putAllOperationAsync(Map<? extends K, ? extends V> map) {
        // Entries are grouped by the slot that owns them, and the operation runs once per node in
        // that grouping.
        ClusterEntryGrouping params = new ClusterEntryGrouping(this, map, getSlotGenerator(), getSlots());
        return new PutAllOperation(this, params.getNodes(), commandExecutor, params).execute();
    }

    /** a change (notify) is published as an invalidation of the key on its slot's topic */
    private <R> RFuture<R> write(RedisCommand<?> command, String script, boolean notify, K key, V value, long ttl, long maxIdle) {
        // Key and value are checked before anything is encoded.
        checkKey(key);
        checkValue(value);
        ByteBuf k = encodeMapKey(key);
        String name = getName(key);
        // Inserts only when notify is set and the entry-change mode is non-zero; otherwise the
        // script receives a null message.
        ByteBuf message = notify && invalidateEntryOnChange != 0 ? encode(new LocalCachedMapInvalidate(instanceId, toCacheKey(k).getKeyHash())) : null;
        return RedissonMapCache.eval(this, name, getTopicName(name), codec, command, script, message, k, encodeMapValue(value), ttl, maxIdle);
    }

    @Override
    public RFuture<V> putAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        // Both time limits are converted to milliseconds before being passed to the script.
        return write(RedisCommands.EVAL_MAP_VALUE, RedissonMapCache.PUT, true, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
    }

    @Override
    public RFuture<Boolean> fastPutAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return write(RedisCommands.EVAL_BOOLEAN, RedissonMapCache.FAST_PUT, true, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
    }

    @Override
    public RFuture<V> putIfAbsentAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        // The if-absent writes pass notify false, so they never publish an invalidation.
        return write(RedisCommands.EVAL_MAP_VALUE, RedissonMapCache.PUT_IF_ABSENT, false, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
    }

    @Override
    public RFuture<Boolean> fastPutIfAbsentAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return write(RedisCommands.EVAL_BOOLEAN, RedissonMapCache.FAST_PUT_IF_ABSENT, false, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
    }

    /**
     * One per-node step of putAll: it builds the script arguments and the change announcement for
     * the entries grouped at that node.
     */
    static class PutAllOperation extends VoidMultiNodeOperation {
        final ClusterEntryGrouping grouping;
        final RedissonClusteredLocalCachedMapCache<?, ?> map;
        PutAllOperation(RedissonClusteredLocalCachedMapCache<?, ?> map, Set<ClusterNodeSlot> nodes, CommandAsyncExecutor executor, ClusterEntryGrouping grouping) {
            super(nodes, executor);
            this.map = map;
            this.grouping = grouping;
        }

        @Override
        protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
            // Only the entries assigned to this node's slot are written here.
            Map<Object, Object> entries = grouping.getEntries(nodeSlot.getNodeAddress());
            List<Object> args = new ArrayList<Object>(entries.size() * 3);
            // Argument layout: the entry-change mode, then 2n, then n key-value pairs, then a time
            // and log id per key in mode 2, then the message; e.g. n = 2 gives [mode, 4, k1, v1,
            // k2, v2, ...].
            args.add(map.invalidateEntryOnChange);
            args.add(entries.size() * 2);
            byte[][] hashes = new byte[entries.size()][];
            int index = 0;
            for (Map.Entry<Object, Object> entry : entries.entrySet()) {
                ByteBuf keyEncoded = map.encodeMapKey(entry.getKey());
                ByteBuf valueEncoded = map.encodeMapValue(entry.getValue());
                args.add(keyEncoded);
                args.add(valueEncoded);

                CacheKey cacheKey = map.toCacheKey(keyEncoded);
                // hashes follows the same iteration order as the pairs in args.
                hashes[index++] = cacheKey.getKeyHash();
            }

            ByteBuf invalidationMessage;
            if (map.syncStrategy == LocalCachedMapOptions.SyncStrategy.UPDATE) {
                List<LocalCachedMapUpdate.Entry> es = new ArrayList<>();
                // Runs before any log entries or the message are appended, so stepping by 2 from
                // index 2 visits exactly the key-value pairs.
                for (int i = 2; i < args.size(); i+=2) {
                    ByteBuf key = (ByteBuf) args.get(i);
                    ByteBuf value = (ByteBuf) args.get(i+1);
                    es.add(new LocalCachedMapUpdate.Entry(key, value));
                }
                // With the UPDATE strategy the message carries the new keys and values themselves.
                invalidationMessage = map.encode(new LocalCachedMapUpdate(es));
            } else {
                invalidationMessage = map.encode(new LocalCachedMapInvalidate(map.instanceId, hashes));
            }

            // Mode 2 adds one log entry per key, all stamped with the same time.
            if (map.invalidateEntryOnChange == 2) {
                long time = System.currentTimeMillis();
                for (byte[] hash : hashes) {
                    byte[] logEntryId = RedissonClusteredLocalCachedMapCache.generateLogEntryId(hash);
                    args.add(time);
                    args.add(logEntryId);
                }
            }

            // The message always goes last in the argument list.
            args.add(invalidationMessage);

            // Runs on this node's connection with four keys: the slot hash, its topic, its updates
            // log and its created-entries channel.
            service.evalWriteAsync(connection, map.codec, RedisCommands.EVAL_VOID,
                    WriteBehindBatch.xorDecode(""),
                    Arrays.<Object>asList(nodeSlot.getNodeAddress(), map.getTopicName(nodeSlot.getNodeAddress()), map.getUpdatesLogNameByName(nodeSlot.getNodeAddress()), map.getCreatedChannelName(nodeSlot.getNodeAddress())), args.toArray());
        }
    }

}
