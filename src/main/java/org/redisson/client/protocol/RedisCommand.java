/*
 * Instances are immutable descriptions shared as constants in RedisCommands. CommandEncoder reads
 * the name and sub-command, and CommandDecoder reads the MultiDecoder, the convertor and the
 * ValueType to shape the reply.
 */
package org.redisson.client.protocol;

import org.redisson.client.protocol.convertor.Convertor;
import org.redisson.client.protocol.decoder.MultiDecoder;

/**
 * A Redis command: its name (and sub-command), the decoder of an array reply, the convertor of any
 * other reply, and which codec decoder reads its bulk strings.
 */
public class RedisCommand<R> {

    /**
     * Picks the codec decoder for bulk strings: MAP alternates key and value decoders by element
     * index, MAP_KEY and MAP_VALUE use one decoder for all elements, and OBJECT uses the value
     * decoder.
     */
    public enum ValueType {OBJECT, MAP, MAP_KEY, MAP_VALUE}

    private final String name;
    private final String subName;
    private final MultiDecoder<R> replayMultiDecoder;
    private final Convertor<R> convertor;
    private final ValueType outParamType;

    /**
     * Any of the three decoding settings may be null. The decoder checks each one and skips it
     * when it is absent.
     */
    public RedisCommand(String name, String subName, MultiDecoder<R> replayMultiDecoder, Convertor<R> convertor, ValueType outParamType) {
        this.name = name;
        this.subName = subName;
        this.replayMultiDecoder = replayMultiDecoder;
        this.convertor = convertor;
        this.outParamType = outParamType;
    }

    /**
     * The shorter constructors leave out the sub-command, MultiDecoder and convertor, and default
     * the ValueType to OBJECT unless one is given.
     */
    public RedisCommand(String name) {
        this(name, null, null, null, ValueType.OBJECT);
    }

    public RedisCommand(String name, String subName) {
        this(name, subName, null, null, ValueType.OBJECT);
    }

    public RedisCommand(String name, Convertor<R> convertor) {
        this(name, null, null, convertor, ValueType.OBJECT);
    }

    public RedisCommand(String name, MultiDecoder<R> replayMultiDecoder) {
        this(name, null, replayMultiDecoder, null, ValueType.OBJECT);
    }

    public RedisCommand(String name, String subName, MultiDecoder<R> replayMultiDecoder) {
        this(name, subName, replayMultiDecoder, null, ValueType.OBJECT);
    }

    public RedisCommand(String name, MultiDecoder<R> replayMultiDecoder, ValueType outParamType) {
        this(name, null, replayMultiDecoder, null, outParamType);
    }

    public RedisCommand(String name, ValueType outParamType) {
        this(name, null, null, null, outParamType);
    }

    public String getName() {
        return name;
    }

    public String getSubName() {
        return subName;
    }

    public MultiDecoder<R> getReplayMultiDecoder() {
        return replayMultiDecoder;
    }

    public Convertor<R> getConvertor() {
        return convertor;
    }

    public ValueType getOutParamType() {
        return outParamType;
    }

    @Override
    public String toString() {
        // Matches the words sent on the wire, for example "CLUSTER NODES".
        return subName == null ? name : name + " " + subName;
    }

}
