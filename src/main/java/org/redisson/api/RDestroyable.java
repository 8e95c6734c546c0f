/*
 * Releases the local resources of an object when its destroy method is called.
 */
package org.redisson.api;

/**
 * An object holding local resources (listeners, caches) that are released by destroy.
 */
public interface RDestroyable {

    /**
     * Releases the listeners and caches this object holds locally.
     */
    void destroy();

}
