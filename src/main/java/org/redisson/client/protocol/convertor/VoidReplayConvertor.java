/*
 * Converts any reply to null, for commands whose reply carries no result.
 */
package org.redisson.client.protocol.convertor;

public class VoidReplayConvertor implements Convertor<Void> {

    @Override
    public Void convert(Object obj) {
        return null;
    }

}
