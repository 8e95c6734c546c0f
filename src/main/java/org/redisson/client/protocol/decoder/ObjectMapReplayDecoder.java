/*
 * Turns a flat array reply into an insertion-ordered map; MapScanResultReplayDecoder uses it for
 * each scan page.
 */
package org.redisson.client.protocol.decoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.redisson.client.handler.State;

/**
 * Pairs the parts of a flat key, value, key, value... reply into a map.
 */
public class ObjectMapReplayDecoder implements MultiDecoder<Map<Object, Object>> {

    @Override
    public Map<Object, Object> decode(List<Object> parts, State state) {
        Map<Object, Object> result = new LinkedHashMap<>(parts.size());
        // A repeated key keeps its first position but takes its latest value; an odd last element
        // is ignored.
        for (int i = 0; i + 1 < parts.size(); i += 2) {
            result.put(parts.get(i), parts.get(i + 1));
        }
        return result;
    }

}
