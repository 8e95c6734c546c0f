package org.redisson.api;

/**
 * A map spread over several cluster slot keys.
 */
public interface RClusteredMap<K, V> extends RMap<K, V> {

}
