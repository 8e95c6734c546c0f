/*
 * Encodes values with ObjectOutputStream into a new heap buffer and decodes them with
 * ObjectInputStream. The same two lambdas serve every call and hold no state between calls.
 */
package org.redisson.codec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import org.redisson.client.codec.BaseCodec;
import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;

/**
 * The default codec: plain Java serialization.
 */
public class SerializationCodec extends BaseCodec {

    private final Encoder encoder = in -> {
        ByteBufOutputStream out = new ByteBufOutputStream(Unpooled.buffer());
        // Closing the stream flushes the serialized bytes into the buffer before the buffer is
        // returned.
        try (ObjectOutputStream os = new ObjectOutputStream(out)) {
            os.writeObject(in);
        }
        return out.buffer();
    };

    private final Decoder<Object> decoder = (buf, state) -> {
        // Reads through a duplicate, which shares the bytes but has its own reader index, so
        // reading leaves the caller's buffer position unchanged.
        try (ObjectInputStream in = new ObjectInputStream(new ByteBufInputStream(buf.duplicate()))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // A class missing on the reading side is rethrown as an IOException, with the
            // ClassNotFoundException as its cause.
            throw new IOException(e);
        }
    };

    @Override
    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

    @Override
    public Encoder getValueEncoder() {
        return encoder;
    }

}
