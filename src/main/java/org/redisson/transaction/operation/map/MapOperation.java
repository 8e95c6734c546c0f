/*
 * Base of the map writes a transaction records: it keeps the map, the key, a value and an optional
 * second value, and each subclass replays them on the map in commit. The constructor passes the
 * map's name and codec to TransactionalOperation, and getMapName reads that name back.
 */
package org.redisson.transaction.operation.map;

import org.redisson.api.RMap;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.transaction.operation.TransactionalOperation;

/**
 * A write on one map key, applied through the map at commit. It holds no lock, so rollback has nothing to release.
 */
public abstract class MapOperation extends TransactionalOperation {

    protected final RMap<Object, Object> map;
    protected final Object key;
    protected final Object value;
    /**
     * MapReplaceOperation passes its replacement here; the other map operations pass null.
     */
    protected final Object newValue;

    @SuppressWarnings("unchecked")
    public MapOperation(RMap<?, ?> map, Object key, Object value, Object newValue) {
        super(map.getName(), map.getCodec());
        // The unchecked cast lets subclasses call put, replace and remove with plain Object keys
        // and values, whatever the map's declared types.
        this.map = (RMap<Object, Object>) map;
        this.key = key;
        this.value = value;
        this.newValue = newValue;
    }

    public RMap<?, ?> getMap() {
        return map;
    }

    public String getMapName() {
        return name;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Object getNewValue() {
        return newValue;
    }

    /**
     * Returns without acting, since nothing is locked or written before commit.
     */
    @Override
    public void rollback(CommandAsyncExecutor commandExecutor) {
    }

}
