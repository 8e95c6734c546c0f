/*
 * Tests Redisson transactions and the XA resource built on them against one Redis server. An XA
 * branch is started, filled through the resource's transaction, ended and prepared; preparing must
 * leave data untouched and record the branch so any resource, even on a new client, can recover
 * and commit it, while rollback discards it. Plain transactions are checked for lock waits and for
 * applying moves, removes and bulk writes only at commit. The codec that stores a prepared log is
 * round-tripped, with the fields helper flattening each operation into a comparable list.
 */
package org.redisson;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import io.netty.buffer.ByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.redisson.api.RFuture;
import org.redisson.api.RTransaction;
import org.redisson.api.TransactionOptions;
import org.redisson.api.RMap;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.Encoder;
import org.redisson.transaction.operation.DeleteOperation;
import org.redisson.transaction.operation.LockedOperation;
import org.redisson.transaction.operation.TouchOperation;
import org.redisson.transaction.operation.TransactionalOperation;
import org.redisson.transaction.operation.UnlinkOperation;
import org.redisson.transaction.operation.bucket.BucketCompareAndSetOperation;
import org.redisson.transaction.operation.bucket.BucketGetAndDeleteOperation;
import org.redisson.transaction.operation.bucket.BucketGetAndSetOperation;
import org.redisson.transaction.operation.bucket.BucketSetOperation;
import org.redisson.transaction.operation.bucket.BucketTrySetOperation;
import org.redisson.transaction.operation.bucket.BucketValueOperation;
import org.redisson.transaction.operation.map.MapAddAndGetOperation;
import org.redisson.transaction.operation.map.MapCacheFastPutOperation;
import org.redisson.transaction.operation.map.MapCacheOperation;
import org.redisson.transaction.operation.map.MapCachePutIfAbsentOperation;
import org.redisson.transaction.operation.map.MapCachePutOperation;
import org.redisson.transaction.operation.map.MapOperation;
import org.redisson.transaction.operation.map.MapPutOperation;
import org.redisson.transaction.operation.set.AddCacheOperation;
import org.redisson.transaction.operation.set.AddOperation;
import org.redisson.transaction.operation.set.MoveOperation;
import org.redisson.transaction.operation.set.RemoveCacheOperation;
import org.redisson.transaction.operation.set.RemoveOperation;
import org.redisson.transaction.operation.set.SetOperation;
import org.redisson.transaction.xa.RedissonXAResource;
import org.redisson.transaction.xa.RedissonXid;
import org.redisson.transaction.xa.XATransactionLog;
import org.redisson.transaction.xa.XATransactionLogCodec;

public class RedissonTransactionTest {

    @RegisterExtension
    static final RedisRunner.Env env = new RedisRunner.Env(1);

    /**
     * Builds an xid from n with format 7 and n as the first byte of both the global id and the
     * branch qualifier; the tests rely on equal n giving equal xids, so xid(4) can be rebuilt
     * later for the same branch.
     */
    static Xid xid(int n) {
        return new RedissonXid(7, new byte[] {(byte) n, 1}, new byte[] {(byte) n, 2, 3});
    }

    /** starts the xid, adds "a" to the set name:s and "b" to the set cache name:c, ends and prepares it */
    static Xid prepared(RedissonXAResource xa, int n, String name) throws XAException {
        Xid xid = xid(n);
        // TMNOFLAGS starts a new branch; the resource's transaction is reachable only between
        // start and end.
        xa.start(xid, XAResource.TMNOFLAGS);
        // These writes stay in the transaction; the server sees them only at commit.
        assertTrue(xa.getTransaction().<String>getSet(name + ":s").add("a"));
        assertTrue(xa.getTransaction().<String>getSetCache(name + ":c").addAsync("b", 1, TimeUnit.MINUTES).join());
        xa.end(xid, XAResource.TMSUCCESS);
        // The test requires XA_OK, the result for a prepared branch that still awaits commit or
        // rollback.
        assertEquals(XAResource.XA_OK, xa.prepare(xid));
        return xid;
    }

    @Test
    public void testTwoPhaseCommit() throws Exception {
        Redisson redisson = env.client(0);
        RedissonXAResource xa = new RedissonXAResource(redisson);
        Xid xid = prepared(xa, 1, "xa");
        // A fresh resource on the same client must list the prepared xid, so the branch record
        // lives on the server and not in xa alone.
        assertTrue(Arrays.asList(new RedissonXAResource(redisson).recover(XAResource.TMSTARTRSCAN)).contains(xid));
        // Prepared but uncommitted writes are invisible to plain readers.
        assertFalse(redisson.getSet("xa:s").contains("a"));
        assertFalse(redisson.getSetCache("xa:c").contains("b"));

        // Commit with onePhase false applies both prepared writes.
        xa.commit(xid, false);
        assertTrue(redisson.getSet("xa:s").contains("a"));
        assertTrue(redisson.getSetCache("xa:c").contains("b"));
        // the locks are released: another transaction takes them at once
        RTransaction tx = redisson.createTransaction(TransactionOptions.defaults());
        // The two-second bound fails the test if the lock on a were still held.
        assertTrue(tx.<String>getSet("xa:s").removeAsync("a").get(2, TimeUnit.SECONDS));
        tx.rollback();
    }

    @Test
    public void testRollback() throws Exception {
        Redisson redisson = env.client(0);
        RedissonXAResource xa = new RedissonXAResource(redisson);
        Xid xid = xid(2);
        // rb:s starts with old; the branch adds new and removes old, so a rollback must leave
        // exactly old.
        redisson.getSet("rb:s").add("old");
        xa.start(xid, XAResource.TMNOFLAGS);
        xa.getTransaction().<String>getSet("rb:s").add("new");
        xa.getTransaction().<String>getSet("rb:s").remove("old");
        xa.end(xid, XAResource.TMSUCCESS);
        xa.prepare(xid);
        // Rollback after prepare discards both queued changes.
        xa.rollback(xid);
        assertEquals(Collections.singleton("old"), redisson.getSet("rb:s").readAll());
        // the entry leaves the log asynchronously, as it does at commit
        for (int i = 0; i < 100 && Arrays.asList(new RedissonXAResource(redisson).recover(XAResource.TMSTARTRSCAN)).contains(xid); i++) {
            // Polls at most 100 times at 20 ms, about two seconds, for the xid to leave the
            // recovery list.
            Thread.sleep(20);
        }
        assertFalse(Arrays.asList(new RedissonXAResource(redisson).recover(XAResource.TMSTARTRSCAN)).contains(xid));

        RTransaction tx = redisson.createTransaction(TransactionOptions.defaults());
        // The add succeeds at once, so rollback released the lock on new and never applied the
        // branch's add.
        assertTrue(tx.<String>getSet("rb:s").addAsync("new").get(2, TimeUnit.SECONDS));
        tx.rollback();
    }

    @Test
    public void testRecoverOnNewClient() throws Exception {
        Xid xid = prepared(new RedissonXAResource(env.client(0)), 3, "rc");
        // The branch is prepared through one client and resolved through a separate client to the
        // same server, which has no in-memory state of it.
        Redisson other = RedisRunner.client(env.server.address());
        try {
            RedissonXAResource xa2 = new RedissonXAResource(other);
            // recover with TMSTARTRSCAN on the new client must list the branch prepared elsewhere.
            assertTrue(Arrays.asList(xa2.recover(XAResource.TMSTARTRSCAN)).contains(xid));
            xa2.commit(xid, false);
            assertTrue(other.getSet("rc:s").contains("a"));
            // The set-cache write is read through the original client, so the commit reached the
            // shared server.
            assertTrue(env.client(0).getSetCache("rc:c").contains("b"));
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void testXAErrors() throws Exception {
        RedissonXAResource xa = new RedissonXAResource(env.client(0));
        // Before start there is no current transaction, so getTransaction throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, xa::getTransaction);
        xa.start(xid(4), XAResource.TMNOFLAGS);
        // Starting an xid that is already active fails with XAER_DUPID.
        assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class, () -> xa.start(xid(4), XAResource.TMNOFLAGS)).errorCode);
        xa.end(xid(4), XAResource.TMSUCCESS);
        // end detaches the transaction again.
        assertThrows(IllegalStateException.class, xa::getTransaction);
        // Committing an xid that was never started throws.
        assertThrows(XAException.class, () -> xa.commit(xid(5), false));
        // A flags value that start does not accept makes it throw.
        assertThrows(XAException.class, () -> xa.start(xid(6), 0x7777));
        // forget discards the ended but unprepared xid 4, after which both a commit and a second
        // forget throw.
        xa.forget(xid(4));
        assertThrows(XAException.class, () -> xa.commit(xid(4), false));
        assertThrows(XAException.class, () -> xa.forget(xid(4)));
    }

    @Test
    public void testLockWaitsForCommit() throws Exception {
        Redisson redisson = env.client(0);
        RTransaction tx1 = redisson.createTransaction(TransactionOptions.defaults());
        RTransaction tx2 = redisson.createTransaction(TransactionOptions.defaults());
        // tx1 now holds the lock on k until it commits.
        assertTrue(tx1.<String>getSet("lk:s").add("k"));
        // addAsync returns a future at once, so the test can see it still pending while tx1 holds
        // the lock.
        RFuture<Boolean> f = tx2.<String>getSet("lk:s").addAsync("k");
        Thread.sleep(200);
        assertFalse(f.isDone());
        tx1.commit();
        // Once tx1 commits and releases the lock, tx2's add completes with false because k is
        // already in the set.
        assertFalse(f.get(2, TimeUnit.SECONDS));
        tx2.rollback();
    }

    @Test
    public void testMoveAndRemoveApplyAtCommit() throws Exception {
        Redisson redisson = env.client(0);
        redisson.getSet("mv:s").add("m");
        redisson.getSetCache("mv:c").add("n");
        RTransaction tx = redisson.createTransaction(TransactionOptions.defaults());
        // The move and the removes are only queued; removing an absent element reports false at
        // once.
        assertTrue(tx.<String>getSet("mv:s").moveAsync("mv:d", "m").join());
        assertTrue(tx.<String>getSetCache("mv:c").remove("n"));
        assertFalse(tx.<String>getSetCache("mv:c").remove("absent"));
        // Before commit the server still holds m and n.
        assertTrue(redisson.getSet("mv:s").contains("m"));
        assertTrue(redisson.getSetCache("mv:c").contains("n"));
        tx.commit();
        // Commit moves m from mv:s to mv:d and deletes n from the set cache.
        assertFalse(redisson.getSet("mv:s").contains("m"));
        assertTrue(redisson.getSet("mv:d").contains("m"));
        assertFalse(redisson.getSetCache("mv:c").contains("n"));
    }

    @Test
    public void testBulkWritesApplyAtCommitOnly() throws Exception {
        Redisson redisson = env.client(0);
        redisson.getSet("bk:s").addAll(Arrays.asList("a", "b"));
        redisson.getSetCache("bk:c").add("c");
        RTransaction tx = redisson.createTransaction(TransactionOptions.defaults());
        // Bulk calls return whether the set would change: new elements give true, and removeAll is
        // true because a is present even though x is not.
        assertTrue(tx.<String>getSet("bk:s").addAll(Arrays.asList("z1", "z2")));
        assertTrue(tx.<String>getSet("bk:s").removeAll(Arrays.asList("a", "x")));
        tx.getSetCache("bk:c").clear();
        // Rollback drops the adds, the removal and the clear, so both objects keep their original
        // contents.
        tx.rollback();
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), redisson.getSet("bk:s").readAll());
        assertEquals(Collections.singleton("c"), redisson.getSetCache("bk:c").readAll());

        RTransaction tx2 = redisson.createTransaction(TransactionOptions.defaults());
        // Keeping only b would drop a, so retainAll reports a change.
        assertTrue(tx2.<String>getSet("bk:s").retainAll(Arrays.asList("b")));
        assertTrue(tx2.<String>getSetCache("bk:c").addAll(Arrays.asList("d")));
        // Before commit the server set cache still holds only c.
        assertEquals(Collections.singleton("c"), redisson.getSetCache("bk:c").readAll());
        tx2.commit();
        assertEquals(Collections.singleton("b"), redisson.getSet("bk:s").readAll());
        assertEquals(new HashSet<>(Arrays.asList("c", "d")), redisson.getSetCache("bk:c").readAll());
        // expireAsync on a transactional set throws UnsupportedOperationException at call time.
        assertThrows(UnsupportedOperationException.class, () -> ((RedissonSet<?>) tx2.getSet("bk:s")).expireAsync(1, TimeUnit.SECONDS));
    }

    @Test
    public void testLogCodecRoundTrip() throws Exception {
        StringCodec codec = new StringCodec();
        RMap<Object, Object> map = env.client(0).getMap("lm", codec);
        RMap<Object, Object> cache = env.client(0).getMapCache("lmc", codec);
        // One operation of each type the log codec must carry, including a cache add with zero TTL
        // and null unit and a compare-and-set with null expected value, to cover empty fields.
        List<TransactionalOperation> ops = Arrays.asList(
                new AddOperation("s", codec, "v1", "tx1"),
                new AddCacheOperation("c", codec, "v2", 5, TimeUnit.SECONDS, "tx1"),
                new AddCacheOperation("c", codec, "v3", 0, null, "tx2"),
                new MoveOperation("s", codec, "d", 100, "v4", "tx1"),
                new RemoveCacheOperation("c", codec, "v5", "tx1"),
                new RemoveOperation("s", codec, "v6", "tx1"),
                new BucketCompareAndSetOperation("b", "lock", codec, null, "u", "tx1"),
                new BucketGetAndDeleteOperation("b", "lock", codec, "tx1"),
                new BucketGetAndSetOperation("b", "lock", codec, "v", "tx1"),
                new BucketSetOperation("b", "lock", codec, "v", 5, TimeUnit.SECONDS, "tx1"),
                new BucketTrySetOperation("b", "lock", codec, "v", 6, TimeUnit.MINUTES, "tx1"),
                new DeleteOperation("b", "lock", "tx1"),
                new TouchOperation("b", "tx1"),
                new UnlinkOperation("b", "tx1"),
                new MapAddAndGetOperation(map, "k", "1", "tx1"),
                new MapCacheFastPutOperation(cache, "k", "v", 1, TimeUnit.SECONDS, 2, TimeUnit.MINUTES, "tx1"),
                new MapCachePutIfAbsentOperation(cache, "k", "v", 1, TimeUnit.SECONDS, 2, TimeUnit.MINUTES, "tx1"),
                new MapCachePutOperation(cache, "k", "v", 1, TimeUnit.SECONDS, 2, TimeUnit.MINUTES, "tx1"));
        XATransactionLogCodec logCodec = new XATransactionLogCodec(env.client(0));
        // The log with its operations and local cache names is encoded into one buffer and decoded
        // back.
        ByteBuf buf = logCodec.getValueEncoder().encode(new XATransactionLog(ops, Collections.singleton("lc")));
        XATransactionLog log = (XATransactionLog) logCodec.getValueDecoder().decode(buf, null);
        assertEquals(Set.of("lc"), log.getLocalCaches());
        assertEquals(ops.size(), log.getOperations().size());
        for (int i = 0; i < ops.size(); i++) {
            // Each decoded operation must match the original at the same index on every field that
            // fields extracts.
            assertEquals(fields(ops.get(i)), fields(log.getOperations().get(i)));
        }

        Xid xid = xid(9);
        // The same codec round-trips an Xid, which must decode to an equal one.
        assertEquals(xid, logCodec.getValueDecoder().decode(logCodec.getValueEncoder().encode(xid), null));

        // the buffers of the operations' codec are released once copied into the log
        List<ByteBuf> encoded = new ArrayList<>();
        // A string codec that records every buffer its value encoder produces, so their reference
        // counts can be checked afterwards.
        Codec recording = new StringCodec() {
            @Override
            public Encoder getValueEncoder() {
                return in -> {
                    ByteBuf b = super.getValueEncoder().encode(in);
                    encoded.add(b);
                    return b;
                };
            }
        };
        // Encodes a log holding one set add and one map put through the recording codec, then
        // releases the resulting buffer.
        logCodec.getValueEncoder().encode(new XATransactionLog(Arrays.asList(new AddOperation("s", recording, "v", "tx1"),
                new MapPutOperation(env.client(0).getMap("lm", recording), "k", "v", "tx1")), Collections.emptySet())).release();
        // Exactly three buffers were encoded while building the log.
        assertEquals(3, encoded.size());
        for (ByteBuf b : encoded) {
            // A reference count of 0 means each buffer was released after its bytes were copied
            // into the log.
            assertEquals(0, b.refCnt());
        }
    }

    /**
     * Flattens an operation into its class, name, codec class and type-specific fields so two
     * operations compare by value; the instanceof chain picks the getters, and anything neither a
     * set nor a locked operation is cast to MapOperation, so another type throws
     * ClassCastException.
     */
    static List<Object> fields(TransactionalOperation op) {
        // Codec classes rather than instances are compared, so a decoded codec only needs the same
        // type.
        List<Object> f = new ArrayList<>(Arrays.asList(op.getClass(), op.getName(), op.getCodec() == null ? null : op.getCodec().getClass()));
        if (op instanceof SetOperation) {
            // Set operations also carry the transaction id, which must survive the round trip.
            f.add(((SetOperation) op).getTransactionId());
        }
        if (op instanceof AddOperation) {
            f.add(((AddOperation) op).getValue());
        } else if (op instanceof AddCacheOperation) {
            AddCacheOperation o = (AddCacheOperation) op;
            // Cache adds keep their ttl and unit, including the zero TTL with null unit.
            f.addAll(Arrays.asList(o.getValue(), o.getTtl(), o.getTimeUnit()));
        } else if (op instanceof MoveOperation) {
            MoveOperation o = (MoveOperation) op;
            f.addAll(Arrays.asList(o.getValue(), o.getDestinationSetName(), o.getTimeout()));
        } else if (op instanceof RemoveCacheOperation) {
            f.add(((RemoveCacheOperation) op).getValue());
        } else if (op instanceof RemoveOperation) {
            f.add(((RemoveOperation) op).getValue());
        } else if (op instanceof LockedOperation) {
            // Locked operations add their lock prefix and destination name, then value fields by
            // type.
            f.addAll(Arrays.asList(((LockedOperation) op).getLockPrefix(), ((LockedOperation) op).getDestName()));
            if (op instanceof BucketValueOperation) {
                BucketValueOperation o = (BucketValueOperation) op;
                f.addAll(Arrays.asList(o.getValue(), o.getTtl(), o.getTimeUnit()));
            } else if (op instanceof BucketCompareAndSetOperation) {
                f.addAll(Arrays.asList(((BucketCompareAndSetOperation) op).getExpected(), ((BucketCompareAndSetOperation) op).getUpdate()));
            } else if (op instanceof BucketGetAndSetOperation) {
                f.add(((BucketGetAndSetOperation) op).getValue());
            }
        } else {
            MapOperation o = (MapOperation) op;
            // Map operations compare by map class, key and value; map cache ones add both the TTL
            // and the max idle pair.
            f.addAll(Arrays.asList(o.getMap().getClass(), o.getKey(), o.getValue()));
            if (op instanceof MapCacheOperation) {
                MapCacheOperation c = (MapCacheOperation) op;
                f.addAll(Arrays.asList(c.getTtl(), c.getTimeUnit(), c.getMaxIdleTime(), c.getMaxIdleUnit()));
            }
        }
        return f;
    }

}
