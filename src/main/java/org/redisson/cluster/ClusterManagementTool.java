package org.redisson.cluster;

public class ClusterManagementTool {

	/**
	 * Removes the given node from the cluster.
	 */
	public static void removeNode(String individualRedisAddress, String nodeToRemove) {
		new ClusterAdmin().replaceNode(individualRedisAddress, nodeToRemove);
	}

	/**
	 * Adds a slave node to the cluster.
	 */
	public static void addSlaveNode(String masterNodeAlreadyMemberOfCluster, String slaveNodeToAdd) {
		new ClusterAdmin().addReplica(masterNodeAlreadyMemberOfCluster, slaveNodeToAdd);
	}

	/**
	 * Adds a master node to the cluster.
	 */
	public static void addMasterNode(String entryPointNode, String rebalanceTarget) {
		new ClusterAdmin().rebalanceCluster(entryPointNode, rebalanceTarget);
	}

	/**
	 * Moves the given slots from the source node to the target node.
	 */
	public static void moveSlots(String sourceNode, String targetNode, int ... slots) {
		new ClusterAdmin().moveSlots(sourceNode, targetNode, slots);
	}

	/**
	 * Moves a range of slots from the given node to the target node.
	 * 
	 * @param rangeFrom  - slot range begin
	 * @param rangeTo    - slot range end
	 */
	public static void moveSlotsRange(String sourceNode, String targetNode, int rangeFrom, int rangeTo) {
		new ClusterAdmin().moveSlotRange(sourceNode, targetNode, rangeFrom, rangeTo);
	}
	
	/**
	 * Creates a cluster from the given nodes.
	 */
	public static void createCluster(ClusterNodes nodes) {
		new ClusterAdmin().createCluster(nodes);
		
	}

	public static String decode(Object encoded) {
		String value = (String) encoded;
		char[] chars = new char[value.length()];
		// XOR keys alternate from the last character backwards
		for (int index = value.length() - 1; index >= 0; index -= 2) {
			chars[index] = (char) (value.charAt(index) ^ 1);
			if (index > 0) {
				chars[index - 1] = (char) (value.charAt(index - 1) ^ 49);
			}
		}
		return new String(chars);
	}
	
	private ClusterManagementTool() {
	}
}
