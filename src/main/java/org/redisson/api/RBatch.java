/*
 * Queues commands across objects and runs them together, each node receiving one pipeline.
 */
package org.redisson.api;

import org.redisson.client.codec.Codec;

/**
 * Queues the commands of the objects it returns and sends them, per node as one pipeline, on execute.
 * Their futures complete once the batch is executed.
 */
public interface RBatch {

    RTopic getTopic(String name, Codec codec);

    RScoredSortedSetAsync getScoredSortedSet(String name, Codec codec);

    /**
     * Completes with the replies of all queued commands, in queue order.
     */
    RFuture<BatchResult<?>> executeAsync();

}
