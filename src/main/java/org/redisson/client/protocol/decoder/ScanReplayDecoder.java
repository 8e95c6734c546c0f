/*
 * Base class for scan reply decoders. A subclass's decode reads the cursor with cursor() and the
 * elements from parts.get(1).
 */
package org.redisson.client.protocol.decoder;

import java.util.List;

import org.redisson.client.codec.StringCodec;
import org.redisson.client.handler.State;
import org.redisson.client.protocol.Decoder;

/**
 * Decoder of a SCAN-like reply [cursor, [elements]]: the cursor is read as text, the elements with the codec.
 */
public abstract class ScanReplayDecoder<T> implements MultiDecoder<T> {

    @Override
    public Decoder<Object> getDecoder(int paramNum, State state) {
        // Only the first element of the top-level array, the cursor, is read with the string
        // decoder; every other element uses the codec.
        return state.getLevel() == 0 && paramNum == 0 ? StringCodec.INSTANCE.getValueDecoder() : null;
    }

    protected static long cursor(List<Object> parts) {
        // The unsigned parse accepts cursors above Long.MAX_VALUE; 18446744073709551615 becomes -1
        // as a long.
        return Long.parseUnsignedLong(parts.get(0).toString());
    }

}
