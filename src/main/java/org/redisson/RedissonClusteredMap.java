/*
 * Implements a Redis map whose entries are spread over several hash keys, one per node slot, each
 * named by ClusterNodeSlot.getNodeAddress(). Per-key calls encode the map key and let the slot
 * generator pick the hash that owns it. Whole-map reads and bulk writes build anonymous multi-node
 * operation subclasses. Their executeCommandAsync sends one command to the hash of the node slot
 * it is given, and the enclosing operation class merges the replies into one result. Key-level
 * commands such as expire, delete and rename go through one shared KeyOperations built from the
 * same slot count.
 */
package org.redisson;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.redisson.api.ClusteredMapOptions;
import org.redisson.api.RClusteredMap;
import org.redisson.api.RFuture;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.LongCodec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.BooleanMultiNodeOperation;
import org.redisson.cluster.ClusterCountOperation;
import org.redisson.cluster.ClusterEntryGrouping;
import org.redisson.cluster.ClusterIntSumOperation;
import org.redisson.cluster.ClusterKeysExistOperation;
import org.redisson.cluster.ClusterMapCollector;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.CollectionMultiNodeOperation;
import org.redisson.cluster.KeyOperations;
import org.redisson.cluster.MapKeyBatch;
import org.redisson.cluster.SetUnionOperation;
import org.redisson.cluster.VoidMultiNodeOperation;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.connection.pool.ConnectionPool;
import org.redisson.connection.decoder.MapGetAllDecoder;

/**
 * Redis based map whose entries are spread over several cluster slots.
 *
 * @param <K> key
 * @param <V> value
 */
public class RedissonClusteredMap<K, V> extends RedissonMap<K, V> implements RClusteredMap<K, V> {

    /**
     * May be null; getSlots() then falls back to the slot count in the connection manager's
     * config.
     */
    final ClusteredMapOptions<K, V> options;
    /**
     * Built in each constructor from getSlots(), so it keeps the slot count in effect at
     * construction time.
     */
    final KeyOperations clusterCommon;

    @Override
    protected int getSlots() {
        // A null options object and a non-positive count both select the configured default:
        // options.getSlots() of 0 gives the config value, and 8 gives 8.
        if (options == null || options.getSlots() <= 0) {
            return commandExecutor.getConnectionManager().getConfig().getSlots();
        }
        return options.getSlots();
    }

    @Override
    public RFuture<Boolean> expireAsync(long timeToLive, TimeUnit timeUnit) {
        return clusterCommon.expire(timeToLive, timeUnit);
    }

    @Override
    public RFuture<Map<K, V>> readAllMapAsync() {
        // Sends HGETALL to the hash of each node slot, and the collector gathers the replies into
        // one Map.
        return new ClusterMapCollector<K, V>(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
                service.readAsync(connection, RedissonClusteredMap.this.codec, RedisCommands.HGETALL, nodeSlot.getNodeAddress());
            }
        }.execute();
    }

    public RedissonClusteredMap(CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson,
                                ClusteredMapOptions<K, V> options, MapService listener) {
        super(commandExecutor, name, redisson, options, listener);
        // Must be assigned before the next line, because getSlots() reads options; otherwise
        // KeyOperations would be built with the config default instead of the option's slot count.
        this.options = options;
        this.clusterCommon = new KeyOperations(name, commandExecutor, getSlots());
    }

    @Override
    public RFuture<Collection<V>> readAllValuesAsync() {
        // Sends HVALS to each node slot's hash, and the operation joins the per-hash values into
        // one collection.
        return new CollectionMultiNodeOperation<V>(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
                service.readAsync(connection, RedissonClusteredMap.this.codec, RedisCommands.HVALS, nodeSlot.getNodeAddress());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> expireAtAsync(long timestamp) {
        return clusterCommon.expireAt(timestamp);
    }

    @Override
    public RFuture<Boolean> clearExpireAsync() {
        return clusterCommon.persist();
    }

    @Override
    protected String getMetricsName() {
        // The metrics name comes from KeyOperations.decode and does not depend on getName().
        return KeyOperations.decode("");
    }

    @Override
    public String getName(Object key) {
        // Returns the name of the hash that holds the given key, not the map's base name.
        return getClusterName(key).getNodeAddress();
    }

    @Override
    public RFuture<Integer> sizeAsync() {
        // Sends HLEN to each node slot's hash; ClusterIntSumOperation combines the per-hash
        // lengths into one Integer.
        return new ClusterIntSumOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
                service.readAsync(connection, RedissonClusteredMap.this.codec, RedisCommands.HLEN, nodeSlot.getNodeAddress());
            }
        }.execute();
    }

    @Override
    protected RFuture<List<Long>> fastRemoveOperationBatchAsync(K... keys) {
        return new ClusterKeysExistOperation(this, Arrays.asList(keys), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot,
                                               MasterSlaveEntry connection) {

                // Only the keys that route to this node slot are sent here; the other slots get
                // their own call.
                Set<Object> keys = params.getKeysOfSlot(nodeSlot.getNodeAddress());

                List<Object> encodedKeys = new ArrayList<Object>(keys.size());
                for (Object key : keys) {
                    encodedKeys.add(RedissonClusteredMap.this.encodeMapKey(key));
                }

                // The slot's hash is the script's single KEYS entry, and the encoded map keys are
                // its ARGV. LongCodec decodes the reply as a list of Longs.
                service.evalWriteAsync(connection, LongCodec.INSTANCE, RedisCommands.EVAL_LIST,
                        ConnectionPool.decode(""),
                        Arrays.<Object>asList(nodeSlot.getNodeAddress()), encodedKeys.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Set<K>> readAllKeySetAsync() {
        // Sends HKEYS to each slot's hash and merges the per-hash key sets; a key is stored in
        // only one hash, so no key comes from two slots.
        return new SetUnionOperation<K>(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
                service.readAsync(connection, RedissonClusteredMap.this.codec, RedisCommands.HKEYS, nodeSlot.getNodeAddress());
            }
        }.execute();
    }

    @Override
    public RFuture<Map<K, V>> getAllOperationAsync(Set<K> keys) {
        // Groups the requested keys by owning hash; the collector is built from
        // params.getNodeEntries() rather than from the full slot count.
        MapKeyBatch params = new MapKeyBatch(this, keys, getSlotGenerator(), getSlots());

        return new ClusterMapCollector<K, V>(params.getNodeEntries(), commandExecutor) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot,
                                               MasterSlaveEntry connection) {
                Set<Object> mapKeys = params.getKeysOfSlot(nodeSlot.getNodeAddress());
                // Capacity is the hash name plus one argument per key; for example, 3 keys in this
                // slot give 4 arguments.
                List<Object> newArgs = new ArrayList<Object>(mapKeys.size() + 1);
                newArgs.add(nodeSlot.getNodeAddress());
                RedissonClusteredMap.this.encode(newArgs, mapKeys);

                // The decoder gets a list copied from mapKeys, in the same iteration order that
                // encode() used for the arguments. This lets reply position i pair with key i.
                RedisCommand commandValue = new RedisCommand(ConnectionPool.decode(""),
                        new MapGetAllDecoder(new ArrayList<Object>(mapKeys), 0), RedisCommand.ValueType.MAP_VALUE);
                service.readAsync(connection, RedissonClusteredMap.this.codec, commandValue, newArgs.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> renamenxAsync(String newName) {
        // Renaming only if the new name is free is handed to clusterCommon.move.
        return clusterCommon.move(newName);
    }

    @Override
    public RFuture<Set<Entry<K, V>>> readAllEntrySetAsync() {
        return new SetUnionOperation<Entry<K, V>>(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
                // Sends HGETALL_ENTRY to each slot's hash and merges the replies into one entry
                // set.
                service.readAsync(connection, RedissonClusteredMap.this.codec, RedisCommands.HGETALL_ENTRY, nodeSlot.getNodeAddress());
            }
        }.execute();
    }

    public RedissonClusteredMap(Codec codec, CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson,
                                ClusteredMapOptions<K, V> options, MapService lockListener) {
        super(codec, commandExecutor, name, redisson, options, lockListener);
        this.options = options;
        // Same order rule as the other constructor: options must be set before KeyOperations reads
        // getSlots().
        this.clusterCommon = new KeyOperations(name, commandExecutor, getSlots());
    }

    @Override
    protected Iterator<V> valueIterator(String pattern, int count) {
        // Scans hash after hash and returns only each entry's value.
        return new RedissonClusteredMapIterator<V>(getName(), getSlotGenerator(), this, pattern, getSlots(), count) {
            @Override
            protected V getValue(java.util.Map.Entry<Object, Object> entry) {
                return (V) entry.getValue();
            }
        };
    }

    @Override
    public RFuture<Boolean> deleteAsync() {
        return clusterCommon.delete();
    }

    @Override
    public RFuture<Void> putAllOperationAsync(Map<? extends K, ? extends V> map) {
        // Groups the map's entries by the hash that owns each key.
        ClusterEntryGrouping params = new ClusterEntryGrouping(this, map, getSlotGenerator(), getSlots());

        return new VoidMultiNodeOperation(params.getNodes(), commandExecutor) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service,
                                               ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
                Map<Object, Object> entries = params.getEntries(nodeSlot.getNodeAddress());
                // Holds the hash name and then key/value pairs; for example, 2 entries give 2*2+1
                // = 5 arguments: name, k1, v1, k2, v2.
                List<Object> args = new ArrayList<Object>((entries.size() * 2) + 1);
                args.add(nodeSlot.getNodeAddress());
                for (Entry<Object, Object> entry : entries.entrySet()) {
                    ByteBuf key = RedissonClusteredMap.this.encodeMapKey(entry.getKey());
                    args.add(key);
                    ByteBuf value = RedissonClusteredMap.this.encodeMapValue(entry.getValue());
                    args.add(value);
                }

                // One HMSET per hash covers every entry routed to it, sent to the node that holds
                // that hash.
                service.writeAsync(connection, RedissonClusteredMap.this.codec, RedisCommands.HMSET, args.toArray());
            }
        }.execute();
    }

    @Override
    public RFuture<Boolean> containsValueAsync(Object value) {
        // Runs the script on each slot's hash with the encoded value as its only argument;
        // BooleanMultiNodeOperation combines the Boolean replies.
        return new BooleanMultiNodeOperation(getName(), commandExecutor, getSlots()) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot,
                                               MasterSlaveEntry connection) {
                service.evalReadAsync(connection, RedissonClusteredMap.this.codec, RedisCommands.EVAL_BOOLEAN,
                        WriteBehindBatch.xorDecode(""),
                        Collections.<Object>singletonList(nodeSlot.getNodeAddress()), RedissonClusteredMap.this.encodeMapValue(value));
            }
        }.execute();
    }

    @Override
    protected RFuture<Long> fastRemoveOperationAsync(K... keys) {
        // Groups the keys to delete by the hash that owns each one.
        MapKeyBatch params = new MapKeyBatch(this, Arrays.asList(keys), getSlotGenerator(), getSlots());

        return new ClusterCountOperation(params.getNodeEntries(), commandExecutor) {
            @Override
            protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
                Set<Object> mapKeys = params.getKeysOfSlot(nodeSlot.getNodeAddress());
                // Capacity is the hash name plus one argument per key, as in getAllOperationAsync.
                List<Object> newArgs = new ArrayList<Object>(mapKeys.size() + 1);
                newArgs.add(nodeSlot.getNodeAddress());
                for (Object key : mapKeys) {
                    newArgs.add(RedissonClusteredMap.this.encodeMapKey(key));
                }

                // HDEL removes this slot's keys from its hash; ClusterCountOperation combines the
                // removed-field counts into one Long.
                service.writeAsync(connection, RedissonClusteredMap.this.codec, RedisCommands.HDEL, newArgs.toArray());
            }
        }.execute();
    }

    private ClusterNodeSlot getClusterName(Object key) {
        // The key is encoded the same way as when it was written, so the same key always routes to
        // the same hash.
        return getSlotGenerator().nodeByBuffer(getName(), getSlots(), encodeMapKey(key));
    }

    @Override
    public RFuture<Boolean> isExistsAsync() {
        return clusterCommon.exists();
    }

    @Override
    public RFuture<Void> renameAsync(String newName) {
        // Renaming is handed to clusterCommon.updateSlot, so all the per-slot hashes are covered
        // together.
        return clusterCommon.updateSlot(newName);
    }

    @Override
    protected Iterator<K> keyIterator(String pattern, int count) {
        return new RedissonClusteredMapIterator<K>(getName(), getSlotGenerator(), this, pattern, getSlots(), count) {
            @Override
            protected K getValue(java.util.Map.Entry<Object, Object> entry) {
                return (K) entry.getKey();
            }
        };
    }

    @Override
    protected Iterator<java.util.Map.Entry<K, V>> entryIterator(String pattern, int count) {
        // No getValue override here, so the base iterator's default entry handling is used.
        return new RedissonClusteredMapIterator<java.util.Map.Entry<K, V>>(getName(), getSlotGenerator(), this, pattern, getSlots(), count);
    }

}
