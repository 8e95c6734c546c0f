/*
 * Maps integer 1 or the text OK to true and any other reply, including null, 0 and nil, to false.
 */
package org.redisson.client.protocol.convertor;

public class BooleanReplayConvertor implements Convertor<Boolean> {

    @Override
    public Boolean convert(Object obj) {
        return Long.valueOf(1).equals(obj) || "OK".equals(obj);
    }

}
