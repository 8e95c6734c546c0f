/*
 * Turns each CLUSTER SLOTS entry, [start, end, [host, port, ...], replicas...], into a slot range
 * mapped to a one-element set holding its master's address. Only index 2, the master, is read;
 * replica entries are ignored.
 */
package org.redisson.client.protocol.decoder;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.client.handler.State;
import org.redisson.cluster.ClusterSlotRange;

/**
 * Reads a CLUSTER SLOTS reply into a map of each slot range to the address of its master
 * (<code>redis://host:port</code>).
 */
public class SlotsDecoder implements MultiDecoder<Object> {

    @Override
    public Object decode(List<Object> parts, State state) {
        // Keeps the ranges in reply order.
        Map<ClusterSlotRange, Set<String>> result = new LinkedHashMap<>();
        for (Object part : parts) {
            List<?> range = (List<?>) part;
            List<?> master = (List<?>) range.get(2);
            Set<String> addresses = new HashSet<>();
            addresses.add("redis://" + master.get(0) + ":" + master.get(1));
            result.put(new ClusterSlotRange(((Number) range.get(0)).intValue(), ((Number) range.get(1)).intValue()), addresses);
        }
        return result;
    }

}
