/*
 * Carries one cursor step of values under the package's own type, with the same cursor and values
 * as ListScanResult.
 */
package org.redisson;

import java.util.List;

import org.redisson.client.protocol.decoder.ListScanResult;

/**
 * One step of a SCAN-like iteration: the cursor to continue from (0 = done) and the values read.
 */
public class ScanResult<R> extends ListScanResult<R> {

    public ScanResult(long pos, List<R> values) {
        super(pos, values);
    }

}
