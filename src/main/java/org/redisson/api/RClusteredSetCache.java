package org.redisson.api;

/**
 * A set cache spread over several cluster slot keys.
 */
public interface RClusteredSetCache<V> extends RSetCache<V> {

}
