/*
 * Serialises CommandData or CommandsData messages into RESP and passes every other message through
 * unchanged. Each command becomes an array header followed by one bulk string for the name, the
 * optional sub-command and each parameter. All commands of one message share a single buffer and
 * one write promise. Replies pair with commands only when this queue is the one the CommandDecoder
 * polls.
 */
package org.redisson.client.handler;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.CommandsData;
import org.redisson.client.protocol.RedisCommands;

/**
 * Writes a command (or a pipeline of commands) as RESP arrays of bulk strings and queues the commands
 * that wait for a reply, in the order they go out.
 */
public class CommandEncoder extends ChannelOutboundHandlerAdapter {

    private static final byte[] CRLF = {'\r', '\n'};

    private final Queue<CommandData<?, ?>> queue;

    public CommandEncoder(Queue<CommandData<?, ?>> queue) {
        this.queue = queue;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Messages that are not commands, such as buffers that are already encoded, go out
        // unchanged with their own promise.
        if (!(msg instanceof CommandData) && !(msg instanceof CommandsData)) {
            ctx.write(msg, promise);
            return;
        }
        // A pipeline writes its commands in list order, which is the order in which they are
        // queued and later answered.
        List<CommandData<?, ?>> commands = msg instanceof CommandsData ? ((CommandsData) msg).getCommands()
                : Collections.singletonList((CommandData<?, ?>) msg);
        ByteBuf out = ctx.alloc().buffer();
        for (CommandData<?, ?> data : commands) {
            Object[] params = data.getParams();
            String subName = data.getCommand().getSubName();
            out.writeByte('*');
            // The count covers the name, the optional sub-command and the parameters. CLUSTER
            // NODES with no parameters gives "*2\r\n$7\r\nCLUSTER\r\n$5\r\nNODES\r\n".
            writeNumber(out, 1 + (subName != null ? 1 : 0) + params.length);
            writeArgument(out, data.getCommand().getName());
            if (subName != null) {
                writeArgument(out, subName);
            }
            for (Object param : params) {
                writeArgument(out, param);
            }
            // Subscribe and unsubscribe commands are not queued, because their confirmations
            // arrive as pushes that the pub/sub connection handles.
            if (!RedisCommands.PUBSUB_COMMANDS.contains(data.getCommand().getName())) {
                queue.add(data);
            }
        }
        // Commands are queued before the bytes are written, so the queue already holds them when
        // replies arrive.
        ctx.write(out, promise);
    }

    private static void writeArgument(ByteBuf out, Object param) {
        out.writeByte('$');
        if (param instanceof ByteBuf) {
            // sent as is, without moving its reader index: the same buffer may go to several nodes
            ByteBuf buf = (ByteBuf) param;
            writeNumber(out, buf.readableBytes());
            out.writeBytes(buf, buf.readerIndex(), buf.readableBytes());
        } else {
            // Byte arrays are sent unchanged. Everything else is sent as the UTF-8 bytes of
            // String.valueOf, so 42 becomes "$2\r\n42\r\n".
            byte[] bytes = param instanceof byte[] ? (byte[]) param : String.valueOf(param).getBytes(StandardCharsets.UTF_8);
            writeNumber(out, bytes.length);
            out.writeBytes(bytes);
        }
        out.writeBytes(CRLF);
    }

    private static void writeNumber(ByteBuf out, int n) {
        // The length is written as ASCII decimal digits followed by CRLF, so 12 becomes "12\r\n".
        out.writeCharSequence(Integer.toString(n), StandardCharsets.US_ASCII);
        out.writeBytes(CRLF);
    }

}
