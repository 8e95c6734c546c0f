/*
 * At commit, deletes the key with the map's fastRemove; value and newValue are both null, since
 * the removal depends on the key alone.
 */
package org.redisson.transaction.operation.map;

import org.redisson.api.RMap;
import org.redisson.command.CommandAsyncExecutor;

public class MapFastRemoveOperation extends MapOperation {

    public MapFastRemoveOperation(RMap<?, ?> map, Object key, String transactionId) {
        super(map, key, null, null);
    }

    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        map.fastRemove(key);
    }

}
