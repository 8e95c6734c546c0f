/*
 * At commit, removes the key; a non-null recorded value makes the removal conditional, so the key
 * goes only if it still maps to that value.
 */
package org.redisson.transaction.operation.map;

import org.redisson.api.RMap;
import org.redisson.command.CommandAsyncExecutor;

public class MapRemoveOperation extends MapOperation {

    public MapRemoveOperation(RMap<?, ?> map, Object key, Object value, String transactionId) {
        super(map, key, value, null);
    }

    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        if (value == null) {
            map.remove(key);
        } else {
            map.remove(key, value);
        }
    }

}
