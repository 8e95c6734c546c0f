/*
 * Holds one mutable integer that CommandDecoder sets before it asks a MultiDecoder for a decoder
 * or decodes a list.
 */
package org.redisson.client.handler;

/**
 * Decoding state of a reply: the nesting level of the array being decoded (0 = the reply itself).
 */
public class State {

    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}
