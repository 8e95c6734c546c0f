package org.redisson;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.api.LocalCachedMapOptions;
import org.redisson.cache.CacheKey;
import org.redisson.cache.LocalCachedMapInvalidate;
import org.redisson.cache.LocalCachedMapUpdate;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.ClusterEntryGrouping;
import org.redisson.cluster.ClusterNodeSlot;
import org.redisson.cluster.VoidMultiNodeOperation;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandAsyncService;
import org.redisson.connection.MasterSlaveEntry;

class RedissonClusteredLocalCachedMapCache$8
        extends VoidMultiNodeOperation {
    final ClusterEntryGrouping params;
    final RedissonClusteredLocalCachedMapCache outer;
    RedissonClusteredLocalCachedMapCache$8(RedissonClusteredLocalCachedMapCache ownerOuter, Set keys, CommandAsyncExecutor executor, ClusterEntryGrouping param) {
        super(keys, executor);
        this.outer = ownerOuter;
        this.params = param;
    }

    @Override
    protected void executeCommandAsync(CommandAsyncService service, ClusterNodeSlot nodeSlot, MasterSlaveEntry connection) {
        Map<Object, Object> entries = params.getEntries(nodeSlot.getNodeAddress());
        List<Object> args = new ArrayList<Object>((entries.size() * 3));
        args.add(outer.invalidateEntryOnChange);
        args.add(entries.size() * 2);
        byte[][] hashes = new byte[entries.size()][];
        int index = 0;
        for (Map.Entry<Object, Object> entry : entries.entrySet()) {
            ByteBuf keyEncoded = outer.encodeMapKey(entry.getKey());
            ByteBuf valueEncoded = outer.encodeMapValue(entry.getValue());
            args.add(keyEncoded);
            args.add(valueEncoded);

            CacheKey cacheKey = outer.toCacheKey(keyEncoded);
            hashes[index++] = cacheKey.getKeyHash();
        }

        ByteBuf invalidationMessage;
        if (outer.syncStrategy == LocalCachedMapOptions.SyncStrategy.UPDATE) {
            List<LocalCachedMapUpdate.Entry> es = new ArrayList<>();
            for (int i = 2; i < args.size(); i+=2) {
                ByteBuf key = (ByteBuf) args.get(i);
                ByteBuf value = (ByteBuf) args.get(i+1);
                es.add(new LocalCachedMapUpdate.Entry(key, value));
            }
            invalidationMessage = outer.encode(new LocalCachedMapUpdate(es));
        } else {
            invalidationMessage = outer.encode(new LocalCachedMapInvalidate(outer.instanceId, hashes));
        }

        if (outer.invalidateEntryOnChange == 2) {
            long time = System.currentTimeMillis();
            for (byte[] hash : hashes) {
                byte[] logEntryId = RedissonClusteredLocalCachedMapCache.generateLogEntryId(hash);
                args.add(time);
                args.add(logEntryId);
            }
        }

        args.add(invalidationMessage);

        service.evalWriteAsync(connection, outer.codec, RedisCommands.EVAL_VOID,
                WriteBehindBatch.xorDecode(""),
                Arrays.<Object>asList(nodeSlot.getNodeAddress(), outer.getTopicName(nodeSlot.getNodeAddress()), outer.getUpdatesLogNameByName(nodeSlot.getNodeAddress()), outer.getCreatedChannelName(nodeSlot.getNodeAddress())), args.toArray());
    }
}
