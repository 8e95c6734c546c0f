/*
 * Declares three callbacks with empty defaults: a channel message, a pattern message and a status
 * event, where onStatus returns false.
 */
package org.redisson.client;

import org.redisson.client.protocol.pubsub.PubSubType;

public interface RedisPubSubListener<V> {

    default void onMessage(CharSequence channel, V msg) {
    }

    default void onPatternMessage(CharSequence pattern, CharSequence channel, V msg) {
    }

    default boolean onStatus(PubSubType type, CharSequence channel) {
        return false;
    }

}
