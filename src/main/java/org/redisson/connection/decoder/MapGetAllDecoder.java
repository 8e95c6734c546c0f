/*
 * Turns a reply list into a map, in reply order, keyed by the request's arguments.
 */
package org.redisson.connection.decoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.redisson.client.handler.State;
import org.redisson.client.protocol.decoder.MultiDecoder;

/**
 * Pairs the values of an HMGET-like reply with the keys asked for (args from shiftIndex on); missing values are left out.
 */
public class MapGetAllDecoder implements MultiDecoder<Map<Object, Object>> {

    private final List<Object> args;
    private final int shiftIndex;

    public MapGetAllDecoder(List<Object> args, int shiftIndex) {
        this.args = args;
        this.shiftIndex = shiftIndex;
    }

    @Override
    public Map<Object, Object> decode(List<Object> parts, State state) {
        Map<Object, Object> result = new LinkedHashMap<Object, Object>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i) != null) {
                // Reply index i maps to argument i + shiftIndex: args [map, a, b, c], shiftIndex 1
                // and parts [1, null, 3] give {a=1, c=3}. args needs at least parts.size() +
                // shiftIndex elements.
                result.put(args.get(i + shiftIndex), parts.get(i));
            }
        }
        return result;
    }

}
