/*
 * Built on AbstractQueuedSynchronizer's shared mode, with state 0 for open and -1 for closed,
 * starting closed; open and close both go through releaseShared, and await blocks interruptibly
 * until the state is open.
 */
package org.redisson.misc;

import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * A latch that can be opened and closed again; waiters pass while it is open.
 */
public class ReclosableLatch extends AbstractQueuedSynchronizer {

    private static final long serialVersionUID = 1744280161777661090L;

    private static final int OPEN = 0;
    private static final int CLOSED = -1;

    public ReclosableLatch() {
        setState(CLOSED);
    }

    @Override
    protected int tryAcquireShared(int ignored) {
        // Returning 1 lets this waiter through and wakes the next one too, so one open releases
        // every waiter; returning -1 parks the caller.
        return getState() == OPEN ? 1 : -1;
    }

    @Override
    protected boolean tryReleaseShared(int state) {
        setState(state);
        // Returning true wakes queued waiters on close as well; they retry, see CLOSED and park
        // again.
        return true;
    }

    public void open() {
        releaseShared(OPEN);
    }

    public void close() {
        releaseShared(CLOSED);
    }

    public boolean isOpened() {
        return getState() == OPEN;
    }

    public void await() throws InterruptedException {
        acquireSharedInterruptibly(1);
    }

}
