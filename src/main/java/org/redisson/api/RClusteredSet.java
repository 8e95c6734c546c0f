package org.redisson.api;

/**
 * A set spread over several cluster slot keys.
 */
public interface RClusteredSet<V> extends RSet<V> {

}
