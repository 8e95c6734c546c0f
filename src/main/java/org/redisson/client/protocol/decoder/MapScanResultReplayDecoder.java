/*
 * Builds a MapScanResult from a two-part scan reply. The cursor is parsed by the base class, and
 * the flat field, value list of the second part is paired into an ordered map by
 * ObjectMapReplayDecoder.
 */
package org.redisson.client.protocol.decoder;

import java.util.List;

import org.redisson.client.handler.State;

public class MapScanResultReplayDecoder extends ScanReplayDecoder<MapScanResult<Object, Object>> {

    @SuppressWarnings("unchecked")
    @Override
    public MapScanResult<Object, Object> decode(List<Object> parts, State state) {
        return new MapScanResult<>(cursor(parts), new ObjectMapReplayDecoder().decode((List<Object>) parts.get(1), state));
    }

}
