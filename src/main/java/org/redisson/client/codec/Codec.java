/*
 * Supplies one encoder and one decoder each for plain values, map keys and map values.
 * CommandDecoder picks among the decoders using a command's ValueType.
 */
package org.redisson.client.codec;

import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;

public interface Codec {

    Decoder<Object> getMapValueDecoder();

    Encoder getMapValueEncoder();

    Decoder<Object> getMapKeyDecoder();

    Encoder getMapKeyEncoder();

    Decoder<Object> getValueDecoder();

    Encoder getValueEncoder();

}
