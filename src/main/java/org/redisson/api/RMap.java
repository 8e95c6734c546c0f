package org.redisson.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A map stored in a Redis hash. Keys and values can't be null.
 */
public interface RMap<K, V> extends ConcurrentMap<K, V>, RObject {

    /** true when the key was new */
    boolean fastPut(K key, V value);

    boolean fastPutIfAbsent(K key, V value);

    boolean fastReplace(K key, V value);

    /** number of keys removed */
    long fastRemove(K... keys);

    V addAndGet(K key, Number delta);

    Map<K, V> getAll(Set<K> keys);

    Map<K, V> readAllMap();

    Set<K> readAllKeySet();

    Collection<V> readAllValues();

    Set<Map.Entry<K, V>> readAllEntrySet();

    RFuture<V> getAsync(Object key);

    RFuture<V> putAsync(K key, V value);

    RFuture<Boolean> fastPutAsync(K key, V value);

    RFuture<V> putIfAbsentAsync(K key, V value);

    RFuture<Boolean> fastPutIfAbsentAsync(K key, V value);

    RFuture<V> removeAsync(K key);

    RFuture<Boolean> removeAsync(Object key, Object value);

    RFuture<Long> fastRemoveAsync(K... keys);

    RFuture<V> replaceAsync(K key, V value);

    RFuture<Boolean> replaceAsync(K key, V oldValue, V newValue);

    RFuture<Boolean> fastReplaceAsync(K key, V value);

    RFuture<Boolean> containsKeyAsync(Object key);

    RFuture<Boolean> containsValueAsync(Object value);

    RFuture<Integer> sizeAsync();

    RFuture<V> addAndGetAsync(K key, Number delta);

    RFuture<Map<K, V>> getAllAsync(Set<K> keys);

    RFuture<Void> putAllAsync(Map<? extends K, ? extends V> map);

    RFuture<Map<K, V>> readAllMapAsync();

    RFuture<Set<K>> readAllKeySetAsync();

    RFuture<Collection<V>> readAllValuesAsync();

    RFuture<Set<Map.Entry<K, V>>> readAllEntrySetAsync();

}
