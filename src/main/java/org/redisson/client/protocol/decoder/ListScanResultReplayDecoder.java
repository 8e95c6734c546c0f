/*
 * Builds a ListScanResult from a two-part scan reply: the cursor is parsed by the base class, and
 * the element list is taken as already decoded.
 */
package org.redisson.client.protocol.decoder;

import java.util.List;

import org.redisson.client.handler.State;

public class ListScanResultReplayDecoder extends ScanReplayDecoder<ListScanResult<Object>> {

    @SuppressWarnings("unchecked")
    @Override
    public ListScanResult<Object> decode(List<Object> parts, State state) {
        return new ListScanResult<>(cursor(parts), (List<Object>) parts.get(1));
    }

}
