/*
 * Reads and writes a Redis bit set by index, singly, by range or as a whole.
 */
package org.redisson.api;

import java.util.BitSet;

/**
 * A bit set stored in Redis.
 */
public interface RBitSet extends RObject {

    /**
     * Reads the whole value and returns it as a java.util.BitSet.
     */
    BitSet asBitSet();

    RFuture<Boolean> getAsync(long bitIndex);

    /** the previous value */
    RFuture<Boolean> setAsync(long bitIndex, boolean value);

    RFuture<Void> setAsync(long fromIndex, long toIndex, boolean value);

    RFuture<Void> setAsync(long fromIndex, long toIndex);

    RFuture<Void> setAsync(BitSet bs);

    RFuture<Void> clearAsync(long fromIndex, long toIndex);

    RFuture<Void> clearAsync();

    RFuture<Void> notAsync();

    /** index of the highest set bit + 1 */
    RFuture<Long> lengthAsync();

    /** number of bits allocated */
    RFuture<Long> sizeAsync();

    RFuture<Long> cardinalityAsync();

    RFuture<byte[]> toByteArrayAsync();

}
