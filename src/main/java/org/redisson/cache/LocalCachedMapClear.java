/*
 * Carries no fields: its type alone is the message, which LocalCachedMessageCodec writes as byte
 * 0.
 */
package org.redisson.cache;

import java.io.Serializable;

/**
 * Invalidation message: every instance clears its local cache.
 */
public class LocalCachedMapClear implements Serializable {

    private static final long serialVersionUID = 1L;

}
