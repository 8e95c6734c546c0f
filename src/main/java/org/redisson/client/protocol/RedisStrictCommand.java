/*
 * Marks commands whose bulk strings CommandDecoder always decodes with StringCodec. The
 * constructors mirror part of RedisCommand's and none of them takes a ValueType, so it is always
 * OBJECT.
 */
package org.redisson.client.protocol;

import org.redisson.client.protocol.convertor.Convertor;
import org.redisson.client.protocol.decoder.MultiDecoder;

/**
 * A command whose bulk string replies are read as text, whatever codec it is sent with.
 */
public class RedisStrictCommand<T> extends RedisCommand<T> {

    public RedisStrictCommand(String name) {
        super(name);
    }

    public RedisStrictCommand(String name, String subName) {
        super(name, subName);
    }

    public RedisStrictCommand(String name, Convertor<T> convertor) {
        super(name, convertor);
    }

    public RedisStrictCommand(String name, String subName, MultiDecoder<T> replayMultiDecoder) {
        super(name, subName, replayMultiDecoder);
    }

}
