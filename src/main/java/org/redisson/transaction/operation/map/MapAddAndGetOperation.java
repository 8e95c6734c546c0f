/*
 * On commit adds the numeric value to the entry at key through the map's own addAndGet. value must
 * be a Number or the cast throws, and the returned sum is discarded.
 */
package org.redisson.transaction.operation.map;

import org.redisson.api.RMap;
import org.redisson.command.CommandAsyncExecutor;

public class MapAddAndGetOperation extends MapOperation {

    public MapAddAndGetOperation(RMap<?, ?> map, Object key, Object value, String transactionId) {
        super(map, key, value, null);
    }

    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        map.addAndGet(key, (Number) value);
    }

}
