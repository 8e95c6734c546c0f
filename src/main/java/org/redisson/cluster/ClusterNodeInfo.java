/*
 * Holds one cluster node's state: its id, address, flags, master, known nodes, replica addresses
 * and owned hash slots. Owned slots are kept both as a set of ranges and as a BitSet. The
 * slot-range methods update both forms together, while addSlots and removeSlots change only the
 * BitSet. Equality depends on the node id alone, so an instance stays findable in hash sets while
 * its mutable fields change.
 */
package org.redisson.cluster;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.redisson.misc.RedisURI;

public class ClusterNodeInfo {

    public enum Flag {
        NOFLAGS, SLAVE, MASTER, MYSELF, FAIL, PFAIL, HANDSHAKE, NOADDR, NOFAILOVER;

        /**
         * Matches names ignoring case. For example, "master" gives MASTER. Text that matches no
         * name gives NOFLAGS, except "fail?", which gives PFAIL.
         */
        public static Flag of(String name) {
            for (Flag f : values()) {
                if (f.name().equalsIgnoreCase(name)) {
                    return f;
                }
            }
            return "fail?".equals(name) ? PFAIL : NOFLAGS;
        }
    }

    private final String nodeId;
    private final Set<RedisURI> nodes = new HashSet<>();
    private final Set<RedisURI> slaves = new HashSet<>();
    private final Set<RedisURI> failedSlaves = new HashSet<>();
    private final Set<ClusterSlotRange> slotRanges = new HashSet<>();
    /**
     * Bit i is set when this node owns slot i.
     */
    private final BitSet slots = new BitSet();
    private RedisURI master;
    
    private ClusterConnectionManager.NodeState state = ClusterConnectionManager.NodeState.DEFAULT;
    private boolean failed;
    private ClusterNodeInfo parent;

    private RedisURI address;
    private final Set<Flag> flags = EnumSet.noneOf(Flag.class);
    private String slaveOf;

    public ClusterNodeInfo(String nodeId) {
        super();
        this.nodeId = nodeId;
    }

    /**
     * Same backward alternating-XOR walk as the other unscramble helpers, but with its own pair of
     * masks. Throws ClassCastException if obj is not a String.
     */
    public static String unscramble(Object obj) {
        String qwe = (String) obj;
        char[] x = qwe.toCharArray();
        char[] y = new char[x.length];
        int l = x.length-1;
        for (int i = l; i >= 0; i--) {
            y[i] = (char) (x[i] ^ ((2 ^ 5) << 4 ^ (2 << 2 ^ 3)));
            if (--i < 0) break;
            y[i] = (char) (x[i] ^ ((2 ^ 5) << 4 ^ 5 << 1));
        }
        return new String(y);
    }

    public Set<ClusterSlotRange> getSlotRanges() {
        return slotRanges;
    }
    
    /**
     * Returns the live BitSet, so any change made through it changes this node's slots.
     */
    public BitSet getSlots() {
        return slots;
    }

    public Iterable<Integer> iterateSlots() {
        // Use the returned Iterable for a single pass only. The stream behind it is created once,
        // when this method runs.
        return slots.stream()::iterator;
    }

    public BitSet getSlotsCopy() {
        // Callers can change this copy without affecting this node's slots.
        return (BitSet) slots.clone();
    }
    
    public int getSlotCount() {
        return slots.cardinality();
    }
    
    public boolean hasSlot(int slot) {
        return slots.get(slot);
    }
    
    public void removeSlots(BitSet slots) {
        // Clears every bit that is set in the argument. For example, owning {1,2,3} and removing
        // {2,9} leaves {1,3}.
        this.slots.andNot(slots);
    }
    
    public void addSlots(BitSet slots) {
        this.slots.or(slots);
    }
    
    public void addSlotRanges(Set<ClusterSlotRange> ranges) {
        for (ClusterSlotRange slotRange : ranges) {
            // The end slot is inclusive, so the range 0..5 sets six bits.
            for (int i = slotRange.getStartSlot(); i < slotRange.getEndSlot() + 1; i++) {
                slots.set(i);
            }
        }
        slotRanges.addAll(ranges);
    }

    public void removeSlotRanges(Set<ClusterSlotRange> ranges) {
        for (ClusterSlotRange slotRange : ranges) {
            // Clears bits across the whole range, even bits that an overlapping range still held
            // in slotRanges also covers.
            for (int i = slotRange.getStartSlot(); i < slotRange.getEndSlot() + 1; i++) {
                slots.clear(i);
            }
        }
        slotRanges.removeAll(ranges);
    }

    public String getNodeId() {
        return nodeId;
    }

    public RedisURI getAddress() {
        return address;
    }

    public void setAddress(RedisURI address) {
        this.address = address;
    }

    public boolean containsFlag(Flag flag) {
        return flags.contains(flag);
    }

    public void addFlag(Flag flag) {
        flags.add(flag);
    }

    public String getSlaveOf() {
        return slaveOf;
    }

    public void setSlaveOf(String slaveOf) {
        this.slaveOf = slaveOf;
    }

    public Set<RedisURI> getNodes() {
        // A read-only view: later addNode and removeNode calls still show through it.
        return Collections.unmodifiableSet(nodes);
    }

    public void addNode(RedisURI node) {
        nodes.add(node);
    }
    
    public void removeNode(RedisURI node) {
        // Also drops the address from slaves, but not from failedSlaves or master.
        nodes.remove(node);
        slaves.remove(node);
    }
    
    public RedisURI getMaster() {
        return master;
    }

    public void setMaster(RedisURI master) {
        this.master = master;
    }

    public Set<RedisURI> getSlaves() {
        return Collections.unmodifiableSet(slaves);
    }

    public void addSlave(RedisURI slave) {
        slaves.add(slave);
    }
    
    public void removeSlave(RedisURI slave) {
        slaves.remove(slave);
    }

    public Set<RedisURI> getFailedSlaveAddresses() {
        // Unlike getSlaves, this returns the mutable set itself, so callers can change the
        // failed-replica set directly.
        return failedSlaves;
    }
    
    public ClusterConnectionManager.NodeState getState() {
        return state;
    }

    public void setState(ClusterConnectionManager.NodeState state) {
        this.state = state;
    }
    
    public void setFailed(boolean failed) {
        this.failed = failed;
    }
    
    public boolean isFailed() {
        return failed;
    }
    
    public ClusterNodeInfo getParent() {
        return parent;
    }
    
    public void setParent(ClusterNodeInfo parent) {
        this.parent = parent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only nodeId, to match equals.
        result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClusterNodeInfo other = (ClusterNodeInfo) obj;
        if (nodeId == null) {
            if (other.nodeId != null)
                return false;
        } else if (!nodeId.equals(other.nodeId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Builds a summary of id, failed flag, master, nodes, replicas and slot ranges. The text
        // between fields comes from the KeyOperations and ClusterNodeSlot helpers.
        sb.append(KeyOperations.decode(""));
        sb.append(nodeId).append(ClusterNodeSlot.unscramble("")).append(failed)
                .append(KeyOperations.decode("")).append(master)
                .append(ClusterNodeSlot.unscramble("")).append(nodes)
                .append(KeyOperations.decode("")).append(slaves)
                .append(ClusterNodeSlot.unscramble("")).append(slotRanges)
                .append(KeyOperations.decode(""));
        return sb.toString();
    }
    
}
