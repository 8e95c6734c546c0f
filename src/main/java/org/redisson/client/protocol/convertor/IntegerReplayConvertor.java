/*
 * Maps a numeric reply to its int value and keeps nil as null.
 */
package org.redisson.client.protocol.convertor;

public class IntegerReplayConvertor implements Convertor<Integer> {

    @Override
    public Integer convert(Object obj) {
        return obj == null ? null : ((Number) obj).intValue();
    }

}
