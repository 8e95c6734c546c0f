/*
 * Checks the cluster admin helpers without a server. The first test covers argument checks in the
 * ClusterNodes builder and in ClusterManagementTool, each expected to throw
 * IllegalArgumentException. The second checks how ClusterAdmin counts replicas per master before
 * choosing where a new replica goes.
 */
package org.redisson.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.redisson.cluster.ClusterNodeInfo.Flag;

public class ClusterAdminTest {

    @Test
    public void argumentsAreRejected() {
        String a = "redis://127.0.0.1:1";
        // The calls fail on a master added twice and on a master listed as its own slave.
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).master(a));
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).withSlaves(a));
        // The same slave address is given to two masters.
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).withSlaves("redis://b:1").master("redis://c:1").withSlaves("redis://b:1"));
        // A plan with one master and one slave is refused by createCluster.
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.createCluster(ClusterNodes.create().master(a).withSlaves("redis://b:1")));
        // Each operation is given the same node as both ends; for removeNode the second address
        // differs only by a leading space.
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.addSlaveNode(a, a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.removeNode(a, " " + a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.addMasterNode(a, a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.moveSlots(a, a, 1));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.moveSlotsRange(a, a, 1, 2));
    }

    /**
     * Builds a node with one flag; slaveOf is null for masters and names the master for replicas.
     */
    static ClusterNodeInfo node(String id, Flag flag, String slaveOf) {
        ClusterNodeInfo node = new ClusterNodeInfo(id);
        node.addFlag(flag);
        node.setSlaveOf(slaveOf);
        return node;
    }

    // a new replica goes to the master with the fewest replicas, which may have none; a failed master takes none
    @Test
    public void replicasAreCountedForEveryLiveMaster() {
        ClusterNodeInfo failed = node("m3", Flag.MASTER, null);
        failed.addFlag(Flag.FAIL);
        List<MasterSlaveCount> counts = new ArrayList<>(new ClusterAdmin().countSlaves(Arrays.asList(
                node("m1", Flag.MASTER, null), node("r1", Flag.SLAVE, "m1"), node("m2", Flag.MASTER, null), failed)).values());
        // Sorting puts the fewest replicas first: m2 with 0 before m1 with 1, while the failed m3
        // is left out, so there are only two counts.
        Collections.sort(counts);
        assertEquals(Arrays.asList("m2", "m1"), Arrays.asList(counts.get(0).masterId, counts.get(1).masterId));
        assertEquals(2, counts.size());
    }

}
