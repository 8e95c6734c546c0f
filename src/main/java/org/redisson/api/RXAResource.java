package org.redisson.api;

import javax.transaction.xa.XAResource;

/**
 * Exposes the Redisson transaction through the XA interface.
 */
public interface RXAResource extends XAResource {

    /** the transaction of the current thread; IllegalStateException outside one */
    RTransaction getTransaction();

}
