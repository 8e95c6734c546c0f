/*
 * Turns one parameter object into the bytes of a buffer.
 */
package org.redisson.client.protocol;

import java.io.IOException;

import io.netty.buffer.ByteBuf;

public interface Encoder {

    ByteBuf encode(Object in) throws IOException;

}
