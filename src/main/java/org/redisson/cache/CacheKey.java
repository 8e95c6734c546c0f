/*
 * Wraps a byte array so hashed keys can serve as map keys: equality and hash code compare the
 * array contents, not identity.
 */
package org.redisson.cache;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Local cache key: the 128-bit hash of the encoded map key.
 */
public final class CacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] keyHash;

    public CacheKey(byte[] keyHash) {
        // The array is stored as given; changing it later changes this key's hash code.
        this.keyHash = keyHash;
    }

    public byte[] getKeyHash() {
        return keyHash;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheKey && Arrays.equals(keyHash, ((CacheKey) o).keyHash);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyHash);
    }

}
