/*
 * Freezes and unfreezes a node under the entry's monitor, so the check and the set happen
 * together. The first reason wins, and only that same reason unfreezes the node: frozen for A,
 * unfreeze(B) returns false and the node stays frozen. Unfreezing also clears the failure start
 * time.
 */
package org.redisson.connection;

import org.redisson.FreezeReason;

public class NodeFreezer {

    public boolean freeze(NodeEntry entry, FreezeReason reason) {
        synchronized (entry) {
            if (entry.isFreezed()) {
                return false;
            }
            entry.setFreezeReason(reason);
            return true;
        }
    }

    public boolean unfreeze(NodeEntry entry, FreezeReason reason) {
        synchronized (entry) {
            if (entry.getFreezeReason() != reason) {
                return false;
            }
            entry.setFreezeReason(null);
            entry.resetFirstFail();
            return true;
        }
    }

}
