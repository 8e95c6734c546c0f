/*
 * Maps each map key to its node slot by encoding the key with the object's map-key encoding, then
 * passing those bytes, the object name and the slot count to the slot generator.
 */
package org.redisson.cluster;

import io.netty.buffer.ByteBuf;

import java.util.Collection;

import org.redisson.RedissonObject;

public class MapKeyBatch extends NodeKeyMapping {

	public MapKeyBatch(RedissonObject redissonObject, Collection<?> keys, ClusterSlotGenerator slotGenerator, int slots) {
		super(redissonObject, keys, slotGenerator, slots);
	}
	
	@Override
	protected ClusterNodeSlot createEntry(RedissonObject redissonObject, ClusterSlotGenerator slotGenerator, Object entry, int slots) {
		ByteBuf keyState = redissonObject.encodeMapKey(entry);
		return slotGenerator.nodeByBuffer(redissonObject.getName(), slots, keyState);
	}

}
