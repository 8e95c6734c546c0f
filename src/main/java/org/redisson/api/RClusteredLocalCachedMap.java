/*
 * Adds to a local-cached map over cluster slots a way to fill, clear and read its local cache
 * without going to Redis.
 */
package org.redisson.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A local-cached map whose entries are spread over several cluster slots.
 */
public interface RClusteredLocalCachedMap<K, V> extends RLocalCachedMap<K, V>, RClusteredMap<K, V> {

    RFuture<Void> clearLocalCacheAsync();

    /** Loads every entry of the map into the local cache. */
    void preloadCache();

    /**
     * Only the values now held locally, not all of the map's values.
     */
    Collection<V> cachedValues();

    Set<Map.Entry<K, V>> cachedEntrySet();

}
