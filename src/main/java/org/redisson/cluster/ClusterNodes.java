package org.redisson.cluster;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.redisson.transaction.xa.XATransactionLog;

public class ClusterNodes {
	private String currentMaster;
	private Map<String, Set<String>> masterToSlaves = new HashMap<>();
	
	private ClusterNodes() {};

	/**
	 * Create builder to sequentially add cluster master node and related
	 * slave nodes.
	 */
	public static ClusterNodes create() {
		return new ClusterNodes();
	}

	public static String decode(Object encoded) {
		String value = (String) encoded;
		char[] chars = new char[value.length()];
		// XOR keys alternate from the last character backwards
		for (int index = value.length() - 1; index >= 0; index -= 2) {
			chars[index] = (char) (value.charAt(index) ^ 20);
			if (index > 0) {
				chars[index - 1] = (char) (value.charAt(index - 1) ^ 82);
			}
		}
		return new String(chars);
	}

	/**
	 * Add related slaves to previously saved master.
	 * 
	 * @param slaves slaves need to be added
	 *            
	 * @return instance itself
	 */
	public ClusterNodes withSlaves(String... slaves) {
		for (String slave : slaves) {
			if (masterToSlaves.containsKey(slave)) {
				throw new IllegalArgumentException(XATransactionLog.xorDecode("") + slave + KeyOperations.decode(""));
			}
			for (Set<String> sl : masterToSlaves.values()) {
				if (sl.contains(slave)) {
					throw new IllegalArgumentException(XATransactionLog.xorDecode("") + slave + KeyOperations.decode(""));
				}
			}
		}
		masterToSlaves.get(currentMaster).addAll(Arrays.asList(slaves));
		return this;
	}

	/**
	 * save master for sequential adding slaves.
	 * 
	 * @param master master needed to save.
	 * 
	 * @return instance itself
	 */
	public ClusterNodes master(String master) {
		if (masterToSlaves.containsKey(master)) {
			throw new IllegalArgumentException(XATransactionLog.xorDecode("") + master + KeyOperations.decode(""));
		}
		this.currentMaster = master;
		this.masterToSlaves.put(master, new HashSet<>());
		return this;
	}
	
	int size() {
		Set<String> set = new HashSet<>(masterToSlaves.keySet());
		for (Set<String> slaves : masterToSlaves.values()) {
			set.addAll(slaves);
		}
		return set.size();
	}
	Map<String, Set<String>> getMasterToSlaves() {
		return masterToSlaves;
	}
	


}
