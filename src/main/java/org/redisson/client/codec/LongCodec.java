/*
 * Reads every bulk string reply as the decimal text of a long and inherits StringCodec's text
 * encoder.
 */
package org.redisson.client.codec;

import java.nio.charset.StandardCharsets;

import org.redisson.client.protocol.Decoder;

public class LongCodec extends StringCodec {

    public static final LongCodec INSTANCE = new LongCodec();

    /**
     * Text that is not a long makes Long.valueOf throw NumberFormatException, which
     * CommandDecoder.complete catches to fail the command's promise.
     */
    private final Decoder<Object> decoder = (buf, state) -> Long.valueOf(buf.toString(StandardCharsets.UTF_8));

    @Override
    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

}
