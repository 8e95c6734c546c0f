/*
 * Receives connection events; a node going down is only logged at warn level with its address, and
 * nothing else is done.
 */
package org.redisson.connection;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionEventsHub {

    private static final Logger log = LoggerFactory.getLogger(ConnectionEventsHub.class);

    public void fireNodeDown(InetSocketAddress address) {
        log.warn("node {} is down", address);
    }

}
