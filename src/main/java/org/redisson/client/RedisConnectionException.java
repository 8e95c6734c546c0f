/*
 * A RedisException subtype thrown when a connection cannot be opened or a write fails.
 */
package org.redisson.client;

public class RedisConnectionException extends RedisException {

    private static final long serialVersionUID = -4756928186967834601L;

    public RedisConnectionException(String message) {
        super(message);
    }

    public RedisConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

}
