/*
 * Contract the client works through: calcSlot maps a key to a slot, getEntry maps that slot to the
 * MasterSlaveEntry that owns it, and the other methods hand out the shared event loop group,
 * executor, timer, configuration and shutdown state.
 */
package org.redisson.connection;

import io.netty.channel.EventLoopGroup;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RFuture;
import org.redisson.client.RedisPubSubConnection;
import org.redisson.client.codec.Codec;
import org.redisson.cluster.ClusterSlotGenerator;
import org.redisson.config.Config;
import org.redisson.config.MasterSlaveServersConfig;

public interface ConnectionManager {

    /** created when a clustered object first asks for it */
    ClusterSlotGenerator getSlotGenerator();

    /**
     * Slots run from 0 to 16383; in MasterSlaveConnectionManager a slot that was never assigned
     * yields null.
     */
    MasterSlaveEntry getEntry(int slot);

    int calcSlot(String key);

    Collection<MasterSlaveEntry> getEntrySet();

    Timeout newTimeout(TimerTask task, long delay, TimeUnit unit);

    ExecutorService getExecutor();

    EventLoopGroup getGroup();

    /**
     * The active server section, as opposed to getConfig's whole configuration.
     */
    MasterSlaveServersConfig getCfg();

    Config getConfig();

    Codec getCodec();

    ConnectionEventsHub getConnectionEventsHub();

    boolean isShuttingDown();

    void shutdown();

    /** a new pub/sub connection to the first master */
    RFuture<RedisPubSubConnection> connectPubSub();

}
