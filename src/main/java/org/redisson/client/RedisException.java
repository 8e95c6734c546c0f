/*
 * The unchecked base of the client's errors, also used directly for command timeouts.
 */
package org.redisson.client;

public class RedisException extends RuntimeException {

    private static final long serialVersionUID = 3389820652701696154L;

    public RedisException(String message) {
        super(message);
    }

    public RedisException(String message, Throwable cause) {
        super(message, cause);
    }

}
