package org.redisson.api;

/**
 * A bit set spread over several cluster slot keys.
 */
public interface RClusteredBitSet extends RBitSet {

}
