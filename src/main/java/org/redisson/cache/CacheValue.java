/*
 * Pairs a map key with its value for the local cache, so a cached entry can be turned back into
 * the original key and value.
 */
package org.redisson.cache;

import java.io.Serializable;
import java.util.Objects;

/**
 * Local cache value: the map key with its value. Two values are equal when their map values are,
 * so {@code containsValue(new CacheValue(null, value))} finds a cached value.
 */
public final class CacheValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object key;
    private final Object value;

    public CacheValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // The key is ignored, so entries for different keys with equal values are equal, and two
        // null values are equal.
        return o instanceof CacheValue && Objects.equals(value, ((CacheValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

}
