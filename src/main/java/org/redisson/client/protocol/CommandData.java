/*
 * Bundles one command call: the promise its reply completes, the codec for its bulk strings (null
 * means StringCodec), the command, and the parameters that CommandEncoder writes after the name.
 */
package org.redisson.client.protocol;

import java.util.Arrays;

import org.redisson.client.codec.Codec;
import org.redisson.misc.RPromise;

public class CommandData<T, R> {

    private final RPromise<R> promise;
    private final Codec codec;
    private final RedisCommand<T> command;
    private final Object[] params;

    public CommandData(RPromise<R> promise, Codec codec, RedisCommand<T> command, Object[] params) {
        this.promise = promise;
        this.codec = codec;
        this.command = command;
        // The parameter array is stored as passed, so changes made to it before encoding are sent.
        this.params = params;
    }

    public RPromise<R> getPromise() {
        return promise;
    }

    public Codec getCodec() {
        return codec;
    }

    public RedisCommand<T> getCommand() {
        return command;
    }

    public Object[] getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Prints the command through RedisCommand.toString and the parameters through
        // Arrays.toString, for example "HGETALL [myhash]".
        return command + " " + Arrays.toString(params);
    }

}
