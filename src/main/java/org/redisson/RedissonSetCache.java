/*
 * Keeps a set whose elements can expire, in one Redis sorted set where each member's score is its
 * expiry time in ms. Every read takes the current time and treats a member as present only when
 * its score is strictly greater than that time. So expired members stay invisible even before they
 * are deleted. Calls that read and then write run as one Lua script, so the check and the update
 * can't interleave with other clients. The constructor registers the key with the eviction
 * scheduler.
 */
package org.redisson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RFuture;
import org.redisson.api.RSetCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.convertor.IntegerReplayConvertor;
import org.redisson.client.protocol.decoder.ListScanResult;
import org.redisson.client.protocol.decoder.ListScanResultReplayDecoder;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.eviction.EvictionScheduler;
import org.redisson.misc.RedissonPromise;

/**
 * A set whose elements may expire: a Redis sorted set whose score is each element's expiry time in ms
 * (92233720368547758 for none). Expired elements are not seen, and the eviction scheduler removes them.
 *
 * @param <V> value
 */
public class RedissonSetCache<V> extends RedissonBaseSet<V> implements RSetCache<V> {

    /**
     * The score given to elements added without a ttl. Any current time in ms is far below it, so
     * such elements pass every "score > now" check.
     */
    static final long NO_EXPIRY = 92233720368547758L;

    /**
     * The ZCOUNT reply is converted to an Integer.
     */
    private static final RedisStrictCommand<Integer> ZCOUNT = new RedisStrictCommand<Integer>("ZCOUNT", new IntegerReplayConvertor());
    /**
     * Turns ZREM's count of removed members into true when at least one was removed.
     */
    private static final RedisStrictCommand<Boolean> ZREM_ANY = new RedisStrictCommand<Boolean>("ZREM", r -> (Long) r > 0);
    /**
     * An EVAL whose reply is a cursor and a list, decoded into a ListScanResult.
     */
    private static final RedisCommand<ListScanResult<Object>> EVAL_ZSCAN = new RedisCommand<ListScanResult<Object>>("EVAL", new ListScanResultReplayDecoder());

    /**
     * With a null evictionScheduler nothing is scheduled here, and expired members are only hidden
     * from reads.
     */
    public RedissonSetCache(Codec codec, EvictionScheduler evictionScheduler, CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson) {
        super(codec, commandExecutor, name);
        if (evictionScheduler != null) {
            evictionScheduler.schedule(name, 0);
        }
    }

    /**
     * Uses the codec of the connection manager.
     */
    public RedissonSetCache(EvictionScheduler evictionScheduler, CommandAsyncExecutor commandExecutor, String name, RedissonClient redisson) {
        this(commandExecutor.getConnectionManager().getCodec(), evictionScheduler, commandExecutor, name, redisson);
    }

    /**
     * The KEYS list for scripts that work on the whole set rather than on one value's key.
     */
    private List<Object> keys() {
        return Collections.<Object>singletonList(getName());
    }

    @Override
    public RFuture<Integer> sizeAsync() {
        // The "(" makes now an exclusive lower bound, matching the scripts' "score > now". With
        // now = 1000, a member scored 1000 is not counted and one scored 1001 is.
        return commandExecutor.readAsync(getName(), codec, ZCOUNT, getName(), "(" + System.currentTimeMillis(), "+inf");
    }

    @Override
    public RFuture<Boolean> containsAsync(Object o) {
        // ARGV[1] is now and ARGV[2] the encoded value. zscore gives false for a missing member,
        // so both an absent and an expired member return 0.
        return commandExecutor.evalReadAsync(getName(o), codec, RedisCommands.EVAL_BOOLEAN,
                "local s = redis.call('zscore', KEYS[1], ARGV[2]); "
              + "if s ~= false and tonumber(s) > tonumber(ARGV[1]) then return 1; end; return 0;",
                Collections.<Object>singletonList(getName(o)), System.currentTimeMillis(), encode(o));
    }

    @Override
    public RFuture<Boolean> addAsync(V value) {
        // A ttl of 0 selects NO_EXPIRY in the overload below.
        return addAsync(value, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public RFuture<Boolean> addAsync(V value, long ttl, TimeUnit unit) {
        // Computed once, so the stored score and the script's expiry check use the same instant.
        long now = System.currentTimeMillis();
        // Any ttl <= 0 means no expiry. With now = 1000 and ttl 5 seconds, the score is 1000 +
        // 5000 = 6000.
        long score = ttl > 0 ? now + unit.toMillis(ttl) : NO_EXPIRY;
        // The old score is read before zadd overwrites it, so re-adding a live element resets its
        // expiry and returns false. Adding an absent or expired element returns true.
        return commandExecutor.evalWriteAsync(getName(value), codec, RedisCommands.EVAL_BOOLEAN,
                "local s = redis.call('zscore', KEYS[1], ARGV[3]); redis.call('zadd', KEYS[1], ARGV[2], ARGV[3]); "
              + "if s ~= false and tonumber(s) > tonumber(ARGV[1]) then return 0; end; return 1;",
                Collections.<Object>singletonList(getName(value)), now, score, encode(value));
    }

    @Override
    public RFuture<Boolean> removeAsync(Object value) {
        // Removes the member whatever its score, expired or not.
        return commandExecutor.writeAsync(getName(value), codec, RedisCommands.ZREM, getName(value), encode(value));
    }

    @Override
    public RFuture<Set<V>> readAllAsync() {
        // Same exclusive lower bound as sizeAsync, so only members with a score above now are
        // returned.
        return commandExecutor.readAsync(getName(), codec, RedisCommands.ZRANGEBYSCORE, getName(), "(" + System.currentTimeMillis(), "+inf");
    }

    @Override
    public RFuture<Boolean> containsAllAsync(Collection<?> c) {
        // An empty collection is contained vacuously, and Redis is not called.
        if (c.isEmpty()) {
            return RedissonPromise.newSucceededFuture(true);
        }
        // ARGV[1] is now and the encoded values start at ARGV[2], hence the size + 1.
        List<Object> args = new ArrayList<Object>(c.size() + 1);
        args.add(System.currentTimeMillis());
        encode(args, c);
        // Returns 0 at the first value that is missing or whose score is at or below now.
        return commandExecutor.evalReadAsync(getName(), codec, RedisCommands.EVAL_BOOLEAN,
                "for i = 2, #ARGV do local s = redis.call('zscore', KEYS[1], ARGV[i]); "
              + "if s == false or tonumber(s) <= tonumber(ARGV[1]) then return 0; end; end; return 1;",
                keys(), args.toArray());
    }

    @Override
    public RFuture<Boolean> addAllAsync(Collection<? extends V> c) {
        // Nothing to add, so false is returned without a call.
        if (c.isEmpty()) {
            return RedissonPromise.newSucceededFuture(false);
        }
        // ARGV[1] is now, ARGV[2] is NO_EXPIRY, and the values start at ARGV[3].
        List<Object> args = new ArrayList<Object>(c.size() + 2);
        args.add(System.currentTimeMillis());
        args.add(NO_EXPIRY);
        encode(args, c);
        // Every value is written with NO_EXPIRY, which also replaces the score of a live value
        // added with a ttl. The result is 1 if any value was absent or expired: {a live, b absent}
        // gives 1, and both live gives 0.
        return commandExecutor.evalWriteAsync(getName(), codec, RedisCommands.EVAL_BOOLEAN,
                "local added = 0; for i = 3, #ARGV do local s = redis.call('zscore', KEYS[1], ARGV[i]); "
              + "redis.call('zadd', KEYS[1], ARGV[2], ARGV[i]); "
              + "if s == false or tonumber(s) <= tonumber(ARGV[1]) then added = 1; end; end; return added;",
                keys(), args.toArray());
    }

    @Override
    public RFuture<Boolean> retainAllAsync(Collection<?> c) {
        // Gives the shared retainAll all members from zrange, expired ones included, and zrem as
        // the command that removes them.
        return retainAll(c, "redis.call('zrange', KEYS[1], 0, -1)", "zrem");
    }

    @Override
    public RFuture<Boolean> removeAllAsync(Collection<?> c) {
        // Returns false for an empty collection without sending a ZREM with no members.
        if (c.isEmpty()) {
            return RedissonPromise.newSucceededFuture(false);
        }
        return commandExecutor.writeAsync(getName(), codec, ZREM_ANY, args(c));
    }

    /** one ZSCAN step over the key, keeping the elements not expired */
    @Override
    public ScanResult<Object> scanIterator(String name, RedisClient client, long startPos, String pattern, int count) {
        // ARGV holds now, the cursor, the pattern and the count, and the literal 1 is the number
        // of keys. ZSCAN returns member, score pairs in one flat list, so the loop steps by 2 and
        // tests the score at i + 1. Because expired members are dropped, a step may return no
        // values while its cursor is not 0. The caller must keep going until the cursor is 0.
        ListScanResult<Object> res = get(commandExecutor.readAsync(client, name, codec, EVAL_ZSCAN,
                "local res = redis.call('zscan', KEYS[1], ARGV[2], 'match', ARGV[3], 'count', ARGV[4]); local values = {}; "
              + "for i = 1, #res[2], 2 do if tonumber(res[2][i + 1]) > tonumber(ARGV[1]) then "
              + "table.insert(values, res[2][i]); end; end; return {res[1], values};",
                1, name, System.currentTimeMillis(), startPos, pattern, count));
        // The cursor is passed on unchanged, so the next step resumes where ZSCAN stopped.
        return new ScanResult<Object>(res.getPos(), res.getValues());
    }

}
