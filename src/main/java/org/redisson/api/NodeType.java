/*
 * Tells a master node from a replica node.
 */
package org.redisson.api;

public enum NodeType {

    MASTER, SLAVE

}
