/*
 * Turns the already-decoded elements of an array reply into one result. An implementation may
 * choose a decoder per element; the default leaves that choice to the codec.
 */
package org.redisson.client.protocol.decoder;

import java.util.List;

import org.redisson.client.handler.State;
import org.redisson.client.protocol.Decoder;

public interface MultiDecoder<T> {

    T decode(List<Object> parts, State state);

    /**
     * Decoder of the bulk string at the given index of an array at level state.getLevel(),
     * or null for the codec's decoder.
     */
    default Decoder<Object> getDecoder(int paramNum, State state) {
        return null;
    }

}
