/*
 * Publishes messages to one Redis channel and registers listeners for it. publishAsync encodes the
 * message with the value encoder of the codec and sends PUBLISH. Listener registration and
 * connection handling belong to the base class, which calls subscribe to issue SUBSCRIBE on a
 * pub/sub connection.
 */
package org.redisson;

import java.io.IOException;

import org.redisson.api.RFuture;
import org.redisson.api.RTopic;
import org.redisson.api.listener.MessageListener;
import org.redisson.client.RedisPubSubConnection;
import org.redisson.client.RedisPubSubListener;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;
import org.redisson.misc.TransferListener;

/**
 * A channel: publish sends the message encoded with the codec; the listeners hear the messages of this channel.
 */
public class RedissonTopic extends RedissonBaseTopic implements RTopic {

    /**
     * PUBLISH replies with the number of clients that received the message.
     */
    static final RedisStrictCommand<Long> PUBLISH = new RedisStrictCommand<>("PUBLISH");

    /**
     * The channel name, used both to publish and to subscribe.
     */
    protected final String name;

    public RedissonTopic(CommandAsyncExecutor commandExecutor, String name) {
        this(commandExecutor.getConnectionManager().getCodec(), commandExecutor, name);
    }

    public RedissonTopic(Codec codec, CommandAsyncExecutor commandExecutor, String name) {
        super(codec, commandExecutor);
        this.name = name;
    }

    @Override
    public RFuture<Long> publishAsync(Object message) {
        // An encoding failure comes back as a failed future instead of being thrown to the caller.
        try {
            return commandExecutor.writeAsync(name, codec, PUBLISH, name, codec.getValueEncoder().encode(message));
        } catch (IOException e) {
            return RedissonPromise.newFailedFuture(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <M> RFuture<Integer> addListenerAsync(Class<M> type, MessageListener<? extends M> listener) {
        // The cast is unchecked and type is not used, so a listener receives whatever the codec
        // decodes, whatever class was asked for.
        MessageListener<Object> l = (MessageListener<Object>) listener;
        // Each decoded message is forwarded with its channel to the user's listener.
        return addListenerAsync(new RedisPubSubListener<Object>() {
            @Override
            public void onMessage(CharSequence channel, Object msg) {
                l.onMessage(channel, msg);
            }
        });
    }

    @Override
    protected void subscribe(RedisPubSubConnection conn, RPromise<Void> promise) {
        // The promise completes, or fails, when the SUBSCRIBE command does.
        conn.subscribe(codec, name).onComplete(new TransferListener<>(promise));
    }

}
