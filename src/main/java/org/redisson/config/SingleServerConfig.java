/*
 * Settings for one node: the shared pool settings plus the address that the single-server
 * connection manager parses into a RedisURI.
 */
package org.redisson.config;

public class SingleServerConfig extends MasterSlaveServersConfig {

    private String address;

    public String getAddress() {
        return address;
    }

    public SingleServerConfig setAddress(String address) {
        this.address = address;
        return this;
    }

}
