/*
 * Pairs a flat key, value, key, value reply into an insertion-ordered set of map entries.
 */
package org.redisson.client.protocol.decoder;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.client.handler.State;

public class ObjectMapEntryReplayDecoder implements MultiDecoder<Set<Map.Entry<Object, Object>>> {

    @Override
    public Set<Map.Entry<Object, Object>> decode(List<Object> parts, State state) {
        Set<Map.Entry<Object, Object>> result = new LinkedHashSet<>(parts.size());
        // Steps by two and stops before an unpaired last element, so five parts give two entries
        // and the fifth part is dropped.
        for (int i = 0; i + 1 < parts.size(); i += 2) {
            result.add(new AbstractMap.SimpleEntry<>(parts.get(i), parts.get(i + 1)));
        }
        return result;
    }

}
