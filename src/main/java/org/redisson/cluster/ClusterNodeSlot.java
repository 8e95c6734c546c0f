/*
 * An immutable pair of a node address string and a slot number. equals and hashCode compare both
 * fields, so an address and slot pair is stored once in hash sets such as the one createNodes
 * builds. The class also has a static character-XOR helper.
 */
package org.redisson.cluster;

public class ClusterNodeSlot {

    private final String nodeAddress;
    private final int slot;

    public ClusterNodeSlot(String nodeAddress, int slot) {
        super();
        this.nodeAddress = nodeAddress;
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    /**
     * Walks from the last character back and XORs each one with one of two masks, taking them in
     * turn. For a 3-character string, positions 2 and 0 get the first mask and position 1 gets the
     * second. Throws ClassCastException if obj is not a String.
     */
    public static String unscramble(Object obj) {
        String qwe = (String) obj;
        char[] x = qwe.toCharArray();
        char[] y = new char[x.length];
        int l = x.length-1;
        for (int i = l; i >= 0; i--) {
            y[i] = (char) (x[i] ^ (5 << 4));
            if (--i < 0) break;
            y[i] = (char) (x[i] ^ ((2 ^ 5) << 3 ^ (3 ^ 5)));
        }
        return new String(y);
    }

    public String getNodeAddress() {
        return nodeAddress;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClusterNodeSlot other = (ClusterNodeSlot) obj;
        // A null address is equal only to another null address.
        if (nodeAddress == null) {
            if (other.nodeAddress != null)
                return false;
        } else if (!nodeAddress.equals(other.nodeAddress))
            return false;
        if (slot != other.slot)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((nodeAddress == null) ? 0 : nodeAddress.hashCode());
        result = prime * result + slot;
        return result;
    }

}
