/*
 * Callback for a message whose channel matched a subscribed pattern, given both the pattern and
 * the channel.
 */
package org.redisson.api.listener;

import java.util.EventListener;

@FunctionalInterface
public interface PatternMessageListener<M> extends EventListener {

    void onMessage(CharSequence pattern, CharSequence channel, M msg);

}
