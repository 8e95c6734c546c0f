/*
 * Cluster settings on top of the shared pool settings: seed node addresses, appended in call order
 * with duplicates kept, and a scan interval that defaults to 5000.
 */
package org.redisson.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClusterServersConfig extends MasterSlaveServersConfig {

    private List<String> nodeAddresses = new ArrayList<>();
    private int scanInterval = 5000;

    public ClusterServersConfig addNodeAddress(String... addresses) {
        nodeAddresses.addAll(Arrays.asList(addresses));
        return this;
    }

    /**
     * Returns the live list, so changes made through it show in this config.
     */
    public List<String> getNodeAddresses() {
        return nodeAddresses;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public ClusterServersConfig setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
        return this;
    }

}
