/*
 * Builds one Netty Bootstrap up front and reuses it for every connection. Each new channel gets a
 * CommandEncoder and CommandDecoder that share the decoder's queue, and joins a ChannelGroup so
 * shutdown can close all channels at once. connect fails the future on a socket error; otherwise
 * it wraps the channel with the given factory and, when a password is set, completes only after
 * AUTH succeeds, closing the connection if AUTH fails. Shutdown closes the channels first and then
 * stops the event loop, but only when this client created it.
 */
package org.redisson.client;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import org.redisson.api.RFuture;
import org.redisson.client.handler.CommandDecoder;
import org.redisson.client.handler.CommandEncoder;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * Opens connections to one Redis node. Without a group in its config it runs its own event loop,
 * stopped by shutdown.
 */
public class RedisClient {

    private final RedisClientConfig config;
    private final EventLoopGroup group;
    private final boolean ownGroup;
    private final InetSocketAddress addr;
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Bootstrap bootstrap;

    private RedisClient(RedisClientConfig config) {
        this.config = config;
        ownGroup = config.getGroup() == null;
        // An owned loop has one thread; a group from the config is used as is and is never shut
        // down here.
        group = ownGroup ? new NioEventLoopGroup(1) : config.getGroup();
        // The address is built once from host and port, so every connect reuses the same resolved
        // address.
        addr = new InetSocketAddress(config.getAddress().getHost(), config.getAddress().getPort());
        bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeout())
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        CommandDecoder decoder = new CommandDecoder();
                        // Each channel gets a new decoder, and its encoder is given that decoder's
                        // queue, so both share the same per-channel state.
                        ch.pipeline().addLast(new CommandEncoder(decoder.getQueue()), decoder);
                        // DefaultChannelGroup removes channels once they close, so shutdown
                        // reaches only open ones.
                        channels.add(ch);
                    }
                });
    }

    public static RedisClient create(RedisClientConfig config) {
        return new RedisClient(config);
    }

    public RedisConnection connect() {
        // Blocks the calling thread until the connection, AUTH included, is ready or has failed.
        return connectAsync().join();
    }

    public RFuture<RedisConnection> connectAsync() {
        return connect(RedisConnection::new);
    }

    public RFuture<RedisPubSubConnection> connectPubSubAsync() {
        return connect(RedisPubSubConnection::new);
    }

    private <C extends RedisConnection> RFuture<C> connect(BiFunction<RedisClient, Channel, C> factory) {
        RPromise<C> promise = new RedissonPromise<>();
        bootstrap.connect(addr).addListener((ChannelFuture f) -> {
            if (!f.isSuccess()) {
                // The configured address goes in the message and the Netty cause is kept as the
                // cause.
                promise.tryFailure(new RedisConnectionException("Unable to connect to: " + config.getAddress(), f.cause()));
                return;
            }
            C connection = factory.apply(this, f.channel());
            // Without a password, the connection is handed out as soon as the socket connects.
            if (config.getPassword() == null) {
                promise.trySuccess(connection);
                return;
            }
            // The promise completes only after AUTH answers; on error the channel is closed and
            // the AUTH error is passed on.
            connection.async(RedisCommands.AUTH, config.getPassword()).onComplete((r, e) -> {
                if (e != null) {
                    connection.closeAsync();
                    promise.tryFailure(e);
                } else {
                    promise.trySuccess(connection);
                }
            });
        });
        return promise;
    }

    public RFuture<Void> shutdownAsync() {
        RPromise<Void> promise = new RedissonPromise<>();
        // The group future completes once every channel has closed, whether or not each close
        // succeeded; only then is an owned loop stopped, with no quiet period and at most 2
        // seconds to finish.
        channels.close().addListener(f -> {
            if (ownGroup) {
                group.shutdownGracefully(0, 2, TimeUnit.SECONDS).addListener(g -> promise.trySuccess(null));
            } else {
                promise.trySuccess(null);
            }
        });
        return promise;
    }

    public void shutdown() {
        shutdownAsync().join();
    }

    public InetSocketAddress getAddr() {
        return addr;
    }

    public RedisClientConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "[addr=" + config.getAddress() + "]";
    }

}
