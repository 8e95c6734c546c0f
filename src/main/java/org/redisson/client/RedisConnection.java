/*
 * Wraps one Netty channel and ties itself to it through a channel attribute, so handlers can find
 * it with getFrom. Every command becomes a CommandData that carries a promise. send arms a timer
 * on the channel's event loop that fails the promise after the configured command timeout, and
 * cancels it once the promise completes either way. A failed write also fails the promise, so a
 * command ends by reply, timeout or send error, whichever comes first. The CommandsData overload
 * handles pipelines and completes the batch promise once every command's promise has completed.
 */
package org.redisson.client;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.ScheduledFuture;

import org.redisson.api.RFuture;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.CommandsData;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * One connection to a Redis node. Commands sent without a codec read their replies as text.
 */
public class RedisConnection {

    /**
     * AttributeKey.valueOf returns the same key for the same name, so every connection uses one
     * attribute.
     */
    private static final AttributeKey<RedisConnection> CONNECTION = AttributeKey.valueOf("redisConnection");

    private final RedisClient redisClient;
    private final Channel channel;
    private volatile boolean closed;

    public RedisConnection(RedisClient redisClient, Channel channel) {
        this.redisClient = redisClient;
        this.channel = channel;
        // Set in the constructor, so the channel points at the latest connection built on it.
        channel.attr(CONNECTION).set(this);
    }

    public static RedisConnection getFrom(Channel channel) {
        return channel.attr(CONNECTION).get();
    }

    public <T> T sync(RedisCommand<T> command, Object... params) {
        // The cast picks the codec overload; a null codec makes the reply read as text.
        return sync((Codec) null, command, params);
    }

    public <T, R> R sync(Codec codec, RedisCommand<T> command, Object... params) {
        RFuture<R> future = async(codec, command, params);
        // Blocks until the reply, the timeout or a send failure.
        return future.join();
    }

    public <T> RFuture<T> async(RedisCommand<T> command, Object... params) {
        return async((Codec) null, command, params);
    }

    public <T, R> RFuture<R> async(Codec codec, RedisCommand<T> command, Object... params) {
        RPromise<R> promise = new RedissonPromise<>();
        send(new CommandData<T, R>(promise, codec, command, params));
        return promise;
    }

    public <T, R> void send(CommandData<T, R> data) {
        // The timer is armed before the write, so time spent waiting for the socket counts toward
        // the timeout.
        timeout(data);
        channel.writeAndFlush(data).addListener(f -> {
            // Only failures are handled here; on success, the reply completes the promise.
            if (!f.isSuccess()) {
                data.getPromise().tryFailure(new RedisConnectionException("Unable to send " + data + " to " + redisClient.getAddr(), f.cause()));
            }
        });
    }

    public ChannelFuture send(CommandsData data) {
        // Counts down on every completion, success or failure, so the batch promise succeeds even
        // when some commands failed; with no commands, it is not completed here.
        AtomicInteger left = new AtomicInteger(data.getCommands().size());
        for (CommandData<?, ?> command : data.getCommands()) {
            timeout(command);
            command.getPromise().onComplete((r, e) -> {
                if (left.decrementAndGet() == 0) {
                    data.getPromise().trySuccess(null);
                }
            });
        }
        ChannelFuture future = channel.writeAndFlush(data);
        future.addListener(f -> {
            if (!f.isSuccess()) {
                // A failed pipeline write fails every command, and those completions drive the
                // counter to zero, which completes the batch promise.
                for (CommandData<?, ?> command : data.getCommands()) {
                    command.getPromise().tryFailure(new RedisConnectionException("Unable to send pipeline to " + redisClient.getAddr(), f.cause()));
                }
            }
        });
        return future;
    }

    private void timeout(CommandData<?, ?> data) {
        ScheduledFuture<?> timeout = channel.eventLoop().schedule(() -> data.getPromise().tryFailure(
                new RedisException("Command execution timeout for " + data + " on " + redisClient.getAddr())),
                redisClient.getConfig().getCommandTimeout(), TimeUnit.MILLISECONDS);
        // tryFailure makes a timeout after the reply do nothing, and cancelling on completion
        // keeps finished commands from holding a scheduled task; cancel(false) does not interrupt.
        data.getPromise().onComplete((r, e) -> timeout.cancel(false));
    }

    public boolean isActive() {
        return channel.isActive();
    }

    public boolean isClosed() {
        return closed;
    }

    public RFuture<Void> closeAsync() {
        // Marked closed before the channel closes, so isClosed is true at once while isActive may
        // still be true.
        closed = true;
        RPromise<Void> promise = new RedissonPromise<>();
        // Completes whether or not the close succeeded.
        channel.close().addListener(f -> promise.trySuccess(null));
        return promise;
    }

    public RedisClient getRedisClient() {
        return redisClient;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this) + " [redisClient=" + redisClient + ", channel=" + channel + "]";
    }

}
