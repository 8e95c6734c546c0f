/*
 * Maps a reply value that is not a list to the command's result type.
 */
package org.redisson.client.protocol.convertor;

public interface Convertor<R> {

    R convert(Object obj);

}
