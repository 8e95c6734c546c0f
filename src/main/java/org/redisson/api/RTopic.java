package org.redisson.api;

import org.redisson.api.listener.MessageListener;

public interface RTopic {

    RFuture<Long> publishAsync(Object message);

    long publish(Object message);

    <M> RFuture<Integer> addListenerAsync(Class<M> type, MessageListener<? extends M> listener);

    <M> int addListener(Class<M> type, MessageListener<? extends M> listener);

    void removeListener(int listenerId);

}
