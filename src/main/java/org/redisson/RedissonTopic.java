package org.redisson;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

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
 * A channel: publish sends the message encoded with the codec; the listeners of this topic share one pub/sub
 * connection of their own, subscribed while it has listeners.
 */
public class RedissonTopic implements RTopic {

    private static final RedisStrictCommand<Long> PUBLISH = new RedisStrictCommand<>("PUBLISH");
    private static final AtomicInteger IDS = new AtomicInteger();

    protected final CommandAsyncExecutor commandExecutor;
    protected final Codec codec;
    protected final String name;
    private final Map<Integer, MessageListener<Object>> listeners = new ConcurrentHashMap<>();
    private RedisPubSubConnection connection;
    private RPromise<Void> subscribed;

    public RedissonTopic(CommandAsyncExecutor commandExecutor, String name) {
        this(commandExecutor.getConnectionManager().getCodec(), commandExecutor, name);
    }

    public RedissonTopic(Codec codec, CommandAsyncExecutor commandExecutor, String name) {
        this.commandExecutor = commandExecutor;
        this.codec = codec;
        this.name = name;
    }

    @Override
    public RFuture<Long> publishAsync(Object message) {
        try {
            return commandExecutor.writeAsync(name, codec, PUBLISH, name, codec.getValueEncoder().encode(message));
        } catch (IOException e) {
            return RedissonPromise.newFailedFuture(e);
        }
    }

    @Override
    public long publish(Object message) {
        return commandExecutor.get(publishAsync(message));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <M> RFuture<Integer> addListenerAsync(Class<M> type, MessageListener<? extends M> listener) {
        int id = IDS.incrementAndGet();
        listeners.put(id, (MessageListener<Object>) listener);
        RPromise<Integer> result = new RedissonPromise<>();
        subscribe().onComplete((r, e) -> {
            if (e != null) {
                listeners.remove(id);
                result.tryFailure(e);
            } else {
                result.trySuccess(id);
            }
        });
        return result;
    }

    @Override
    public <M> int addListener(Class<M> type, MessageListener<? extends M> listener) {
        return commandExecutor.get(addListenerAsync(type, listener));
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
                public void onMessage(CharSequence channel, Object msg) {
                    if (name.contentEquals(channel)) {
                        listeners.values().forEach(l -> l.onMessage(channel, msg));
                    }
                }
            });
            conn.subscribe(codec, name).onComplete(new TransferListener<>(promise));
        });
        return promise;
    }

}
