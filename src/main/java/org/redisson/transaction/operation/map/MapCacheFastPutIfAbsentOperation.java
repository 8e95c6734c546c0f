/*
 * On commit stores value at key only when the key is absent, with the given time to live and max
 * idle time. The call is the map cache's asynchronous form, and its result future is not kept.
 */
package org.redisson.transaction.operation.map;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RMap;
import org.redisson.command.CommandAsyncExecutor;

public class MapCacheFastPutIfAbsentOperation extends MapCacheOperation {

    public MapCacheFastPutIfAbsentOperation(RMap<?, ?> map, Object key, Object value, long ttl, TimeUnit timeUnit, long maxIdleTime, TimeUnit maxIdleUnit, String transactionId) {
        super(map, key, value, ttl, timeUnit, maxIdleTime, maxIdleUnit);
    }

    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        cache().fastPutIfAbsentAsync(key, value, ttl, timeUnit, maxIdleTime, maxIdleUnit);
    }

}
