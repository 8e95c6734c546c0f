/*
 * Two constants that distinguish a MANUAL freeze reason from a SYSTEM one.
 */
package org.redisson;

public enum FreezeReason {

    MANUAL, SYSTEM

}
