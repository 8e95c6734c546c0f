package org.redisson;

import java.util.Collection;

/**
 * One step of a SCAN-like iteration: the cursor to continue from (0 = done) and the values read.
 */
public class ScanResult<R> {

    private final long pos;
    private final Collection<R> values;

    public ScanResult(long pos, Collection<R> values) {
        this.pos = pos;
        this.values = values;
    }

    public long getPos() {
        return pos;
    }

    public Collection<R> getValues() {
        return values;
    }

}
