/*
 * Owns the threads and the timer that every entry and command share, and routes keys: calcSlot
 * hashes a key to a slot and getEntry reads the entry stored for it. addEntry registers entries by
 * address and assignSlots binds them to inclusive slot ranges; the public constructor does both
 * for the one configured server once its master has been set up. shutdown marks the manager,
 * closes every entry and then stops the timer, the executor and the event loop.
 */
package org.redisson.connection;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.redisson.api.RFuture;
import org.redisson.client.RedisPubSubConnection;
import org.redisson.client.codec.Codec;
import org.redisson.cluster.ClusterSlotGenerator;
import org.redisson.config.Config;
import org.redisson.config.MasterSlaveServersConfig;
import org.redisson.misc.RedisURI;

/**
 * Holds one MasterSlaveEntry per master and maps each of the 16384 slots to the entry that owns it.
 * A single server owns every slot; a cluster manager builds on the protected constructor, addEntry and assignSlots.
 */
public class MasterSlaveConnectionManager implements ConnectionManager {

    public static final int MAX_SLOT = 16384;

    protected final Config config;
    protected final MasterSlaveServersConfig cfg;
    protected final EventLoopGroup group = new NioEventLoopGroup();
    /**
     * Eight worker threads; shutdown lets queued tasks finish but accepts no new ones.
     */
    protected final ExecutorService executor = Executors.newFixedThreadPool(8);
    protected final HashedWheelTimer timer = new HashedWheelTimer();
    protected final ConnectionEventsHub connectionEventsHub = new ConnectionEventsHub();
    protected final Map<RedisURI, MasterSlaveEntry> entries = new ConcurrentHashMap<>();
    /**
     * Gives lock-free per-slot reads from any thread; a slot never passed to assignSlots stays
     * null.
     */
    private final AtomicReferenceArray<MasterSlaveEntry> slot2entry = new AtomicReferenceArray<>(MAX_SLOT);
    private volatile ClusterSlotGenerator slotGenerator;
    private volatile boolean shuttingDown;

    public MasterSlaveConnectionManager(Config config) {
        // Chains to the protected constructor so that cfg is set before it is handed to the entry
        // below.
        this(config, config.getSingleServerConfig());
        try {
            RedisURI address = new RedisURI(config.getSingleServerConfig().getAddress());
            MasterSlaveEntry entry = new MasterSlaveEntry(this, cfg);
            // Waits for setupMaster's future; any RuntimeException raised in this block reaches
            // the catch, which stops the threads that the field initializers already started.
            entry.setupMaster(address).join();
            addEntry(address, entry);
            assignSlots(0, MAX_SLOT - 1, entry);
        } catch (RuntimeException e) {
            shutdown();
            throw e;
        }
    }

    protected MasterSlaveConnectionManager(Config config, MasterSlaveServersConfig cfg) {
        this.config = config;
        this.cfg = cfg;
    }

    protected void addEntry(RedisURI address, MasterSlaveEntry entry) {
        entries.put(address, entry);
    }

    protected void assignSlots(int startSlot, int endSlot, MasterSlaveEntry entry) {
        // Both ends are inclusive, so (0, 16383) covers all 16384 slots. Each slot is set
        // atomically, but a concurrent reader may see a range only partly reassigned.
        for (int slot = startSlot; slot <= endSlot; slot++) {
            slot2entry.set(slot, entry);
        }
    }

    @Override
    public ClusterSlotGenerator getSlotGenerator() {
        // Double-checked locking: the volatile field makes the constructed generator visible to
        // threads that skip the lock.
        if (slotGenerator == null) {
            synchronized (this) {
                if (slotGenerator == null) {
                    slotGenerator = new ClusterSlotGenerator();
                }
            }
        }
        return slotGenerator;
    }

    @Override
    public MasterSlaveEntry getEntry(int slot) {
        return slot2entry.get(slot);
    }

    // CRC16 (XMODEM) of the key, or of its {hash tag}, modulo 16384
    @Override
    public int calcSlot(String key) {
        if (key == null) {
            return 0;
        }
        int start = key.indexOf('{');
        if (start != -1) {
            int end = key.indexOf('}', start + 1);
            // An empty tag such as "{}abc" (end equals start + 1) or an unclosed brace hashes the
            // whole key; "{user1}.following" hashes only "user1".
            if (end > start + 1) {
                key = key.substring(start + 1, end);
            }
        }
        int crc = 0;
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            // Bits above bit 15 are never masked in the loop; they only move upward and never
            // reach the bit-15 test, so the final mask gives the plain 16-bit CRC. For "123456789"
            // this is 0x31C3, which is slot 12739.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // 16384 is 2^14, so the modulo keeps the low 14 bits of the CRC.
        return (crc & 0xFFFF) % MAX_SLOT;
    }

    @Override
    public Collection<MasterSlaveEntry> getEntrySet() {
        return entries.values();
    }

    @Override
    public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {
        return timer.newTimeout(task, delay, unit);
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public EventLoopGroup getGroup() {
        return group;
    }

    @Override
    public MasterSlaveServersConfig getCfg() {
        return cfg;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public Codec getCodec() {
        return config.getCodec();
    }

    @Override
    public ConnectionEventsHub getConnectionEventsHub() {
        return connectionEventsHub;
    }

    @Override
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    @Override
    public void shutdown() {
        // Set first, so that anything still running sees isShuttingDown as true while the entries
        // close.
        shuttingDown = true;
        for (MasterSlaveEntry entry : getEntrySet()) {
            entry.shutdown();
        }
        timer.stop();
        executor.shutdown();
        // Zero quiet period and at most two seconds of waiting, blocking the caller without
        // reacting to interrupts.
        group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
    }

    @Override
    public RFuture<RedisPubSubConnection> connectPubSub() {
        // Uses whichever entry the map iterator yields first; with no entries, next throws
        // NoSuchElementException.
        return getEntrySet().iterator().next().connectPubSub();
    }

}
