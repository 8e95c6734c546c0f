package org.redisson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.api.RFuture;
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
import org.redisson.misc.RedissonPromise;
import org.redisson.misc.TransferListener;

/**
 * The channels matching a pattern: the listeners of this topic share one pub/sub connection of their own,
 * pattern-subscribed while it has listeners and replaced when lost (the status listeners hear each new
 * subscription). Messages are decoded with the codec.
 */
public class RedissonPatternTopic implements RPatternTopic {

    private static final AtomicInteger IDS = new AtomicInteger();

    private final CommandAsyncExecutor commandExecutor;
    private final Codec codec;
    private final String pattern;
    private final Map<Integer, RedisPubSubListener<Object>> listeners = new ConcurrentHashMap<>();
    private RedisPubSubConnection connection;
    private RPromise<Void> subscribed;

    public RedissonPatternTopic(Codec codec, CommandAsyncExecutor commandExecutor, String pattern) {
        this.commandExecutor = commandExecutor;
        this.codec = codec;
        this.pattern = pattern;
    }

    @Override
    public int addListener(PatternStatusListener listener) {
        return addListener(new RedisPubSubListener<Object>() {
            @Override
            public boolean onStatus(PubSubType type, CharSequence channel) {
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
                if (type.isInstance(msg)) {
                    listener.onMessage(pattern, channel, type.cast(msg));
                }
            }
        });
    }

    private int addListener(RedisPubSubListener<Object> listener) {
        int id = IDS.incrementAndGet();
        listeners.put(id, listener);
        try {
            commandExecutor.get(subscribe());
        } catch (RuntimeException e) {
            listeners.remove(id);
            throw e;
        }
        return id;
    }

    @Override
    public synchronized void removeListener(int listenerId) {
        listeners.remove(listenerId);
        if (listeners.isEmpty() && subscribed != null) {
            subscribed = null;
            if (connection != null) {
                connection.closeAsync();
                connection = null;
            }
        }
    }

    private synchronized RFuture<Void> subscribe() {
        if (subscribed != null) {
            return subscribed;
        }
        RPromise<Void> promise = new RedissonPromise<>();
        subscribed = promise;
        commandExecutor.getConnectionManager().connectPubSub().onComplete((conn, e) -> {
            synchronized (this) {
                if (e != null) {
                    if (subscribed == promise) {
                        subscribed = null;
                    }
                    promise.tryFailure(e);
                    return;
                }
                if (subscribed != promise) {
                    conn.closeAsync();
                    return;
                }
                connection = conn;
            }
            conn.addListener(new RedisPubSubListener<Object>() {
                @Override
                public void onPatternMessage(CharSequence p, CharSequence channel, Object msg) {
                    listeners.values().forEach(l -> l.onPatternMessage(p, channel, msg));
                }

                @Override
                public boolean onStatus(PubSubType type, CharSequence p) {
                    listeners.values().forEach(l -> l.onStatus(type, p));
                    return false;
                }
            });
            conn.getChannel().closeFuture().addListener(f -> onClose(promise));
            conn.psubscribe(codec, pattern).onComplete(new TransferListener<Void>(promise));
        });
        return promise;
    }

    /** a connection lost while the topic has listeners is replaced, retrying every second */
    private void onClose(RPromise<Void> promise) {
        synchronized (this) {
            if (subscribed != promise) {
                return;
            }
            subscribed = null;
            connection = null;
        }
        resubscribe();
    }

    private void resubscribe() {
        ConnectionManager connectionManager = commandExecutor.getConnectionManager();
        if (listeners.isEmpty() || connectionManager.isShuttingDown()) {
            return;
        }
        connectionManager.newTimeout(t -> subscribe().onComplete((r, e) -> {
            if (e != null) {
                resubscribe();
            }
        }), 1, TimeUnit.SECONDS);
    }

}
