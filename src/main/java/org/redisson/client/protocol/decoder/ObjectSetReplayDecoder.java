/*
 * Copies the elements of an array reply into an insertion-ordered set, so a duplicate element
 * keeps only the position of its first occurrence.
 */
package org.redisson.client.protocol.decoder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.redisson.client.handler.State;

public class ObjectSetReplayDecoder<T> implements MultiDecoder<Set<T>> {

    @SuppressWarnings("unchecked")
    @Override
    public Set<T> decode(List<Object> parts, State state) {
        return new LinkedHashSet<>((List<T>) (List<?>) parts);
    }

}
