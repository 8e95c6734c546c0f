/*
 * Converts each array element to its string form, keeps null elements as null and keeps the
 * reply's order.
 */
package org.redisson.client.protocol.decoder;

import java.util.ArrayList;
import java.util.List;

import org.redisson.client.handler.State;

public class StringListReplayDecoder implements MultiDecoder<List<String>> {

    @Override
    public List<String> decode(List<Object> parts, State state) {
        List<String> result = new ArrayList<>(parts.size());
        for (Object part : parts) {
            result.add(part == null ? null : part.toString());
        }
        return result;
    }

}
