package org.redisson.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map that serves reads from a local cache kept in step with Redis through invalidation messages.
 */
public interface RLocalCachedMap<K, V> extends RMap<K, V>, RDestroyable {

    /** Clears the local cache of every instance of this map. */
    void clearLocalCache();

    RFuture<Void> clearLocalCacheAsync();

    /** Loads every entry of the map into the local cache. */
    void preloadCache();

    Set<K> cachedKeySet();

    Collection<V> cachedValues();

    Set<Map.Entry<K, V>> cachedEntrySet();

    Map<K, V> getCachedMap();

}
