/*
 * Subscribes to a channel pattern with PSUBSCRIBE and adapts the Redis pub/sub listener callbacks
 * to the pattern listener interfaces. Both addListener forms wrap the user listener and block
 * until the parent's addListenerAsync completes. subscribe() watches the connection it subscribes
 * on; when that connection closes and lost() reports the subscription lost, resubscribe() starts
 * retrying. It retries once a second until a subscribe succeeds, the listeners are gone or the
 * client shuts down.
 */
package org.redisson;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RPatternTopic;
import org.redisson.api.listener.PatternMessageListener;
import org.redisson.api.listener.PatternStatusListener;
import org.redisson.client.RedisPubSubConnection;
import org.redisson.client.RedisPubSubListener;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.pubsub.PubSubType;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.connection.ConnectionManager;
import org.redisson.misc.RPromise;
import org.redisson.misc.TransferListener;

/**
 * The channels matching a pattern; a connection lost while the topic has listeners is replaced (the status
 * listeners hear each new subscription). Messages are decoded with the codec.
 */
public class RedissonPatternTopic extends RedissonBaseTopic implements RPatternTopic {

    private final String pattern;

    public RedissonPatternTopic(Codec codec, CommandAsyncExecutor commandExecutor, String pattern) {
        super(codec, commandExecutor);
        this.pattern = pattern;
    }

    @Override
    public int addListener(PatternStatusListener listener) {
        return addListener(new RedisPubSubListener<Object>() {
            @Override
            public boolean onStatus(PubSubType type, CharSequence channel) {
                // Only pattern subscribe and unsubscribe events reach the listener; other status
                // types are ignored.
                if (type == PubSubType.PSUBSCRIBE) {
                    listener.onPSubscribe(channel.toString());
                } else if (type == PubSubType.PUNSUBSCRIBE) {
                    listener.onPUnsubscribe(channel.toString());
                }
                return false;
            }
        });
    }

    @Override
    public <T> int addListener(Class<T> type, PatternMessageListener<T> listener) {
        return addListener(new RedisPubSubListener<Object>() {
            @Override
            public void onPatternMessage(CharSequence pattern, CharSequence channel, Object msg) {
                // Messages decoded to another type are dropped for this listener, so listeners of
                // different types can share the pattern.
                if (type.isInstance(msg)) {
                    listener.onMessage(pattern, channel, type.cast(msg));
                }
            }
        });
    }

    private int addListener(RedisPubSubListener<Object> listener) {
        // Blocks the caller until the listener is registered.
        return commandExecutor.get(addListenerAsync(listener));
    }

    @Override
    protected void subscribe(RedisPubSubConnection conn, RPromise<Void> promise) {
        // The close listener is attached before PSUBSCRIBE is sent, so a connection that closes
        // during the subscribe is noticed too.
        conn.getChannel().closeFuture().addListener(f -> {
            if (lost(promise)) {
                resubscribe();
            }
        });
        // promise completes with the result of PSUBSCRIBE, success or failure.
        conn.psubscribe(codec, pattern).onComplete(new TransferListener<Void>(promise));
    }

    /** retries every second */
    private void resubscribe() {
        ConnectionManager connectionManager = commandExecutor.getConnectionManager();
        // Checked on every attempt, so retries stop once the last listener is removed or the
        // client shuts down.
        if (listeners.isEmpty() || connectionManager.isShuttingDown()) {
            return;
        }
        // Each failed attempt schedules the next one through resubscribe; three failures mean the
        // fourth try starts about 4 s after the loss.
        connectionManager.newTimeout(t -> subscribe().onComplete((r, e) -> {
            if (e != null) {
                resubscribe();
            }
        }), 1, TimeUnit.SECONDS);
    }

}
