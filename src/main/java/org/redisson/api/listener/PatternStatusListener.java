/*
 * Callbacks for subscribing to a channel pattern and unsubscribing from it.
 */
package org.redisson.api.listener;

import java.util.EventListener;

public interface PatternStatusListener extends EventListener {

    void onPSubscribe(String pattern);

    void onPUnsubscribe(String pattern);

}
