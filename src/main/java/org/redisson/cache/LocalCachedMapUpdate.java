/*
 * Holds entries as raw byte arrays, so the message can be serialized, or written by
 * LocalCachedMessageCodec as type 2, without knowing the map's codec. The ByteBuf constructors
 * copy the bytes out, and ownership of the buffers stays with the caller.
 */
package org.redisson.cache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Update message: every instance puts these encoded entries into its local cache.
 */
public class LocalCachedMapUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One encoded key and value pair; both arrays are stored as given.
     */
    public static class Entry implements Serializable {

        private static final long serialVersionUID = 1L;

        private final byte[] key;
        private final byte[] value;

        public Entry(byte[] key, byte[] value) {
            this.key = key;
            this.value = value;
        }

        /** Copies the readable bytes, leaving the buffers' reader index where it is. */
        public Entry(ByteBuf key, ByteBuf value) {
            this(ByteBufUtil.getBytes(key), ByteBufUtil.getBytes(value));
        }

        public byte[] getKey() {
            return key;
        }

        public byte[] getValue() {
            return value;
        }
    }

    private final List<Entry> entries;

    public LocalCachedMapUpdate(List<Entry> entries) {
        // The list is kept as passed.
        this.entries = entries;
    }

    public LocalCachedMapUpdate(ByteBuf key, ByteBuf value) {
        // A single entry, held in the immutable list that Collections.singletonList returns.
        this(Collections.singletonList(new Entry(key, value)));
    }

    public List<Entry> getEntries() {
        return entries;
    }

}
