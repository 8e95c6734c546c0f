package org.redisson.api;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A set stored in a Redis set.
 */
public interface RSet<V> extends Set<V>, RObject {

    /** true when moved to the destination set */
    boolean move(String destination, V member);

    Set<V> readAll();

    /** iterates the members matching the glob pattern (null for all), count per SSCAN */
    Iterator<V> iterator(String pattern, int count);

    RFuture<Boolean> addAsync(V value);

    RFuture<Boolean> removeAsync(Object value);

    RFuture<Boolean> containsAsync(Object value);

    RFuture<Integer> sizeAsync();

    RFuture<Boolean> moveAsync(String destination, V member);

    RFuture<Set<V>> readAllAsync();

    RFuture<Boolean> addAllAsync(Collection<? extends V> c);

    RFuture<Boolean> removeAllAsync(Collection<?> c);

    RFuture<Boolean> retainAllAsync(Collection<?> c);

    RFuture<Boolean> containsAllAsync(Collection<?> c);

    /** stores the union of this set and the named sets in this set; its new size */
    RFuture<Integer> unionAsync(String... names);

    RFuture<Set<V>> readUnionAsync(String... names);

    RFuture<V> removeRandomAsync();

}
