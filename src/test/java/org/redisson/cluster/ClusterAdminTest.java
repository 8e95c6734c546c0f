package org.redisson.cluster;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ClusterAdminTest {

    @Test
    public void argumentsAreRejected() {
        String a = "redis://127.0.0.1:1";
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).master(a));
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).withSlaves(a));
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).withSlaves("redis://b:1").master("redis://c:1").withSlaves("redis://b:1"));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.createCluster(ClusterNodes.create().master(a).withSlaves("redis://b:1")));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.addSlaveNode(a, a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.removeNode(a, " " + a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.addMasterNode(a, a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.moveSlots(a, a, 1));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.moveSlotsRange(a, a, 1, 2));
    }

}
