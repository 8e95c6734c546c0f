/*
 * Iterates a set stored under several slot keys by scanning them one at a time with cursor-based
 * scans. The base iterator calls iterator to fetch each page from currentName, and when that key
 * runs out it calls tryAgain, which moves currentName to the next slot key and resets the cursor.
 * Removal is passed to the wrapped scan source.
 */
package org.redisson;

import java.util.Iterator;
import java.util.Set;

import org.redisson.client.RedisClient;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.ClusterSlotGenerator;

/**
 * Iterates a set spread over cluster slot keys, scanning one key after another.
 *
 * @param <V> type of value
 */
public class RedissonClusteredSetIterator<V> extends RedissonBaseIterator<V>  {

    /**
     * Supplies both the scan pages and removal of members.
     */
    private final ScanIterator set;
    /**
     * The slot key whose scan is in progress; it changes only in tryAgain.
     */
    private String currentName;
    private final int count;
    private final String pattern;

    private final Set<ClusterNodeSlot> names;
    private final Iterator<ClusterNodeSlot> namesIterator;

    @Override
    protected boolean tryAgain() {
        // Each new key's scan must start from cursor 0; a cursor left from the previous key would
        // skip or repeat members.
        nextIterPos = 0;
        if (namesIterator.hasNext()) {
            currentName = namesIterator.next().getNodeAddress();
            return true;
        }
        return false;
    }

    @Override
    protected void remove(Object value) {
        set.remove(value);
    }

    @Override
    protected ScanResult<Object> iterator(RedisClient client, long nextIterPos) {
        return set.scanIterator(currentName, client, nextIterPos, pattern, count);
    }

    public RedissonClusteredSetIterator(String name, ClusterSlotGenerator slotGenerator, ScanIterator set, String pattern, int slots, int count) {
        this.pattern = pattern;
        this.set = set;
        this.names = slotGenerator.createNodes(name, slots);
        this.namesIterator = names.iterator();
        // Takes the first slot key at once, so the generator must return at least one node;
        // otherwise next throws NoSuchElementException.
        this.currentName = namesIterator.next().getNodeAddress();
        this.count = count;
    }


}
