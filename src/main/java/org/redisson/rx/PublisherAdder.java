/*
 * Adds every element of a reactive source through the abstract add call and reports, as one
 * Single, whether any add returned true. Subclasses supply add, which returns an asynchronous
 * RFuture per element. addAll subscribes to the source only when its result is requested. It
 * counts pending adds in a counter shared by the per-element callbacks and the completion action,
 * and emits once that counter reaches zero after the source has completed.
 */
package org.redisson.rx;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.LongConsumer;
import io.reactivex.internal.operators.flowable.FlowableInternalHelper;
import io.reactivex.processors.ReplayProcessor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.reactivestreams.Publisher;
import org.redisson.api.RFuture;

public abstract class PublisherAdder<V> {

    public abstract RFuture<Boolean> add(Object o);
    
    public Single<Boolean> addAll(Publisher<? extends V> c) {
        Flowable<? extends V> cc = Flowable.fromPublisher(c);
        
        // Holds the single Boolean result, plus any error, until singleOrError consumes it.
        ReplayProcessor<Boolean> p = ReplayProcessor.create();
        
        // The source is subscribed inside the request callback, so building the Single does no
        // work until someone subscribes to it.
        return p.doOnRequest(new LongConsumer() {
            
            @Override
            public void accept(long r) throws Exception {
                AtomicBoolean completed = new AtomicBoolean();
                // Counts unfinished adds plus one for the still-running source. Example with two
                // elements: 1 becomes 3 after both arrive, and the last of the three decrements to
                // 0 fires the result, whichever comes last.
                AtomicLong values = new AtomicLong(1); // 1 for the source until it completes
                AtomicBoolean anyAdded = new AtomicBoolean();
                
                cc.subscribe(new Consumer<V>() {
                    @Override
                    public void accept(V e) throws Exception {
                        // Incremented before add is called, so a future that completes at once
                        // cannot drive the count to zero early.
                        values.getAndIncrement();
                        RFuture<Boolean> future = PublisherAdder.this.add(e);
                        future.onComplete((res, exc) -> {
                            if (exc != null) {
                                p.onError(exc);
                                return;
                            }

                            if (res) {
                                anyAdded.set(true);
                            }
                            
                            // Fires only when this add is the last pending one and the source has
                            // already finished. Otherwise source completion fires it.
                            if (values.decrementAndGet() == 0 && completed.get()) {
                                p.onNext(anyAdded.get());
                                p.onComplete();
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        p.onError(error);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        completed.set(true);
                        // An empty source goes from 1 to 0 here and emits false.
                        if (values.decrementAndGet() == 0) {
                            p.onNext(anyAdded.get());
                            p.onComplete();
                        }
                    }
                }, FlowableInternalHelper.RequestMax.INSTANCE);
        
            }
        }).singleOrError();
    }

}
