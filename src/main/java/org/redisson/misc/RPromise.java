/*
 * Writable side of an RFuture, completed from callbacks in NodeEntry.connect.
 */
package org.redisson.misc;

import org.redisson.api.RFuture;

public interface RPromise<T> extends RFuture<T> {

    boolean trySuccess(T result);

    boolean tryFailure(Throwable cause);

}
