/*
 * Gives a topic's listeners a single pub/sub connection that exists only while listeners are
 * registered. Adding a listener registers it and then calls subscribe; concurrent calls share one
 * pending promise, and the connect callback attaches one fan-out listener before the subclass
 * subscribes. Removing the last listener closes the connection, and lost clears the state after a
 * dropped connection, so the next listener opens a fresh one. The listener map is concurrent,
 * while subscribed and connection change only under the instance lock.
 */
package org.redisson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.api.RFuture;
import org.redisson.client.RedisPubSubConnection;
import org.redisson.client.RedisPubSubListener;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.pubsub.PubSubType;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * The listeners of a topic share one pub/sub connection of its own, subscribed while the topic has listeners.
 */
abstract class RedissonBaseTopic {

    /**
     * Shared by all topics in the JVM, so listener ids never collide across topics.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    protected final CommandAsyncExecutor commandExecutor;
    protected final Codec codec;
    protected final Map<Integer, RedisPubSubListener<Object>> listeners = new ConcurrentHashMap<>();
    private RedisPubSubConnection connection;
    private RPromise<Void> subscribed;

    RedissonBaseTopic(Codec codec, CommandAsyncExecutor commandExecutor) {
        this.codec = codec;
        this.commandExecutor = commandExecutor;
    }

    /** subscribes the new connection, completing the promise when the server confirms */
    protected abstract void subscribe(RedisPubSubConnection conn, RPromise<Void> promise);

    protected RFuture<Integer> addListenerAsync(RedisPubSubListener<Object> listener) {
        int id = IDS.incrementAndGet();
        // Registered before subscribing so messages arriving right after the server confirms reach
        // it; the entry is removed again if subscribing fails.
        listeners.put(id, listener);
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

    public synchronized void removeListener(int listenerId) {
        listeners.remove(listenerId);
        // Only the last removal tears down; with listeners left, the connection stays open.
        if (listeners.isEmpty() && subscribed != null) {
            subscribed = null;
            if (connection != null) {
                connection.closeAsync();
                connection = null;
            }
        }
    }

    protected synchronized RFuture<Void> subscribe() {
        if (subscribed != null) {
            // Callers during a pending or finished subscription share the same promise.
            return subscribed;
        }
        RPromise<Void> promise = new RedissonPromise<>();
        subscribed = promise;
        commandExecutor.getConnectionManager().connectPubSub().onComplete((conn, e) -> {
            synchronized (this) {
                if (e != null) {
                    // Clears the failed promise only if it is still current, so the next call can
                    // retry.
                    if (subscribed == promise) {
                        subscribed = null;
                    }
                    promise.tryFailure(e);
                    return;
                }
                // A connection that arrives after teardown or replacement is closed and not used.
                if (subscribed != promise) {
                    conn.closeAsync();
                    return;
                }
                connection = conn;
            }
            // Dispatches to whatever listeners are registered at the moment each message arrives.
            conn.addListener(new RedisPubSubListener<Object>() {
                @Override
                public void onMessage(CharSequence channel, Object msg) {
                    listeners.values().forEach(l -> l.onMessage(channel, msg));
                }

                @Override
                public void onPatternMessage(CharSequence pattern, CharSequence channel, Object msg) {
                    listeners.values().forEach(l -> l.onPatternMessage(pattern, channel, msg));
                }

                @Override
                public boolean onStatus(PubSubType type, CharSequence channel) {
                    listeners.values().forEach(l -> l.onStatus(type, channel));
                    return false;
                }
            });
            subscribe(conn, promise);
        });
        return promise;
    }

    /** the connection is gone: the next listener subscribes anew */
    protected synchronized boolean lost(RPromise<Void> promise) {
        // Only the current promise clears the state; a stale caller gets false and changes
        // nothing.
        if (subscribed != promise) {
            return false;
        }
        subscribed = null;
        connection = null;
        return true;
    }

}
