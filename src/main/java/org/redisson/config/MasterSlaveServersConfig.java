/*
 * Pool and failure-handling settings shared by the single and cluster server configs, with
 * defaults in place; only the performance mode has a setter, and it returns this typed as
 * MasterSlaveServersConfig, so chaining from a subclass loses the subclass type.
 */
package org.redisson.config;

import java.util.concurrent.ThreadLocalRandom;

import org.redisson.connection.balancer.LoadBalancer;

public class MasterSlaveServersConfig {

    private String password;
    private int masterConnectionMinimumIdleSize = 4;
    private int masterConnectionPoolSize = 32;
    /**
     * Milliseconds (180000 is three minutes) a node must keep failing before NodeEntry.isFailed
     * reports it.
     */
    private long failedSlaveCheckInterval = 180000;
    private long failedSlaveReconnectionInterval = 3000;
    private PerformanceMode performanceMode = PerformanceMode.NORMAL;
    /**
     * The default picks an entry uniformly at random: with three entries the index is 0, 1 or 2,
     * and an empty list makes nextInt throw IllegalArgumentException.
     */
    private LoadBalancer loadBalancer = entries -> entries.get(ThreadLocalRandom.current().nextInt(entries.size()));

    public String getPassword() {
        return password;
    }

    public int getMasterConnectionMinimumIdleSize() {
        return masterConnectionMinimumIdleSize;
    }

    public int getMasterConnectionPoolSize() {
        return masterConnectionPoolSize;
    }

    public long getFailedSlaveCheckInterval() {
        return failedSlaveCheckInterval;
    }

    public long getFailedSlaveReconnectionInterval() {
        return failedSlaveReconnectionInterval;
    }

    public PerformanceMode getPerformanceMode() {
        return performanceMode;
    }

    public MasterSlaveServersConfig setPerformanceMode(PerformanceMode performanceMode) {
        this.performanceMode = performanceMode;
        return this;
    }

    public LoadBalancer getLoadBalancer() {
        return loadBalancer;
    }

}
