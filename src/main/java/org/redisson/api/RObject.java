package org.redisson.api;

import java.util.concurrent.TimeUnit;

import org.redisson.client.codec.Codec;

/**
 * A named Redis object.
 */
public interface RObject {

    String getName();

    Codec getCodec();

    boolean delete();

    RFuture<Boolean> deleteAsync();

    RFuture<Boolean> isExistsAsync();

    RFuture<Void> renameAsync(String newName);

    RFuture<Boolean> renamenxAsync(String newName);

    RFuture<Boolean> expireAsync(long timeToLive, TimeUnit timeUnit);

    /** timestamp in ms since the epoch */
    RFuture<Boolean> expireAtAsync(long timestamp);

    RFuture<Boolean> clearExpireAsync();

}
