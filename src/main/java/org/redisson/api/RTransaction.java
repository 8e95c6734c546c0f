package org.redisson.api;

/**
 * Redis work applied at commit: the writes of its objects take their locks at once and are applied in order at commit.
 */
public interface RTransaction {

    <V> RSet<V> getSet(String name);

    <V> RSetCache<V> getSetCache(String name);

    /** applies the operations in order and releases their locks */
    void commit();

    /** drops the operations and releases their locks */
    void rollback();

}
