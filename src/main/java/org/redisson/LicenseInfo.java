/*
 * Plain mutable holder of license fields with getters and setters and no checks or logic of its
 * own, so every field keeps its Java default (0, false or null) until something assigns it.
 */
package org.redisson;

public class LicenseInfo {

    private long type;
    private int nodes;
    private long expiry;
    private int graceDays;
    private String hash;
    private boolean offline;

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public int getNodes() {
        return nodes;
    }

    public void setNodes(int nodes) {
        this.nodes = nodes;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public int getGraceDays() {
        return graceDays;
    }

    public void setGraceDays(int graceDays) {
        this.graceDays = graceDays;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isOffline() {
        return offline;
    }

}
