/*
 * Subscribes to all channels matching a glob-style pattern.
 */
package org.redisson.api;

import org.redisson.api.listener.PatternMessageListener;
import org.redisson.api.listener.PatternStatusListener;

/**
 * The channels matching a glob-style pattern; adding a listener subscribes and waits for it.
 */
public interface RPatternTopic {

    /**
     * The returned id is the one removeListener takes.
     */
    int addListener(PatternStatusListener listener);

    <T> int addListener(Class<T> type, PatternMessageListener<T> listener);

    void removeListener(int listenerId);

}
