/*
 * Splits a map of entries into one submap per node. Each entry's encoded key is hashed to a node
 * slot. The constructor records the set of distinct slots, and it also groups the entries by node
 * address. Callers go through getNodes and use each slot's address to get that node's entries with
 * getEntries.
 */
package org.redisson.cluster;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.redisson.RedissonObject;

public class ClusterEntryGrouping {

    final Set<ClusterNodeSlot> nodeSlots;
    final Map<String, Map<Object, Object>> entriesByNode;

    /**
     * Walks from the last character back to the first and XORs each one with one of two fixed
     * masks, taking them in turn. Which mask a character gets depends on its distance from the
     * end, not from the start. Throws ClassCastException if obj is not a String.
     */
    public static String unscramble(Object obj) {
        String qwe = (String) obj;
        char[] x = qwe.toCharArray();
        char[] y = new char[x.length];
        int l = x.length-1;
        for (int i = l; i >= 0; i--) {
            y[i] = (char) (x[i] ^ ((2 ^ 5) << 4 ^ 5));
            if (--i < 0) break;
            y[i] = (char) (x[i] ^ ((2 ^ 5) << 4 ^ (2 << 2 ^ 1)));
        }
        return new String(y);
    }

    public Set<ClusterNodeSlot> getNodes() {
        return nodeSlots;
    }

    /**
     * Returns null for an address that no entry was mapped to.
     */
    public Map<Object, Object> getEntries(String nodeAddress) {
        return entriesByNode.get(nodeAddress);
    }
    
    public ClusterEntryGrouping(RedissonObject object, Map<?,?> entries, ClusterSlotGenerator slotGenerator, int nodeCount) {
        this.nodeSlots = new HashSet<>(entries.size());
        this.entriesByNode = new HashMap<>(entries.size());
        for (Map.Entry<?, ?> entry : entries.entrySet()) {
            // nodeByBuffer releases the encoded key buffer once it has hashed it, so the buffer
            // must not be touched after this call.
            ClusterNodeSlot nodeSlot = slotGenerator.nodeByBuffer(object.getName(), nodeCount, object.encodeMapKey(entry.getKey()));
            nodeSlots.add(nodeSlot);
            // Keys that land on the same address share one submap. The submap is created the first
            // time that address is seen.
            Map<Object, Object> nodeEntries = entriesByNode.get(nodeSlot.getNodeAddress());
            if (nodeEntries == null) {
                nodeEntries = new HashMap<>();
                entriesByNode.put(nodeSlot.getNodeAddress(), nodeEntries);
            }
            nodeEntries.put(entry.getKey(), entry.getValue());
        }
    }
    
}
