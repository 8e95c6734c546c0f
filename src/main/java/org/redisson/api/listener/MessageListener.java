/*
 * Callback for each message received on a subscribed channel, given the channel name.
 */
package org.redisson.api.listener;

import java.util.EventListener;

@FunctionalInterface
public interface MessageListener<M> extends EventListener {

    void onMessage(CharSequence channel, M msg);

}
