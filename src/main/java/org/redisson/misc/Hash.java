/*
 * Hashes a buffer's readable bytes: the bytes are copied out, murmur3 returns two 64-bit halves,
 * and the public methods return the first half, both halves as 16 little-endian bytes, or those
 * bytes as unpadded Base64, which is always 22 characters.
 */
package org.redisson.misc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 64 and 128-bit hashes of the readable bytes of a buffer (MurmurHash3 x64 128, seed 0);
 * the buffer's reader index is left as it is.
 */
public final class Hash {

    private static final long C1 = 0x87c37b91114253d5L;
    private static final long C2 = 0x4cf5ad432745937fL;

    private Hash() {
    }

    public static long hash64(ByteBuf objectState) {
        return murmur3(ByteBufUtil.getBytes(objectState))[0];
    }

    public static byte[] hash128toArray(ByteBuf objectState) {
        long[] h = murmur3(ByteBufUtil.getBytes(objectState));
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(h[0]).putLong(h[1]).array();
    }

    public static String hash128toBase64(ByteBuf objectState) {
        return Base64.getEncoder().withoutPadding().encodeToString(hash128toArray(objectState));
    }

    static long[] murmur3(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long h1 = 0;
        long h2 = 0;
        // The 16-byte blocks are mixed first; for example, 27 bytes give one block and an 11-byte
        // tail.
        int blocks = data.length / 16;
        for (int i = 0; i < blocks; i++) {
            long k1 = buf.getLong(i * 16);
            long k2 = buf.getLong(i * 16 + 8);
            h1 ^= Long.rotateLeft(k1 * C1, 31) * C2;
            h1 = (Long.rotateLeft(h1, 27) + h2) * 5 + 0x52dce729;
            h2 ^= Long.rotateLeft(k2 * C2, 33) * C1;
            h2 = (Long.rotateLeft(h2, 31) + h1) * 5 + 0x38495ab5;
        }
        long k1 = 0;
        long k2 = 0;
        int tail = blocks * 16;
        for (int i = data.length - 1; i >= tail; i--) {
            long b = data[i] & 0xffL;
            if (i - tail >= 8) {
                // Tail bytes 0 to 7 go into k1 and bytes 8 to 15 into k2, little-endian; in the
                // 27-byte case bytes 16 to 23 fill k1 and bytes 24 to 26 the low bytes of k2.
                k2 ^= b << ((i - tail - 8) * 8);
            } else {
                k1 ^= b << ((i - tail) * 8);
            }
        }
        // Mixing a zero k gives zero, so skipping it leaves the hash unchanged.
        if (k2 != 0) {
            h2 ^= Long.rotateLeft(k2 * C2, 33) * C1;
        }
        if (k1 != 0) {
            h1 ^= Long.rotateLeft(k1 * C1, 31) * C2;
        }
        // Mixing in the length makes inputs that differ only by trailing zero bytes, such as []
        // and [0], hash differently.
        h1 ^= data.length;
        h2 ^= data.length;
        h1 += h2;
        h2 += h1;
        h1 = fmix(h1);
        h2 = fmix(h2);
        h1 += h2;
        h2 += h1;
        return new long[] {h1, h2};
    }

    /**
     * Final avalanche: each xor-shift folds high bits into low ones, and each multiply spreads
     * them back up.
     */
    private static long fmix(long k) {
        k ^= k >>> 33;
        k *= 0xff51afd7ed558ccdL;
        k ^= k >>> 33;
        k *= 0xc4ceb9fe1a85ec53L;
        k ^= k >>> 33;
        return k;
    }

}
