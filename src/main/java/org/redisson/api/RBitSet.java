package org.redisson.api;

import java.util.BitSet;

/**
 * A bit set stored in a Redis string.
 */
public interface RBitSet extends RObject {

    boolean get(long bitIndex);

    /** the previous value */
    boolean set(long bitIndex, boolean value);

    long cardinality();

    BitSet asBitSet();

    RFuture<Boolean> getAsync(long bitIndex);

    RFuture<Boolean> setAsync(long bitIndex, boolean value);

    RFuture<Void> setAsync(long fromIndex, long toIndex, boolean value);

    RFuture<Void> setAsync(long fromIndex, long toIndex);

    RFuture<Void> setAsync(BitSet bs);

    RFuture<Void> clearAsync(long fromIndex, long toIndex);

    RFuture<Void> clearAsync();

    RFuture<Void> notAsync();

    RFuture<Void> andAsync(String... bitSetNames);

    RFuture<Void> orAsync(String... bitSetNames);

    RFuture<Void> xorAsync(String... bitSetNames);

    /** index of the highest set bit + 1 */
    RFuture<Long> lengthAsync();

    /** number of bits allocated */
    RFuture<Long> sizeAsync();

    RFuture<Long> cardinalityAsync();

    RFuture<byte[]> toByteArrayAsync();

}
