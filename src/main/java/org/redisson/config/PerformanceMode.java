/*
 * Selects whether commands to a node use pooled connections one at a time or are pipelined in
 * batches.
 */
package org.redisson.config;

public enum PerformanceMode {

    /** each command takes a pooled connection of its own and gives it back */
    NORMAL,

    /** commands are queued on the node and sent together as one pipeline */
    PIPELINED

}
