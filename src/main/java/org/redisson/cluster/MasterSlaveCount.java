/*
 * Pairs a master node id with its replica count, so that sorting puts a master with the fewest
 * replicas first.
 */
package org.redisson.cluster;

public class MasterSlaveCount implements Comparable<MasterSlaveCount> {
    int slaveCount;
    String masterId;
    
    public MasterSlaveCount(String masterId) {
        this.masterId = masterId;
    }
    
    @Override
    public int compareTo(MasterSlaveCount o) {
        if (o.masterId.equals(masterId)) {
            return 0;
        }
        return slaveCount - o.slaveCount;
    }
}
