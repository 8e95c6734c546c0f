package org.redisson.api;

/**
 * A local-cached map whose entries are spread over several cluster slots.
 */
public interface RClusteredLocalCachedMap<K, V> extends RLocalCachedMap<K, V>, RClusteredMap<K, V> {

}
