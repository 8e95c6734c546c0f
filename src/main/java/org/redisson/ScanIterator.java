/*
 * Lets an iterator page through an object's values one cursor step at a time and remove the value
 * it last returned.
 */
package org.redisson;

import org.redisson.client.RedisClient;

/**
 * An object whose values can be read by a SCAN-like cursor over one of its keys.
 */
public interface ScanIterator {

    /** client null: the node owning the key */
    ScanResult<Object> scanIterator(String name, RedisClient client, long startPos, String pattern, int count);

    boolean remove(Object value);

}
