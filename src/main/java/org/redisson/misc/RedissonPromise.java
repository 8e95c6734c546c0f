/*
 * A CompletableFuture that adds try-style completion, a cause accessor and listeners that run one
 * at a time. newIncompleteFuture makes stages derived by thenApply and similar calls
 * RedissonPromise instances as well. The field last is the tail of the listener chain: each new
 * listener waits on the finish marker of the one added before it.
 */
package org.redisson.misc;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.redisson.api.RFuture;

public class RedissonPromise<T> extends CompletableFuture<T> implements RPromise<T> {

    /**
     * Starts as this promise itself, so the first listener waits for completion and every later
     * one waits for its predecessor.
     */
    private final AtomicReference<CompletableFuture<?>> last = new AtomicReference<>(this);

    public static <R> RFuture<R> newFailedFuture(Throwable cause) {
        RedissonPromise<R> promise = new RedissonPromise<>();
        promise.tryFailure(cause);
        return promise;
    }

    public static <V> RFuture<V> newSucceededFuture(V result) {
        RedissonPromise<V> promise = new RedissonPromise<>();
        promise.trySuccess(result);
        return promise;
    }

    @Override
    public boolean trySuccess(T result) {
        return complete(result);
    }

    @Override
    public boolean tryFailure(Throwable cause) {
        return completeExceptionally(cause);
    }

    @Override
    public boolean isSuccess() {
        return isDone() && !isCompletedExceptionally();
    }

    @Override
    public Throwable cause() {
        // getNow(null) rethrows a failure wrapped in CompletionException, which is unwrapped here.
        // A cancellation surfaces as CancellationException, and that exception itself is returned.
        if (!isCompletedExceptionally()) {
            return null;
        }
        try {
            getNow(null);
            return null;
        } catch (CompletionException e) {
            return e.getCause();
        } catch (Throwable e) {
            return e;
        }
    }

    @Override
    public T getNow() {
        return isSuccess() ? getNow(null) : null;
    }

    @Override
    public T join() {
        // Unwraps a RuntimeException cause so callers see the original exception. Checked causes
        // stay wrapped in the CompletionException.
        try {
            return super.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public RFuture<T> syncUninterruptibly() {
        join();
        return this;
    }

    // listeners run one after another in the order they were added, as the pool's own listeners expect
    @Override
    public void onComplete(BiConsumer<? super T, ? super Throwable> action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Example: listeners A then B are added. A runs once this promise completes, and B runs
        // once A's marker completes. The finally block completes the marker even if A throws, so B
        // still runs.
        last.getAndSet(done).whenComplete((x, y) -> {
            try {
                action.accept(getNow(), cause());
            } finally {
                done.complete(null);
            }
        });
    }

    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        return new RedissonPromise<>();
    }

}
