/*
 * Forwards a completion to another promise. A non-null throwable fails the promise; otherwise the
 * value, including null, becomes the success result.
 */
package org.redisson.misc;

import java.util.function.BiConsumer;

public class TransferListener<T> implements BiConsumer<T, Throwable> {

    private final RPromise<T> promise;

    public TransferListener(RPromise<T> promise) {
        this.promise = promise;
    }

    @Override
    public void accept(T t, Throwable u) {
        if (u != null) {
            promise.tryFailure(u);
            return;
        }
        promise.trySuccess(t);
    }

}
