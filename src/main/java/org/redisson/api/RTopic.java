/*
 * Publishes messages to a channel and registers typed listeners for it.
 */
package org.redisson.api;

import org.redisson.api.listener.MessageListener;

public interface RTopic {

    RFuture<Long> publishAsync(Object message);

    <M> RFuture<Integer> addListenerAsync(Class<M> type, MessageListener<? extends M> listener);

}
