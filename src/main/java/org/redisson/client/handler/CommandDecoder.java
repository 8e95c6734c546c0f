/*
 * Netty hands raw bytes to decode, which parses one RESP element at a time and keeps partly filled
 * arrays on a stack across reads. A finished top-level reply goes to handle, which routes pub/sub
 * pushes and otherwise pairs the reply with the oldest queued command, decoded through complete
 * and value. CommandEncoder fills the queue, so replies pair with commands strictly in send order.
 * channelInactive fails every command still waiting.
 */
package org.redisson.client.handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Queue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import org.redisson.client.RedisConnection;
import org.redisson.client.RedisConnectionException;
import org.redisson.client.RedisException;
import org.redisson.client.RedisPubSubConnection;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.decoder.MultiDecoder;
import org.redisson.misc.RPromise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads RESP replies (simple string, error, integer, bulk string, nested array) and completes the
 * queued commands in order; on a pub/sub connection, push messages go to its listeners.
 */
public class CommandDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(CommandDecoder.class);
    /**
     * Sentinel for "not enough bytes yet", kept apart from null because null already means a nil
     * reply.
     */
    private static final Object INCOMPLETE = new Object();

    /**
     * Commands that are waiting for a reply, oldest first, polled one per finished reply.
     */
    private final Queue<CommandData<?, ?>> queue = new ArrayDeque<>();
    /**
     * Arrays still being filled, with the innermost at the top. It survives between decode calls,
     * so an array split over many reads keeps the elements already parsed.
     */
    private final Deque<Frame> frames = new ArrayDeque<>();

    /**
     * The elements of an array parsed so far, together with the element count announced in its
     * header.
     */
    private static final class Frame extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
        final int expected;

        Frame(int expected) {
            super(expected);
            this.expected = expected;
        }
    }

    public Queue<CommandData<?, ?>> getQueue() {
        return queue;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        while (in.isReadable()) {
            // Only the current element is rewound on INCOMPLETE. Elements already added to a Frame
            // are never parsed twice.
            int start = in.readerIndex();
            Object reply = parse(in);
            if (reply == INCOMPLETE) {
                in.readerIndex(start);
                return;
            }
            if (reply instanceof Frame) {
                // an array: its elements follow, each read once even when the reply spans many reads
                frames.push((Frame) reply);
                continue;
            }
            // For "*2\r\n$3\r\nfoo\r\n:1\r\n": the Frame of 2 is pushed, foo fills 1 of 2 so the
            // loop stops, then 1 fills 2 of 2 and the Frame is popped. Because the stack is now
            // empty, the whole list goes to handle. A finished inner array becomes an element of
            // the outer one the same way.
            boolean whole = true;
            while (whole && !frames.isEmpty()) {
                Frame top = frames.peek();
                top.add(reply);
                whole = top.size() == top.expected;
                reply = whole ? frames.pop() : null;
            }
            // Becomes false when an element only partly fills the top array, so nothing is handled
            // until that array is complete.
            if (whole) {
                handle(ctx, reply);
            }
        }
    }

    private void handle(ChannelHandlerContext ctx, Object reply) {
        RedisConnection connection = RedisConnection.getFrom(ctx.channel());
        try {
            // Pub/sub replies are checked before the queue is polled, so pushed messages never
            // take the place of a waiting command's reply.
            if (connection instanceof RedisPubSubConnection && reply instanceof List) {
                List<?> parts = (List<?>) reply;
                // An array whose first part is pong answers a queued PING, so it completes that
                // command as the plain text PONG.
                if (!parts.isEmpty() && "pong".equals(text(parts.get(0)))) {
                    reply = "PONG";
                } else if (((RedisPubSubConnection) connection).onPush(parts)) {
                    return;
                }
            }
            // A reply with no command queued is only logged and then dropped.
            CommandData<?, ?> data = queue.poll();
            if (data == null) {
                log.warn("Reply {} without a command on {}", reply, ctx.channel());
            } else {
                complete(data, reply);
            }
        } catch (Exception e) {
            // Failures are logged rather than rethrown, so one bad reply does not stop the replies
            // after it in the buffer from being handled.
            log.error("Unable to handle reply on " + ctx.channel(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void complete(CommandData<?, ?> data, Object reply) {
        RPromise<Object> promise = (RPromise<Object>) data.getPromise();
        // An error reply fails the promise directly and skips decoding and conversion.
        if (reply instanceof RedisException) {
            promise.tryFailure((RedisException) reply);
            return;
        }
        try {
            RedisCommand<Object> command = (RedisCommand<Object>) data.getCommand();
            // Strict commands, and commands sent without a codec, read their bulk strings as UTF-8
            // text through StringCodec.
            Codec codec = command instanceof RedisStrictCommand || data.getCodec() == null ? StringCodec.INSTANCE : data.getCodec();
            State state = new State();
            // The reply itself sits at level 0 with index -1, meaning it is not an element of any
            // array.
            Object value = value(reply, command, codec, state, 0, -1);
            MultiDecoder<Object> decoder = command.getReplayMultiDecoder();
            // The MultiDecoder gets the decoded elements, or a non-list value wrapped in a
            // one-item list. The level is reset to 0 because value left it set to the last
            // element's level. A nil reply skips the MultiDecoder and may still reach the
            // convertor.
            if (decoder != null && value != null) {
                state.setLevel(0);
                value = decoder.decode(value instanceof List ? (List<Object>) value : Collections.singletonList(value), state);
            } else if (command.getConvertor() != null && !(value instanceof List)) {
                value = command.getConvertor().convert(value);
            }
            promise.trySuccess(value);
        } catch (Exception e) {
            // Exceptions from a decoder or convertor fail this command only.
            promise.tryFailure(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object reply, RedisCommand<Object> command, Codec codec, State state, int level, int index) throws IOException {
        // Arrays are decoded element by element, and each element carries its nesting level and
        // its position in the parent array.
        if (reply instanceof List) {
            List<Object> parts = (List<Object>) reply;
            List<Object> result = new ArrayList<>(parts.size());
            for (int i = 0; i < parts.size(); i++) {
                result.add(value(parts.get(i), command, codec, state, level + 1, i));
            }
            return result;
        }
        // Simple strings, integers, nested error replies and nils are passed through unchanged;
        // only bulk strings are decoded.
        if (!(reply instanceof ByteBuf)) {
            return reply;
        }
        Decoder<Object> decoder = null;
        // The MultiDecoder can choose a decoder per element, and sees the level of the array that
        // holds the element.
        if (level > 0 && command.getReplayMultiDecoder() != null) {
            state.setLevel(level - 1);
            decoder = command.getReplayMultiDecoder().getDecoder(index, state);
        }
        if (decoder == null) {
            switch (command.getOutParamType()) {
                case MAP:
                    // For HGETALL's flat reply [k1, v1, k2, v2], indexes 0 and 2 use the map key
                    // decoder and indexes 1 and 3 the map value decoder. A lone bulk string, with
                    // index -1, uses the value decoder.
                    decoder = index < 0 ? codec.getValueDecoder() : index % 2 == 0 ? codec.getMapKeyDecoder() : codec.getMapValueDecoder();
                    break;
                case MAP_KEY:
                    decoder = codec.getMapKeyDecoder();
                    break;
                case MAP_VALUE:
                    decoder = codec.getMapValueDecoder();
                    break;
                default:
                    decoder = codec.getValueDecoder();
            }
        }
        return decoder.decode((ByteBuf) reply, state);
    }

    /**
     * Text of a raw reply part (a bulk or simple string), or null.
     */
    public static String text(Object part) {
        return part instanceof ByteBuf ? ((ByteBuf) part).toString(StandardCharsets.UTF_8) : part == null ? null : part.toString();
    }

    /**
     * One reply or element: String (simple), RedisException (error), Long, ByteBuf (bulk), null (nil),
     * an empty List, the Frame of a non-empty array whose elements follow, or INCOMPLETE when the
     * buffer (holding at least one byte) does not hold all of it yet.
     */
    private static Object parse(ByteBuf in) {
        // decode calls this only while a byte is readable, so readByte cannot fail here.
        byte type = in.readByte();
        int eol = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) '\n');
        if (eol < 0) {
            return INCOMPLETE;
        }
        // The line runs up to the byte before the newline, which drops the carriage return of the
        // line ending.
        String line = in.toString(in.readerIndex(), eol - 1 - in.readerIndex(), StandardCharsets.UTF_8);
        in.readerIndex(eol + 1);
        switch (type) {
            case '+':
                return line;
            case '-':
                return new RedisException(line);
            case ':':
                return Long.valueOf(line);
            case '$': {
                int len = Integer.parseInt(line);
                if (len < 0) {
                    return null;
                }
                // The payload and its trailing CRLF must both be present. For "$3" that is 5
                // bytes, or the whole element is reparsed later.
                if (in.readableBytes() < len + 2) {
                    return INCOMPLETE;
                }
                byte[] bytes = new byte[len];
                in.readBytes(bytes);
                in.skipBytes(2);
                // The bytes are copied out, so the element does not depend on the input buffer
                // once decode returns.
                return Unpooled.wrappedBuffer(bytes);
            }
            case '*': {
                int size = Integer.parseInt(line);
                // An empty array is a finished element at once. A Frame of size 0 would never
                // reach its expected count.
                return size < 0 ? null : size == 0 ? new ArrayList<>() : new Frame(size);
            }
            default:
                // ByteToMessageDecoder passes this on to exceptionCaught, which closes the
                // connection.
                throw new IllegalStateException("Unexpected reply type '" + (char) type + "': " + line);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Every queued command fails with the same exception, since no reply can arrive after the
        // channel closes.
        super.channelInactive(ctx);
        RedisConnectionException e = new RedisConnectionException("Connection closed: " + ctx.channel());
        CommandData<?, ?> data;
        while ((data = queue.poll()) != null) {
            data.getPromise().tryFailure(e);
        }
        RedisConnection connection = RedisConnection.getFrom(ctx.channel());
        if (connection instanceof RedisPubSubConnection) {
            ((RedisPubSubConnection) connection).failPending(e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Exception on " + ctx.channel() + ", closing it", cause);
        // Closing the channel leads Netty to call channelInactive, which fails the commands still
        // queued.
        ctx.close();
    }

}
