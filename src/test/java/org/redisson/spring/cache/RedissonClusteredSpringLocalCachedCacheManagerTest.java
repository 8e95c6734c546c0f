package org.redisson.spring.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.redisson.api.ClusteredLocalCachedMapOptions;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.MapOptions.WriteMode;
import org.redisson.api.RedissonClient;
import org.redisson.api.map.MapLoader;
import org.redisson.api.map.MapWriter;

/**
 * The clustered local-cached map itself can't be built here (the slot tags are a hidden resource): the client
 * is a stand-in that keeps the options the manager hands over.
 */
public class RedissonClusteredSpringLocalCachedCacheManagerTest {

    private ClusteredLocalCachedMapOptions<?, ?> convert(LocalCachedMapOptions<Object, Object> local) {
        Object[] captured = new Object[1];
        RedissonClient client = (RedissonClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RedissonClient.class},
                (proxy, method, args) -> {
                    assertEquals("getClusteredLocalCachedMap", method.getName());
                    captured[0] = args[args.length - 1];
                    return null;
                });
        new RedissonClusteredSpringLocalCachedCacheManager(client).getMap("c", new LocalCachedCacheConfig(0, 0, local));
        return (ClusteredLocalCachedMapOptions<?, ?>) captured[0];
    }

    @Test
    public void testEachLocalOptionAndEnumConstantReachesTheClusteredOptions() {
        MapLoader<Object, Object> loader = key -> null;
        MapWriter<Object, Object> writer = new MapWriter<Object, Object>() {
            @Override
            public void write(Map<Object, Object> map) {
            }

            @Override
            public void delete(Collection<Object> keys) {
            }
        };
        ClusteredLocalCachedMapOptions<?, ?> c = convert(LocalCachedMapOptions.defaults().cacheSize(7)
                .evictionPolicy(LocalCachedMapOptions.EvictionPolicy.LRU).loader(loader).maxIdle(11)
                .reconnectionStrategy(LocalCachedMapOptions.ReconnectionStrategy.LOAD)
                .syncStrategy(LocalCachedMapOptions.SyncStrategy.UPDATE).timeToLive(13)
                .writeBehindBatchSize(17).writeBehindDelay(19).writeMode(WriteMode.WRITE_BEHIND).writer(writer));
        assertEquals(7, c.getCacheSize());
        assertEquals(ClusteredLocalCachedMapOptions.EvictionPolicy.LRU, c.getEvictionPolicy());
        assertSame(loader, c.getLoader());
        assertEquals(11, c.getMaxIdleInMillis());
        assertEquals(ClusteredLocalCachedMapOptions.ReconnectionStrategy.LOAD, c.getReconnectionStrategy());
        assertEquals(ClusteredLocalCachedMapOptions.SyncStrategy.UPDATE, c.getSyncStrategy());
        assertEquals(13, c.getTimeToLiveInMillis());
        assertEquals(17, c.getWriteBehindBatchSize());
        assertEquals(19, c.getWriteBehindDelay());
        assertEquals(WriteMode.WRITE_BEHIND, c.getWriteMode());
        assertSame(writer, c.getWriter());

        for (LocalCachedMapOptions.EvictionPolicy p : LocalCachedMapOptions.EvictionPolicy.values()) {
            assertEquals(p.name(), convert(LocalCachedMapOptions.defaults().evictionPolicy(p)).getEvictionPolicy().name());
        }
        for (LocalCachedMapOptions.ReconnectionStrategy s : LocalCachedMapOptions.ReconnectionStrategy.values()) {
            assertEquals(s.name(), convert(LocalCachedMapOptions.defaults().reconnectionStrategy(s)).getReconnectionStrategy().name());
        }
        for (LocalCachedMapOptions.SyncStrategy s : LocalCachedMapOptions.SyncStrategy.values()) {
            assertEquals(s.name(), convert(LocalCachedMapOptions.defaults().syncStrategy(s)).getSyncStrategy().name());
        }
    }

}
