/*
 * Same cursor-paging iteration as for plain values, but over map pages: each fetched page's
 * entries are walked in turn, and getValue shapes what next returns. The default getValue wraps
 * the entry so that setValue writes back through the subclass's put. tryAgain lets a finished
 * cursor move on to another key, and remove hands the last entry to the subclass.
 */
package org.redisson;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.redisson.client.RedisClient;
import org.redisson.client.protocol.decoder.MapScanResult;

/**
 * Iterates the entries an HSCAN-like cursor returns, as keys, values or entries (getValue);
 * when a cursor is done, tryAgain may move to another key.
 */
public abstract class RedissonBaseMapIterator<V> implements Iterator<V> {

    protected long nextIterPos;
    private Iterator<Map.Entry<Object, Object>> lastIter;
    private boolean started;
    private boolean finished;
    private Map.Entry<Object, Object> lastEntry;

    @Override
    public boolean hasNext() {
        // Skips empty pages; only a return to position 0 after the first fetch, with no further
        // key from tryAgain, ends the iteration.
        while (lastIter == null || !lastIter.hasNext()) {
            if (finished) {
                return false;
            }
            if (started && nextIterPos == 0 && !tryAgain()) {
                finished = true;
                return false;
            }
            MapScanResult<Object, Object> res = iterator(null, nextIterPos);
            started = true;
            lastIter = res.getMap().entrySet().iterator();
            nextIterPos = res.getPos();
        }
        return true;
    }

    @Override
    public V next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Remembered for remove and cleared by it, so remove works once per next.
        lastEntry = lastIter.next();
        return getValue(lastEntry);
    }

    @Override
    public void remove() {
        if (lastEntry == null) {
            throw new IllegalStateException();
        }
        remove(lastEntry);
        lastEntry = null;
    }

    /** the entry, whose setValue writes through put; subclasses return its key or value */
    @SuppressWarnings("unchecked")
    protected V getValue(Map.Entry<Object, Object> entry) {
        // Copies the entry so setValue changes the copy locally before writing to the server.
        return (V) new AbstractMap.SimpleEntry<Object, Object>(entry) {
            @Override
            public Object setValue(Object value) {
                super.setValue(value);
                // The result comes from the subclass's put, not from the local copy's previous
                // value.
                return put(entry, value);
            }
        };
    }

    protected boolean tryAgain() {
        return false;
    }

    protected abstract MapScanResult<Object, Object> iterator(RedisClient client, long nextIterPos);

    protected abstract Object put(Map.Entry<Object, Object> entry, Object value);

    protected abstract void remove(Map.Entry<Object, Object> entry);

}
