/*
 * Holds the id of the sender to skip and any number of key hashes; LocalCachedMessageCodec writes
 * it as type 1 followed by these arrays.
 */
package org.redisson.cache;

import java.io.Serializable;

/**
 * Invalidation message: every instance but the excluded one drops these key hashes from its local cache.
 */
public class LocalCachedMapInvalidate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] excludedId;
    private final byte[][] keyHashes;

    /**
     * The arrays are kept as passed; with no hashes, varargs yields an empty array.
     */
    public LocalCachedMapInvalidate(byte[] excludedId, byte[]... keyHashes) {
        this.excludedId = excludedId;
        this.keyHashes = keyHashes;
    }

    public byte[] getExcludedId() {
        return excludedId;
    }

    public byte[][] getKeyHashes() {
        return keyHashes;
    }

}
