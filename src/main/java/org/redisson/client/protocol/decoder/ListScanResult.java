/*
 * Holds one page of a list scan: the cursor to send with the next call and the elements this page
 * returned.
 */
package org.redisson.client.protocol.decoder;

import java.util.List;

public class ListScanResult<V> {

    private final long pos;
    private final List<V> values;

    public ListScanResult(long pos, List<V> values) {
        this.pos = pos;
        this.values = values;
    }

    public long getPos() {
        return pos;
    }

    public List<V> getValues() {
        return values;
    }

}
