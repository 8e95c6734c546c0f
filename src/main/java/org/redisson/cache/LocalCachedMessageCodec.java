/*
 * Serves as both the value encoder and the value decoder for the three local cache messages. Each
 * message starts with its type byte; write puts every byte array as a 4-byte length followed by
 * its bytes, and array counts are 4-byte ints too, so the decoder reads exactly what the encoder
 * wrote, in the same order.
 */
package org.redisson.cache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import org.redisson.client.codec.BaseCodec;
import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;

/**
 * Codec of the local cache messages: a type byte (0 clear, 1 invalidate, 2 update), then
 * length-prefixed byte arrays.
 */
public class LocalCachedMessageCodec extends BaseCodec {

    private final Encoder encoder = in -> {
        // An unpooled buffer, released on the unknown-type path so it does not leak when the
        // exception is thrown.
        ByteBuf out = Unpooled.buffer();
        if (in instanceof LocalCachedMapClear) {
            out.writeByte(0);
        } else if (in instanceof LocalCachedMapInvalidate) {
            LocalCachedMapInvalidate msg = (LocalCachedMapInvalidate) in;
            out.writeByte(1);
            write(out, msg.getExcludedId());
            // The count comes before the hashes so the decoder can size its array; e.g. an empty
            // excluded id and two 16-byte hashes take 1 + 4 + 4 + 2 × (4 + 16) = 49 bytes.
            out.writeInt(msg.getKeyHashes().length);
            for (byte[] hash : msg.getKeyHashes()) {
                write(out, hash);
            }
        } else if (in instanceof LocalCachedMapUpdate) {
            List<LocalCachedMapUpdate.Entry> entries = ((LocalCachedMapUpdate) in).getEntries();
            out.writeByte(2);
            // The entry count leads, followed by key and value arrays that alternate.
            out.writeInt(entries.size());
            for (LocalCachedMapUpdate.Entry e : entries) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
        } else {
            out.release();
            throw new IllegalArgumentException("Unknown local cache message " + in);
        }
        return out;
    };

    private final Decoder<Object> decoder = (buf, state) -> {
        byte type = buf.readByte();
        if (type == 0) {
            return new LocalCachedMapClear();
        }
        if (type == 1) {
            byte[] excludedId = read(buf);
            byte[][] hashes = new byte[buf.readInt()][];
            for (int i = 0; i < hashes.length; i++) {
                hashes[i] = read(buf);
            }
            return new LocalCachedMapInvalidate(excludedId, hashes);
        }
        if (type == 2) {
            int size = buf.readInt();
            List<LocalCachedMapUpdate.Entry> entries = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments left to right, so the first read yields the key and the
                // second the value, in the order the encoder wrote them.
                entries.add(new LocalCachedMapUpdate.Entry(read(buf), read(buf)));
            }
            return new LocalCachedMapUpdate(entries);
        }
        // An unknown type fails the decode, with the reader index already past the type byte.
        throw new IllegalArgumentException("Unknown local cache message type " + type);
    };

    private static void write(ByteBuf out, byte[] bytes) {
        // writeInt writes 4 bytes, big-endian.
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    private static byte[] read(ByteBuf in) {
        // The length prefix sizes the array; readBytes throws IndexOutOfBoundsException when fewer
        // bytes remain.
        byte[] bytes = new byte[in.readInt()];
        in.readBytes(bytes);
        return bytes;
    }

    @Override
    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

    @Override
    public Encoder getValueEncoder() {
        return encoder;
    }

}
