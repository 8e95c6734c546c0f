package org.redisson.config;

import java.util.concurrent.ThreadLocalRandom;

import org.redisson.connection.balancer.LoadBalancer;

public class MasterSlaveServersConfig {

    private String password;
    private int masterConnectionMinimumIdleSize = 4;
    private int masterConnectionPoolSize = 32;
    private long failedSlaveCheckInterval = 180000;
    private long failedSlaveReconnectionInterval = 3000;
    private int connectTimeout = 10000;
    private int timeout = 3000;
    private PerformanceMode performanceMode = PerformanceMode.NORMAL;
    private LoadBalancer loadBalancer = entries -> entries.get(ThreadLocalRandom.current().nextInt(entries.size()));

    public String getPassword() {
        return password;
    }

    public MasterSlaveServersConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public int getMasterConnectionMinimumIdleSize() {
        return masterConnectionMinimumIdleSize;
    }

    public MasterSlaveServersConfig setMasterConnectionMinimumIdleSize(int size) {
        this.masterConnectionMinimumIdleSize = size;
        return this;
    }

    public int getMasterConnectionPoolSize() {
        return masterConnectionPoolSize;
    }

    public MasterSlaveServersConfig setMasterConnectionPoolSize(int size) {
        this.masterConnectionPoolSize = size;
        return this;
    }

    public long getFailedSlaveCheckInterval() {
        return failedSlaveCheckInterval;
    }

    public MasterSlaveServersConfig setFailedSlaveCheckInterval(long interval) {
        this.failedSlaveCheckInterval = interval;
        return this;
    }

    public long getFailedSlaveReconnectionInterval() {
        return failedSlaveReconnectionInterval;
    }

    public MasterSlaveServersConfig setFailedSlaveReconnectionInterval(long interval) {
        this.failedSlaveReconnectionInterval = interval;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public MasterSlaveServersConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public MasterSlaveServersConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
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

    public MasterSlaveServersConfig setLoadBalancer(LoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;
        return this;
    }

}
