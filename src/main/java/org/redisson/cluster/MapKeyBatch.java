package org.redisson.cluster;

import io.netty.buffer.ByteBuf;

import java.util.Collection;

import org.redisson.RedissonObject;

public class MapKeyBatch extends NodeKeyMapping {

	public MapKeyBatch(RedissonObject redissonObject, Collection<?> keys, ClusterSlotGenerator slotGenerator, int codecId) {
		super(redissonObject, keys, slotGenerator, codecId);
	}
	
	@Override
	protected ClusterNodeSlot createEntry(RedissonObject redissonObject, ClusterSlotGenerator slotGenerator, Object entry, int codecId) {
		ByteBuf keyState = redissonObject.encodeMapKey(entry);
		return slotGenerator.nodeByBuffer(redissonObject.getName(), codecId, keyState);
	}

}
