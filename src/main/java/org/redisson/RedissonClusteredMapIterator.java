/*
 * Iterates a clustered map by scanning its per-slot hashes one at a time. The constructor starts
 * on the first node slot, iterator() scans the current hash with the cursor it is given, and
 * tryAgain() moves on to the next hash until none remain. Writes made through the iterator go back
 * to the map, so they route by key like any other call.
 */
package org.redisson;

import java.util.Iterator;
import java.util.Set;

import org.redisson.client.RedisClient;
import org.redisson.client.protocol.decoder.MapScanResult;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.ClusterSlotGenerator;

public class RedissonClusteredMapIterator<V> extends RedissonBaseMapIterator<V> {

    /**
     * Node slots from the slot generator; they are walked once, in this set's iteration order.
     */
    private final Set<ClusterNodeSlot> names;

    private final String pattern;

    private final Iterator<ClusterNodeSlot> namesIterator;

    /**
     * Name of the hash being scanned; it changes only when tryAgain() moves to the next slot.
     */
    private String currentName;
    private final int count;

    private final RedissonMap<Object, Object> map;

    @Override
    protected MapScanResult<Object, Object> iterator(RedisClient client, long nextIterPos) {
        // Scans only the current hash, from the cursor position the base iterator passes in.
        return map.scanIterator(currentName, client, nextIterPos, pattern, count);
    }

    public RedissonClusteredMapIterator(String name, ClusterSlotGenerator slotGenerator, RedissonMap<?, ?> map, String pattern, int slots, int count) {
        super();
        this.pattern = pattern;
        this.map = (RedissonMap<Object, Object>) map;
        this.names = slotGenerator.createNodes(name, slots);
        this.namesIterator = names.iterator();
        // Calls next() without checking hasNext(), so createNodes must return at least one node
        // slot or construction fails.
        this.currentName = namesIterator.next().getNodeAddress();
        this.count = count;
    }

    @Override
    protected Object put(java.util.Map.Entry<Object, Object> entry, Object value) {
        // Writes through the map, which picks the owning hash from the key itself.
        return map.put(entry.getKey(), value);
    }

    @Override
    protected void remove(java.util.Map.Entry<Object, Object> entry) {
        // fastRemove routes by key, so the delete reaches the hash that holds the entry.
        map.fastRemove(entry.getKey());
    }

    @Override
    protected boolean tryAgain() {
        // Returning false tells the base iterator that every hash has been scanned.
        if (!namesIterator.hasNext()) {
            return false;
        }

        currentName = namesIterator.next().getNodeAddress();
        return true;
    }

}
