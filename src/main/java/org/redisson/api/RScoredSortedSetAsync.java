package org.redisson.api;

import java.util.Collection;

/**
 * The reads of a Redis sorted set a batch can queue.
 */
public interface RScoredSortedSetAsync {

    /** the members whose score lies in the range, lowest score first */
    <V> RFuture<Collection<V>> valueRangeAsync(double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive);

}
