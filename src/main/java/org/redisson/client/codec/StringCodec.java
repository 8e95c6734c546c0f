/*
 * Encodes any parameter as the UTF-8 bytes of its toString() and decodes bulk strings back into
 * UTF-8 text. CommandDecoder also uses it as the fallback codec for strict commands and commands
 * without a codec.
 */
package org.redisson.client.codec;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.Unpooled;

import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;

public class StringCodec extends BaseCodec {

    public static final StringCodec INSTANCE = new StringCodec();

    /**
     * A parameter of 42 is written as the two bytes of the text 42, because toString() runs first.
     */
    private final Encoder encoder = in -> Unpooled.copiedBuffer(in.toString(), StandardCharsets.UTF_8);
    /**
     * ByteBuf.toString(Charset) reads the readable bytes without moving the reader index.
     */
    private final Decoder<Object> decoder = (buf, state) -> buf.toString(StandardCharsets.UTF_8);

    @Override
    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

    @Override
    public Encoder getValueEncoder() {
        return encoder;
    }

}
