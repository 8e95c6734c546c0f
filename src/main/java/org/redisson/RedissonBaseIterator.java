/*
 * Drives a cursor scan page by page behind the Iterator contract: hasNext fetches pages through
 * the abstract iterator method until one yields values or the cursor returns to 0, and next hands
 * out values from the current page. When a cursor ends, tryAgain decides whether scanning
 * continues, so one iterator can cover several keys. remove delegates to the subclass and is
 * allowed once per next.
 */
package org.redisson;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.redisson.client.RedisClient;

/**
 * Iterates the values a SCAN-like cursor returns; when a cursor is done, tryAgain may move to another key.
 */
public abstract class RedissonBaseIterator<V> implements Iterator<V> {

    protected long nextIterPos;
    private Iterator<Object> lastIter;
    private boolean started;
    private boolean finished;
    private Object lastValue;
    private boolean removable;

    @Override
    public boolean hasNext() {
        // Loops because a page may be empty while the cursor is not done, e.g. a scan returning
        // position 17 with no values leads straight to a fetch from 17.
        while (lastIter == null || !lastIter.hasNext()) {
            if (finished) {
                return false;
            }
            // Position 0 means "start" before the first fetch and "done" after it; the started
            // flag tells the two apart.
            if (started && nextIterPos == 0 && !tryAgain()) {
                finished = true;
                return false;
            }
            ScanResult<Object> res = iterator(null, nextIterPos);
            started = true;
            lastIter = res.getValues().iterator();
            nextIterPos = res.getPos();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        lastValue = lastIter.next();
        // Allows one remove for this value; remove clears the flag, so a second remove without
        // next throws.
        removable = true;
        return (V) lastValue;
    }

    @Override
    public void remove() {
        if (!removable) {
            throw new IllegalStateException();
        }
        remove(lastValue);
        removable = false;
    }

    /** true when another key is to be scanned from position 0 */
    protected boolean tryAgain() {
        return false;
    }

    protected abstract void remove(Object value);

    protected abstract ScanResult<Object> iterator(RedisClient client, long nextIterPos);

}
