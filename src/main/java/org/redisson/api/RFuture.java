/*
 * Serves as the future type of every async call, usable both as a blocking Future and as a
 * CompletionStage.
 */
package org.redisson.api;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

public interface RFuture<V> extends Future<V>, CompletionStage<V> {

    boolean isSuccess();

    Throwable cause();

    V getNow();

    V join();

    RFuture<V> syncUninterruptibly();

    /**
     * Runs action with the value, or with the failure cause.
     */
    void onComplete(BiConsumer<? super V, ? super Throwable> action);

}
