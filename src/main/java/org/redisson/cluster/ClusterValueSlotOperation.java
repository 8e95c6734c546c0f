/*
 * A NodeKeyMapping that places each item by hashing its value encoding instead of its map-key
 * encoding, with the same generator and node count. Both constructors pass their arguments
 * straight through, and the second one also forwards includeAllNodes.
 */
package org.redisson.cluster;

import java.util.Collection;

import org.redisson.RedissonObject;

public class ClusterValueSlotOperation extends NodeKeyMapping {

    public ClusterValueSlotOperation(RedissonObject object, Collection<?> keys, ClusterSlotGenerator slotGenerator, int nodeCount) {
        super(object, keys, slotGenerator, nodeCount);
    }

    public ClusterValueSlotOperation(RedissonObject object, Collection<?> keys, ClusterSlotGenerator slotGenerator, int nodeCount, boolean includeAllNodes) {
        super(object, keys, slotGenerator, nodeCount, includeAllNodes);
    }

    @Override
    protected ClusterNodeSlot createEntry(RedissonObject object, ClusterSlotGenerator slotGenerator, Object key, int nodeCount) {
        // nodeByBuffer releases the buffer returned by encodeMapValue once it has hashed it.
        return slotGenerator.nodeByBuffer(object.getName(), nodeCount, object.encodeMapValue(key));
    }

}
