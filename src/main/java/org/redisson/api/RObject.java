/*
 * Gives every Redis object its key name and its codec.
 */
package org.redisson.api;

import org.redisson.client.codec.Codec;

/**
 * A named Redis object.
 */
public interface RObject {

    String getName();

    Codec getCodec();

}
