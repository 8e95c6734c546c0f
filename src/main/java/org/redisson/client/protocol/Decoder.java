/*
 * Turns a bulk string buffer into a value, using the reply's decoding State.
 */
package org.redisson.client.protocol;

import java.io.IOException;

import io.netty.buffer.ByteBuf;

import org.redisson.client.handler.State;

public interface Decoder<R> {

    R decode(ByteBuf buf, State state) throws IOException;

}
