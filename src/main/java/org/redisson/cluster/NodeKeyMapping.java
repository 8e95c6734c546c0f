/*
 * Groups a collection of keys by the node slot each maps to, using the subclass's createEntry, and
 * records the set of distinct node slots. That set can also be seeded with every node slot of the
 * object's name, and it is meant to feed multi-node operations, while getKeysOfSlot returns the
 * keys routed to one node address.
 */
package org.redisson.cluster;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.redisson.RedissonObject;

public abstract class NodeKeyMapping {

	/**
	 * Keyed by node address; each LinkedHashSet keeps keys in input order and drops repeats.
	 */
	private final Map<String, Set<Object>> keysBySlot;
	private final Set<ClusterNodeSlot> nodeEntries;

	public NodeKeyMapping(RedissonObject redissonObject, Collection<?> keys, ClusterSlotGenerator slotGenerator,
			int slots) {
		this(redissonObject, keys, slotGenerator, slots, false);
	}

	public NodeKeyMapping(RedissonObject redissonObject, Collection<?> keys, ClusterSlotGenerator slotGenerator,
			int slots, boolean includeAllNodes) {
		this.nodeEntries = new HashSet<>(keys.size());
		// With includeAllNodes, node slots that receive no key are still included.
		if (includeAllNodes) {
			nodeEntries.addAll(slotGenerator.createNodes(redissonObject.getName(), slots));
		}
		this.keysBySlot = new HashMap<>(slots);
		for (Object entry : keys) {
			// createEntry runs inside this constructor, before subclass fields are assigned, so
			// implementations must rely only on their parameters.
			ClusterNodeSlot nodeEntry = createEntry(redissonObject, slotGenerator, entry, slots);
			nodeEntries.add(nodeEntry);
			String nodeAddress = nodeEntry.getNodeAddress();
			Set<Object> set = keysBySlot.get(nodeAddress);
			if (set == null) {
				set = new LinkedHashSet<>();
				keysBySlot.put(nodeEntry.getNodeAddress(), set);
			}
			set.add(entry);
		}
	}

	protected abstract ClusterNodeSlot createEntry(RedissonObject redissonObject, ClusterSlotGenerator slotGenerator,
			Object entry, int slots);

	public Set<ClusterNodeSlot> getNodeEntries() {
		return nodeEntries;
	}

	public static String decode(Object encoded) {
		String value = (String) encoded;
		char[] chars = new char[value.length()];
		// XOR keys alternate from the last character backwards
		for (int index = value.length() - 1; index >= 0; index -= 2) {
			chars[index] = (char) (value.charAt(index) ^ 30);
			if (index > 0) {
				chars[index - 1] = (char) (value.charAt(index - 1) ^ 52);
			}
		}
		return new String(chars);
	}

	public Set<Object> getKeysOfSlot(String nodeAddress) {
		// Returns null for an address that no key was mapped to.
		return keysBySlot.get(nodeAddress);
	}
}
