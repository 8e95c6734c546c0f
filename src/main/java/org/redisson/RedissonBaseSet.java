/*
 * Puts the blocking java.util.Set methods on top of the abstract async operations, each waiting on
 * its future through get. Also supplies what the set kinds share: per-value lock names, argument
 * lists of the key followed by encoded values, a Lua-based retainAll, and a SCAN iterator whose
 * remove goes through this set's remove. Subclasses provide the async operations and may route a
 * value to another key by overriding getName(Object).
 */
package org.redisson;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.redisson.api.RFuture;
import org.redisson.client.RedisClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.misc.Hash;

/**
 * What a set and a set cache share: the Set methods over their async forms, the lock names and the iteration.
 *
 * @param <V> value
 */
public abstract class RedissonBaseSet<V> extends RedissonObject implements Set<V>, ScanIterator {

    RedissonBaseSet(Codec codec, CommandAsyncExecutor commandExecutor, String name) {
        super(codec, commandExecutor, name);
    }

    /** the key holding the value */
    public String getName(Object value) {
        // Every value lives in the set's single key here; subclasses may map values to other keys.
        return getName();
    }

    /** name of the lock guarding the value in a transaction */
    public String getLockByValue(Object value, String suffix) {
        // The lock name is the value's key suffixed with a 128-bit hash of its encoded bytes, so
        // equal encodings always yield the same lock.
        ByteBuf state = encode(value);
        try {
            return suffixName(getName(value), Hash.hash128toBase64(state) + ":" + suffix);
        } finally {
            // The encoded buffer is released even when hashing throws.
            state.release();
        }
    }

    /** the key, then the encoded values */
    Object[] args(Collection<?> values) {
        // Sized for the key plus one slot per value.
        List<Object> args = new ArrayList<Object>(values.size() + 1);
        args.add(getName());
        encode(args, values);
        return args.toArray();
    }

    /** keeps the values of c only: members is the Lua call reading the key's values, rem the command removing one */
    RFuture<Boolean> retainAll(Collection<?> c, String members, String rem) {
        // Keeping nothing from an empty collection means removing everything, so the whole key is
        // deleted instead of running the script.
        if (c.isEmpty()) {
            return deleteAsync();
        }
        // members is inserted as Lua text and must evaluate to the stored values; values are
        // matched by encoded bytes, and the script returns 1 only when at least one was removed.
        return commandExecutor.evalWriteAsync(getName(), codec, RedisCommands.EVAL_BOOLEAN,
                "local keep = {}; for i = 1, #ARGV do keep[ARGV[i]] = 1; end; local changed = 0; "
              + "for i, v in ipairs(" + members + ") do "
              + "if keep[v] == nil then redis.call('" + rem + "', KEYS[1], v); changed = 1; end; end; return changed;",
                Collections.<Object>singletonList(getName()), encode(c).toArray());
    }

    public abstract RFuture<Integer> sizeAsync();

    public abstract RFuture<Boolean> containsAsync(Object o);

    public abstract RFuture<Boolean> addAsync(V e);

    public abstract RFuture<Boolean> removeAsync(Object o);

    public abstract RFuture<Set<V>> readAllAsync();

    public abstract RFuture<Boolean> containsAllAsync(Collection<?> c);

    public abstract RFuture<Boolean> addAllAsync(Collection<? extends V> c);

    public abstract RFuture<Boolean> retainAllAsync(Collection<?> c);

    public abstract RFuture<Boolean> removeAllAsync(Collection<?> c);

    @Override
    public int size() {
        return get(sizeAsync());
    }

    @Override
    public boolean isEmpty() {
        // Costs a round trip for the size instead of a dedicated emptiness check.
        return size() == 0;
    }

    @Override
    public boolean contains(Object o) {
        return get(containsAsync(o));
    }

    @Override
    public boolean add(V e) {
        return get(addAsync(e));
    }

    @Override
    public boolean remove(Object value) {
        return get(removeAsync(value));
    }

    public Set<V> readAll() {
        return get(readAllAsync());
    }

    @Override
    public Object[] toArray() {
        // Both toArray forms read the whole set into memory first.
        return readAll().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return readAll().toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return get(containsAllAsync(c));
    }

    @Override
    public boolean addAll(Collection<? extends V> c) {
        return get(addAllAsync(c));
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return get(retainAllAsync(c));
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return get(removeAllAsync(c));
    }

    @Override
    public void clear() {
        // Clearing deletes the key rather than removing members one by one.
        delete();
    }

    public Iterator<V> iterator(String pattern, int count) {
        return new RedissonBaseIterator<V>() {
            @Override
            protected ScanResult<Object> iterator(RedisClient client, long nextIterPos) {
                // Each page scans this set's key with the given match pattern and count hint;
                // passing no client leaves the choice of node to scanIterator.
                return scanIterator(getName(), client, nextIterPos, pattern, count);
            }

            @Override
            protected void remove(Object value) {
                // Each iterator removal is a separate call through this set's remove.
                RedissonBaseSet.this.remove(value);
            }
        };
    }

    @Override
    public Iterator<V> iterator() {
        // Matches every value and asks for about 10 per page.
        return iterator("*", 10);
    }

}
