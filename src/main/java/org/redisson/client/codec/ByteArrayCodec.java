/*
 * Passes raw bytes through unchanged in both directions. The map key and map value coders come
 * from BaseCodec and so behave the same way.
 */
package org.redisson.client.codec;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;

public class ByteArrayCodec extends BaseCodec {

    public static final ByteArrayCodec INSTANCE = new ByteArrayCodec();

    /**
     * Unpooled.wrappedBuffer shares the given array without copying it, so changes to the array
     * after encoding show up in the buffer.
     */
    private final Encoder encoder = in -> Unpooled.wrappedBuffer((byte[]) in);
    /**
     * ByteBufUtil.getBytes copies the readable bytes into a new array.
     */
    private final Decoder<Object> decoder = (buf, state) -> ByteBufUtil.getBytes(buf);

    @Override
    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

    @Override
    public Encoder getValueEncoder() {
        return encoder;
    }

}
