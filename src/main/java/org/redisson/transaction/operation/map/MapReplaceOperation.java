/*
 * At commit, replaces the key's value: with newValue null, value is written only if the key
 * exists; otherwise value is the expected old value and newValue its replacement.
 */
package org.redisson.transaction.operation.map;

import org.redisson.api.RMap;
import org.redisson.command.CommandAsyncExecutor;

public class MapReplaceOperation extends MapOperation {

    public MapReplaceOperation(RMap<?, ?> map, Object key, Object value, Object newValue, String transactionId) {
        super(map, key, value, newValue);
    }

    @Override
    public void commit(CommandAsyncExecutor commandExecutor) {
        if (newValue == null) {
            map.replace(key, value);
        } else {
            map.replace(key, value, newValue);
        }
    }

}
