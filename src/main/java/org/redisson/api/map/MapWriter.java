/*
 * Contract for writing: write takes a batch of entries as a Map, delete a batch of keys.
 */
package org.redisson.api.map;

import java.util.Collection;
import java.util.Map;

/**
 * Stores a map's changes in an external store.
 */
public interface MapWriter<K, V> {

    void write(Map<K, V> map);

    void delete(Collection<K> keys);

}
