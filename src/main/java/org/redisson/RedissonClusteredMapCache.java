/*
 * Stores each entry in the slot hash that getName(key) picks, and sends reads and writes through
 * RedissonMapCache's scripts, so every entry carries its own time to live and max idle time. The
 * constructor works out the slot set once and gives the eviction scheduler a task that runs the
 * EVICT script over all of those slots. Every put, timed or untimed, goes through write, which
 * checks the key and value, encodes them and sends them with both limits in milliseconds.
 */
package org.redisson;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.redisson.api.ClusteredMapOptions;
import org.redisson.api.RFuture;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.eviction.EvictionScheduler;

/**
 * A clustered map whose entries may have their own time to live and max idle time, kept beside each slot hash
 * as RedissonMapCache keeps them. Gets, puts and putIfAbsent honour the limits; the eviction scheduler drops
 * expired entries from every slot hash.
 */
public class RedissonClusteredMapCache<K, V> extends RedissonClusteredMap<K, V> implements RMapCache<K, V> {

    /**
     * The slot set is computed here and captured by the task, so each scheduled run walks the same
     * set, addressing each slot by its getNodeAddress().
     */
    public RedissonClusteredMapCache(Codec codec, EvictionScheduler evictionScheduler, CommandAsyncExecutor commandExecutor, String name,
                                     RedissonClient redisson, ClusteredMapOptions<K, V> options, MapService mapService) {
        super(codec, commandExecutor, name, redisson, options, mapService);
        Set<ClusterNodeSlot> slots = getSlotGenerator().createNodes(name, getSlots());
        evictionScheduler.schedule(name, () -> slots.forEach(slot ->
                RedissonMapCache.eval(this, slot.getNodeAddress(), null, codec, RedisCommands.EVAL_VOID, RedissonMapCache.EVICT, null)));
    }

    /**
     * Throws NullPointerException for a null key or value before anything is sent. Otherwise it
     * runs the given script on the key's slot hash with the encoded key, the encoded value, ttl
     * and maxIdle as arguments. The command fixes the reply type: the previous value for
     * EVAL_MAP_VALUE, a flag for EVAL_BOOLEAN.
     */
    private <R> RFuture<R> write(RedisCommand<?> command, String script, Object key, Object value, long ttl, long maxIdle) {
        checkKey(key);
        checkValue(value);
        return RedissonMapCache.eval(this, getName(key), null, codec, command, script, null, encodeMapKey(key), encodeMapValue(value), ttl, maxIdle);
    }

    @Override
    @SuppressWarnings("unchecked")
    public RFuture<V> getAsync(Object key) {
        checkKey(key);
        RFuture<List<Object>> f = RedissonMapCache.eval(this, getName(key), null, codec, RedissonMapCache.EVAL_ENTRY, RedissonMapCache.GET, null, encodeMapKey(key));
        // The GET script replies with a list whose first element is the value, or with null when
        // it has nothing to return, and null becomes a null result.
        return map(f, r -> r == null ? null : (V) r.get(0));
    }

    @Override
    protected RFuture<V> putOperationAsync(K key, V value) {
        // The untimed puts pass 0 for both limits to the same scripts the timed variants use.
        return write(RedisCommands.EVAL_MAP_VALUE, RedissonMapCache.PUT, key, value, 0, 0);
    }

    @Override
    protected RFuture<Boolean> fastPutOperationAsync(K key, V value) {
        return write(RedisCommands.EVAL_BOOLEAN, RedissonMapCache.FAST_PUT, key, value, 0, 0);
    }

    @Override
    public RFuture<V> putIfAbsentAsync(K key, V value) {
        return write(RedisCommands.EVAL_MAP_VALUE, RedissonMapCache.PUT_IF_ABSENT, key, value, 0, 0);
    }

    @Override
    public RFuture<Boolean> fastPutIfAbsentAsync(K key, V value) {
        return write(RedisCommands.EVAL_BOOLEAN, RedissonMapCache.FAST_PUT_IF_ABSENT, key, value, 0, 0);
    }

    @Override
    public RFuture<V> putAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        // Limits are converted to milliseconds before sending: 2 SECONDS becomes 2000, and
        // TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing.
        return write(RedisCommands.EVAL_MAP_VALUE, RedissonMapCache.PUT, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
    }

    @Override
    public RFuture<Boolean> fastPutAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return write(RedisCommands.EVAL_BOOLEAN, RedissonMapCache.FAST_PUT, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
    }

    @Override
    public RFuture<V> putIfAbsentAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return write(RedisCommands.EVAL_MAP_VALUE, RedissonMapCache.PUT_IF_ABSENT, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
    }

    @Override
    public RFuture<Boolean> fastPutIfAbsentAsync(K key, V value, long ttl, TimeUnit ttlUnit, long maxIdleTime, TimeUnit maxIdleUnit) {
        return write(RedisCommands.EVAL_BOOLEAN, RedissonMapCache.FAST_PUT_IF_ABSENT, key, value, ttlUnit.toMillis(ttl), maxIdleUnit.toMillis(maxIdleTime));
    }

}
