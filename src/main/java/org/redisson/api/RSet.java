/*
 * Adds async calls and a whole-set read to a Redis-backed set.
 */
package org.redisson.api;

import java.util.Set;

/**
 * A set stored in a Redis set.
 */
public interface RSet<V> extends Set<V>, RObject {

    Set<V> readAll();

    RFuture<Boolean> addAsync(V value);

    RFuture<Boolean> removeAsync(Object value);

    /**
     * Moves member from this set into the set with the destination key.
     */
    RFuture<Boolean> moveAsync(String destination, V member);

}
