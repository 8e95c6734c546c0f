/*
 * Adds subscriber bookkeeping to RedisConnection. subscribe and psubscribe record the codec for
 * each channel or pattern, register a pending promise for each name keyed by type and name, and
 * write one command that carries no reply promise. onPush resolves those promises when the
 * matching confirmation arrives, tells the listeners, and decodes messages with the recorded
 * codec. failPending fails every confirmation still outstanding.
 */
package org.redisson.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import org.redisson.api.RFuture;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.handler.CommandDecoder;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.pubsub.PubSubType;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;

/**
 * A connection in subscriber mode: the futures of subscribe and its kin complete when the server
 * confirms every channel; messages are decoded with the codec the channel or pattern was subscribed with.
 */
public class RedisPubSubConnection extends RedisConnection {

    /**
     * ConcurrentLinkedQueue lets listeners be added while onPush iterates; a listener added twice
     * is called twice.
     */
    private final Queue<RedisPubSubListener<?>> listeners = new ConcurrentLinkedQueue<>();
    private final Map<String, Codec> channels = new ConcurrentHashMap<>();
    private final Map<String, Codec> patterns = new ConcurrentHashMap<>();
    /**
     * Keyed by type and name joined with a colon, the same form send and onPush build.
     */
    private final Map<String, RPromise<Void>> pending = new ConcurrentHashMap<>();

    public RedisPubSubConnection(RedisClient redisClient, Channel channel) {
        super(redisClient, channel);
    }

    public void addListener(RedisPubSubListener<?> listener) {
        listeners.add(listener);
    }

    public RFuture<Void> subscribe(Codec codec, String... channelNames) {
        return send(PubSubType.SUBSCRIBE, codec, channelNames);
    }

    public RFuture<Void> psubscribe(Codec codec, String... patternNames) {
        return send(PubSubType.PSUBSCRIBE, codec, patternNames);
    }

    private RFuture<Void> send(PubSubType type, Codec codec, String... names) {
        // Any type other than SUBSCRIBE is recorded under patterns.
        Map<String, Codec> map = type == PubSubType.SUBSCRIBE ? channels : patterns;
        RPromise<Void> result = new RedissonPromise<>();
        // The result succeeds once every name is confirmed and fails on the first failure; e.g.
        // three channels need three confirmations, and with no names the result is not completed
        // here.
        AtomicInteger left = new AtomicInteger(names.length);
        for (String name : names) {
            // The codec is recorded before the command is written, so a message that arrives right
            // after the confirmation already decodes with it.
            map.put(name, codec);
            // computeIfAbsent reuses a promise already waiting on the same name, so a repeated
            // subscribe before confirmation waits on the same single confirmation.
            pending.computeIfAbsent(type + ":" + name, k -> new RedissonPromise<>()).onComplete((r, e) -> {
                if (e != null) {
                    result.tryFailure(e);
                } else if (left.decrementAndGet() == 0) {
                    result.trySuccess(null);
                }
            });
        }
        // Written directly rather than through send, so no command timeout is armed; the result
        // completes only through pending, or fails here on a write error.
        getChannel().writeAndFlush(new CommandData<Object, Object>(null, codec, new RedisCommand<Object>(type.name()), names))
            .addListener(f -> {
                if (!f.isSuccess()) {
                    result.tryFailure(new RedisConnectionException("Unable to send " + type + " to " + getRedisClient().getAddr(), f.cause()));
                }
            });
        return result;
    }

    /**
     * Handles a push reply; returns false when it is not one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean onPush(List<?> parts) throws IOException {
        String kind = CommandDecoder.text(parts.get(0));
        if ("message".equals(kind)) {
            String channel = CommandDecoder.text(parts.get(1));
            // A channel missing from channels gets a null codec, which decode replaces with
            // StringCodec.
            Object msg = decode(channels.get(channel), parts.get(2));
            for (RedisPubSubListener listener : listeners) {
                listener.onMessage(channel, msg);
            }
            return true;
        }
        if ("pmessage".equals(kind)) {
            String pattern = CommandDecoder.text(parts.get(1));
            String channel = CommandDecoder.text(parts.get(2));
            // The codec is looked up by pattern, not channel, because it was recorded for each
            // pattern.
            Object msg = decode(patterns.get(pattern), parts.get(3));
            for (RedisPubSubListener listener : listeners) {
                listener.onPatternMessage(pattern, channel, msg);
            }
            return true;
        }
        // Any other kind that matches a PubSubType name, ignoring case, is a status reply;
        // listeners hear it before the pending promise completes.
        for (PubSubType type : PubSubType.values()) {
            if (type.name().equalsIgnoreCase(kind)) {
                String name = CommandDecoder.text(parts.get(1));
                for (RedisPubSubListener<?> listener : listeners) {
                    listener.onStatus(type, name);
                }
                // remove means one confirmation completes a promise once; a later confirmation for
                // the same name finds nothing.
                RPromise<Void> promise = pending.remove(type + ":" + name);
                if (promise != null) {
                    promise.trySuccess(null);
                }
                return true;
            }
        }
        return false;
    }

    private static Object decode(Codec codec, Object part) throws IOException {
        // Parts that are not buffers pass through unchanged; buffers are decoded with the
        // subscription's codec, or with StringCodec when there is none.
        return part instanceof ByteBuf ? (codec != null ? codec : StringCodec.INSTANCE).getValueDecoder().decode((ByteBuf) part, null) : part;
    }

    public void failPending(Throwable cause) {
        // Fails every waiting confirmation with the same cause, which fails each subscribe result
        // that depends on it, then forgets them so later confirmations find nothing.
        pending.values().forEach(p -> p.tryFailure(cause));
        pending.clear();
    }

}
