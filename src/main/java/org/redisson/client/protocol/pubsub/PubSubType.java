/*
 * Lists the four subscription commands a pub/sub connection can issue.
 */
package org.redisson.client.protocol.pubsub;

public enum PubSubType {

    SUBSCRIBE, PSUBSCRIBE, UNSUBSCRIBE, PUNSUBSCRIBE

}
