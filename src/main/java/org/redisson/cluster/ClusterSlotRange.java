/*
 * An inclusive range of cluster hash slots that is immutable and compares by value, so it can
 * serve as a map key.
 */
package org.redisson.cluster;

public class ClusterSlotRange {

    private final int startSlot;
    private final int endSlot;

    public ClusterSlotRange(int startSlot, int endSlot) {
        this.startSlot = startSlot;
        this.endSlot = endSlot;
    }

    public int getStartSlot() {
        return startSlot;
    }

    public int getEndSlot() {
        return endSlot;
    }

    public int size() {
        // Both ends count, so the range 0 to 5460 holds 5461 slots.
        return endSlot - startSlot + 1;
    }

    public boolean isOwn(int slot) {
        // Inclusive on both ends, so a range of 42 to 42 owns slot 42 alone.
        return slot >= startSlot && slot <= endSlot;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only the two ends.
        return 31 * startSlot + endSlot;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClusterSlotRange && ((ClusterSlotRange) obj).startSlot == startSlot
                && ((ClusterSlotRange) obj).endSlot == endSlot;
    }

    @Override
    public String toString() {
        return "[" + startSlot + "-" + endSlot + "]";
    }

}
