/*
 * Chooses one node entry from a list of candidates.
 */
package org.redisson.connection.balancer;

import java.util.List;

import org.redisson.connection.NodeEntry;

public interface LoadBalancer {

    NodeEntry getEntry(List<NodeEntry> entries);

}
