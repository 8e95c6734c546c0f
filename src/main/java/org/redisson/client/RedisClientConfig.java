/*
 * Fluent setters that return this collect what RedisClient reads: the node address, an optional
 * event loop group and an optional password. The connect and command timeouts are fixed at 10000
 * ms each and have getters only.
 */
package org.redisson.client;

import java.util.concurrent.ExecutorService;

import io.netty.channel.EventLoopGroup;
import io.netty.util.Timer;

import org.redisson.misc.RedisURI;

public class RedisClientConfig {

    private RedisURI address;
    /**
     * Null makes RedisClient create and own its own loop.
     */
    private EventLoopGroup group;
    private ExecutorService executor;
    private Timer timer;
    /**
     * Null makes connect skip AUTH.
     */
    private String password;
    private final int connectTimeout = 10000;
    private final int commandTimeout = 10000;

    public RedisURI getAddress() {
        return address;
    }

    public RedisClientConfig setAddress(RedisURI address) {
        this.address = address;
        return this;
    }

    public EventLoopGroup getGroup() {
        return group;
    }

    public RedisClientConfig setGroup(EventLoopGroup group) {
        this.group = group;
        return this;
    }

    public RedisClientConfig setExecutor(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public RedisClientConfig setTimer(Timer timer) {
        this.timer = timer;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public RedisClientConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getCommandTimeout() {
        return commandTimeout;
    }

}
