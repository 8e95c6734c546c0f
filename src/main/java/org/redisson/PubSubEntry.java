/*
 * Declares the reference-counting contract for one channel's shared subscription; the count and
 * the promise live in each implementation.
 */
package org.redisson;

import org.redisson.misc.RPromise;

/**
 * An entry shared by the subscribers of one channel: counts its acquirers and holds the
 * promise of the subscription.
 */
public interface PubSubEntry<E> {

    void aquire();

    int release();

    RPromise<E> getPromise();

}
