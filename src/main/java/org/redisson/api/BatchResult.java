/*
 * Holds the replies of an executed batch, in the order its commands were queued.
 */
package org.redisson.api;

import java.util.List;

/**
 * The replies of a batch, in the order its commands were added.
 */
public class BatchResult<E> {

    private final List<E> responses;

    public BatchResult(List<E> responses) {
        this.responses = responses;
    }

    public List<E> getResponses() {
        return responses;
    }

}
