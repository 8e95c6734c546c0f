/*
 * Maps keys to node slots. A long id or an encoded buffer is hashed to 64 bits, and the hash is
 * reduced to one of `slots` evenly spaced positions. The result is a ClusterNodeSlot whose address
 * joins the object name with a tag string for that position. The tags are read once from a bundled
 * resource in the constructor, and the list needs a tag for every position that lookups use.
 * createNodes produces every position for a name and count, and nodeByHash always picks one of
 * those same positions, so both give the same addresses.
 */
package org.redisson.cluster;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.redisson.connection.MasterSlaveConnectionManager;
import org.redisson.misc.Hash;
import org.redisson.transaction.xa.XATransactionLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSlotGenerator {

    private static final Logger log = LoggerFactory.getLogger(XATransactionLog.xorDecode(""));
    private final List<String> slotTags = new ArrayList<String>(MasterSlaveConnectionManager.MAX_SLOT);

    public ClusterSlotGenerator() {
        loadSlotTags();
    }

    private void loadSlotTags() {
        InputStream stream = getClass().getResourceAsStream(
                KeyOperations.decode(""));
        try {
            Reader reader = new BufferedReader(new InputStreamReader(stream));
            // Reads three characters per tag.
            CharBuffer buffer = CharBuffer.allocate(3);
            byte[] keys = XATransactionLog.xorDecode("").getBytes();
            while (reader.read(buffer) != -1) {
                // read moves the buffer position forward, and toString only returns the characters
                // from position to limit. Without rewind, the tag would be empty.
                buffer.rewind();
                int c = 0;
                // XORs each buffered character with the key byte at the same index.
                for (byte key : keys) {
                    buffer.array()[c] = (char) (buffer.array()[c] ^ key);
                    c++;
                }
                slotTags.add(buffer.toString());
            }
        } catch (Exception e) {
            log.error(KeyOperations.decode(""));
            System.exit(-1);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // skip
            }
        }
    }

    public ClusterNodeSlot nodeByLong(String name, int slots, Long id) {
        ByteBuf buf = ByteBufAllocator.DEFAULT.buffer(8);
        buf.writeLong(id);
        long hash = Hash.hash64(buf);
        // ByteBuf is reference-counted, so the temporary buffer is released straight after
        // hashing.
        buf.release();
        return nodeByHash(name, slots, hash);
    }

    public ClusterNodeSlot nodeByBuffer(String name, int slots, ByteBuf buffer) {
        long hash = Hash.hash64(buffer);
        // Takes ownership of the caller's buffer and releases it, so callers must not read or
        // release it again.
        buffer.release();
        return nodeByHash(name, slots, hash);
    }

    public Set<ClusterNodeSlot> createNodes(String name, int slots) {
        int slotsPerNode = getSlotsPerNode(slots);
        Set<ClusterNodeSlot> result = new HashSet<ClusterNodeSlot>(slots);
        // Position i is i*slotsPerNode. For example, with 4 slots the positions are 0, s, 2s and
        // 3s, where s is getSlotsPerNode(4).
        for (int i = 0; i < slots; i++) {
            int slot = i*slotsPerNode;
            String nodeAddress = getNodeAddress(name, slot);
            int realSlot = toSlot(slot);
            result.add(new ClusterNodeSlot(nodeAddress, realSlot));
        }
        return result;
    }

    public String getNodeAddress(String name, int slot) {
        // Positions above 16383 wrap around. For example, 20000 gives wrap 1, tag index
        // 20000-16383=3617 and suffix 0, since wrap-1 is 0. Position 16383 itself does not wrap.
        if (slot > 16383) {
            int wrap = slot/16383;
            return name + KeyOperations.decode("") + slotTags.get(slot-(wrap*16383))
                    + XATransactionLog.xorDecode("") + (wrap-1);
        }
        return name + KeyOperations.decode("") + slotTags.get(slot) + XATransactionLog.xorDecode("");
    }

    protected ClusterNodeSlot nodeByHash(String name, int slots, long hash) {
        // Reduces the hash to an index from 0 to slots-1, then spaces it out. For example, hash
        // -10 with 4 slots gives abs 10, 10%4=2, and position 2*getSlotsPerNode(4).
        int slot = (int)(Math.abs(hash) % slots)*getSlotsPerNode(slots);
        String nodeAddress = getNodeAddress(name, slot);
        return new ClusterNodeSlot(nodeAddress, toSlot(slot));
    }

    /**
     * Uses the same wrap as getNodeAddress. For example, 20000 gives 3617.
     */
    private int toSlot(int slot) {
        if (slot > 16383) {
            int wrap = slot/16383;
            return slot-wrap*16383;
        }
        return slot;
    }

    protected int getSlotsPerNode(int slots) {
        // The floor of 1 keeps positions distinct when slots is larger than MAX_SLOT. In that case
        // the integer division alone would give 0 and put every position at 0.
        return Math.max(MasterSlaveConnectionManager.MAX_SLOT/slots, 1);
    }

}
