/*
 * Holds one page of a hash scan: the cursor for the next call and the field-value pairs this page
 * returned.
 */
package org.redisson.client.protocol.decoder;

import java.util.Map;

public class MapScanResult<K, V> {

    private final long pos;
    private final Map<K, V> map;

    public MapScanResult(long pos, Map<K, V> map) {
        this.pos = pos;
        this.map = map;
    }

    public long getPos() {
        return pos;
    }

    public Map<K, V> getMap() {
        return map;
    }

}
