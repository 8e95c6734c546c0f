/*
 * Serves a map from a local cache on each instance and adds calls that inspect or clear that
 * cache.
 */
package org.redisson.api;

import java.util.Map;
import java.util.Set;

/**
 * A map that serves reads from a local cache kept in step with Redis through invalidation messages.
 */
public interface RLocalCachedMap<K, V> extends RMap<K, V>, RDestroyable {

    /** Clears the local cache of every instance of this map. */
    void clearLocalCache();

    /**
     * Only the keys now held locally.
     */
    Set<K> cachedKeySet();

    Map<K, V> getCachedMap();

}
