package org.redisson.api.map;

/**
 * Loads a value missing from a map out of an external store.
 */
public interface MapLoader<K, V> {

    /** the value, or null */
    V load(K key);

}
