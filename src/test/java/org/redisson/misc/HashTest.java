package org.redisson.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

public class HashTest {

    @Test
    public void murmur3Vectors() {
        ByteBuf buf = Unpooled.copiedBuffer("The quick brown fox jumps over the lazy dog", StandardCharsets.UTF_8);
        assertEquals("6c1b07bc7bbc4be347939ac4a93c437a", ByteBufUtil.hexDump(Hash.hash128toArray(buf)));
        assertEquals(0x6c1b07bc7bbc4be3L, Long.reverseBytes(Hash.hash64(buf)));
        assertEquals(0, buf.readerIndex());
        assertEquals(0L, Hash.hash64(Unpooled.EMPTY_BUFFER));
    }

}
