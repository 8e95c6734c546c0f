/*
 * Exposes Redisson transactions as an XA resource, tracking the Redisson transactions opened under
 * each Xid. start opens a transaction and binds it to the calling thread, where getTransaction
 * finds it until end unbinds it. prepare writes the combined operations and local cache names into
 * a Redis map keyed by the Xid. commit and rollback then apply or undo them and delete that entry,
 * and recover rebuilds transactions from the entries that remain.
 */
package org.redisson.transaction.xa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.redisson.Redisson;
import org.redisson.api.RMap;
import org.redisson.api.RTransaction;
import org.redisson.api.RXAResource;
import org.redisson.api.RedissonClient;
import org.redisson.api.TransactionOptions;
import org.redisson.transaction.RedissonTransaction;
import org.redisson.transaction.operation.TransactionalOperation;

public class RedissonXAResource implements RXAResource {

    /**
     * Holds every transaction opened for an Xid by start or rebuilt by recover; commit, rollback
     * and forget remove the entry.
     */
    private final ConcurrentMap<Xid, List<RTransaction>> xidTransactions = new ConcurrentHashMap<>();
    /**
     * Keyed by thread id; holds the transaction the current thread works with between start and
     * end.
     */
    private final ConcurrentMap<Long, RTransaction> threadTransactions = new ConcurrentHashMap<>();
    private final RedissonClient redisson;
    /**
     * In seconds; 0 until setTransactionTimeout is called. Any value of 0 or less becomes -1 when
     * transactions are created, so the default 0 yields -1 and 30 yields 30 seconds.
     */
    private int timeout;
    
    public RedissonXAResource(RedissonClient redisson) {
        this.redisson = redisson;
    }
    
    private RMap<Xid, XATransactionLog> getTransactionLogMap() {
        return redisson.getMap(XATransactionLog.xorDecode(""), new XATransactionLogCodec(redisson));
    }

    @Override
    public void start(Xid xid, int flags) throws XAException {
        Long id = Thread.currentThread().getId();
        
        if (flags == XAResource.TMNOFLAGS) {
            List<RTransaction> list = new CopyOnWriteArrayList<>();
            // putIfAbsent makes a second TMNOFLAGS start for the same Xid fail with XAER_DUPID
            // instead of replacing the existing list.
            List<RTransaction> ll = xidTransactions.putIfAbsent(xid, list);
            if (ll != null) {
                throw new XAException(XAException.XAER_DUPID);
            } else {
                TransactionOptions options = TransactionOptions.defaults()
                        .timeout(timeout > 0 ? timeout : -1, TimeUnit.SECONDS);
                RTransaction transaction = redisson.createTransaction(options);
                threadTransactions.put(id, transaction);
                list.add(transaction);
            }
        } else if (flags == XAResource.TMRESUME || flags == XAResource.TMJOIN) {
            List<RTransaction> list = xidTransactions.get(xid);
            if (list == null) {
                throw new XAException(XATransactionLog.xorDecode("") + xid);
            }
            
            TransactionOptions options = TransactionOptions.defaults()
                    .timeout(timeout > 0 ? timeout : -1, TimeUnit.SECONDS);
            // A join or resume does not reuse an earlier transaction: it opens another one, so an
            // Xid can end up with several, which commit and rollback later merge.
            RTransaction transaction = redisson.createTransaction(options);
            threadTransactions.put(id, transaction);
            list.add(transaction);
        } else {
            throw new XAException(XATransactionLog.xorDecode("") + flags);
        }
    }

    @Override
    public void end(Xid xid, int flags) throws XAException {
        Long id = Thread.currentThread().getId();
        // Only the thread binding is dropped; the transaction stays in the Xid's list for prepare
        // and commit, and the xid and flags are not consulted.
        threadTransactions.remove(id);
    }

    @Override
    public int prepare(Xid xid) throws XAException {
        List<RTransaction> list = xidTransactions.get(xid);
        
        List<TransactionalOperation> operations = new ArrayList<>();
        Set<String> localCaches = new HashSet<>();
        // Operations are gathered in the order the transactions were opened, and the HashSet
        // collapses local cache names shared by several of them.
        for (RTransaction rTransaction : list) {
            RedissonTransaction transaction = (RedissonTransaction) rTransaction;
            operations.addAll(transaction.getOperations());
            localCaches.addAll(transaction.getLocalCaches());
        }
        
        try {
            RMap<Xid, XATransactionLog> log = getTransactionLogMap();
            // fastPut replaces any earlier log for this Xid; the stored entry is what recover
            // later reads back.
            log.fastPut(xid, new XATransactionLog(operations, localCaches));
            return XA_OK;
        } catch (Exception e) {
            XAException r = new XAException(XAException.XAER_RMERR);
            r.initCause(e);
            throw r;
        }
    }

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException {
        // Removing the Xid first means a second commit or rollback for it throws, since the list
        // is no longer found.
        List<RTransaction> list = xidTransactions.remove(xid);
        if (list == null) {
            throw new XAException(XATransactionLog.xorDecode("") + xid);
        }
        try {
            // Several transactions are merged into one new transaction with no timeout, so all
            // their operations are committed together; a single transaction is committed directly.
            // The onePhase flag is not consulted.
            if (list.size() > 1) {
                List<TransactionalOperation> operations = new ArrayList<>();
                Set<String> localCaches = new HashSet<>();
                for (RTransaction rTransaction : list) {
                    RedissonTransaction transaction = (RedissonTransaction) rTransaction;
                    operations.addAll(transaction.getOperations());
                    localCaches.addAll(transaction.getLocalCaches());
                }

                TransactionOptions options = TransactionOptions.defaults()
                        .timeout(-1, TimeUnit.SECONDS);
                RedissonTransaction transaction = (RedissonTransaction) redisson.createTransaction(options);
                transaction.commitOperations(localCaches, operations);
            } else {
                list.iterator().next().commit();
            }
            
            // The log entry is deleted asynchronously only after the commit succeeds; if commit
            // throws, the entry stays for recover.
            getTransactionLogMap().fastRemoveAsync(xid);
        } catch (Exception e) {
            XAException r = new XAException(XAException.XAER_RMERR);
            r.initCause(e);
            throw r;
        }
    }

    @Override
    public Xid[] recover(int flag) throws XAException {
        // The flag argument is not consulted; every logged Xid is returned on each call.
        Set<Map.Entry<Xid, XATransactionLog>> entries = getTransactionLogMap().readAllEntrySet();

        TransactionOptions options = TransactionOptions.defaults().timeout(-1, TimeUnit.SECONDS);
        List<Xid> xids = new ArrayList<>();
        for (Iterator<Map.Entry<Xid, XATransactionLog>> iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry<Xid, XATransactionLog> entry = iterator.next();
            
            // Rebuilds a transaction from the logged operations and local caches, so a later
            // commit or rollback for this Xid can find it in xidTransactions.
            RedissonTransaction transaction = new RedissonTransaction(((Redisson)redisson).getCommandExecutor(), options, entry.getValue().getOperations(), entry.getValue().getLocalCaches());
            
            List<RTransaction> list = new CopyOnWriteArrayList<>();
            List<RTransaction> ll = xidTransactions.putIfAbsent(entry.getKey(), list);
            if (ll != null) {
                list = ll;
            }
            list.add(transaction);
            xidTransactions.put(entry.getKey(), list);
            
            xids.add(entry.getKey());
        }
        
        return xids.toArray(new Xid[xids.size()]);
    }

    @Override
    public void rollback(Xid xid) throws XAException {
        List<RTransaction> list = xidTransactions.remove(xid);
        if (list == null) {
            throw new XAException(XATransactionLog.xorDecode("") + xid);
        }
        try {
            // Unlike commit, the merged rollback gathers only operations; local cache names are
            // not collected here.
            if (list.size() > 1) {
                List<TransactionalOperation> operations = new ArrayList<>();
                for (RTransaction rTransaction : list) {
                    RedissonTransaction transaction = (RedissonTransaction) rTransaction;
                    operations.addAll(transaction.getOperations());
                }

                TransactionOptions options = TransactionOptions.defaults()
                        .timeout(-1, TimeUnit.SECONDS);
                RedissonTransaction transaction = (RedissonTransaction) redisson.createTransaction(options);
                transaction.rollbackOperations(operations);
            } else {
                list.iterator().next().rollback();
            }

            getTransactionLogMap().fastRemoveAsync(xid);
        } catch (Exception e) {
            XAException r = new XAException(XAException.XAER_RMERR);
            r.initCause(e);
            throw r;
        }
    }

    @Override
    public boolean setTransactionTimeout(int seconds) throws XAException {
        timeout = seconds;
        return true;
    }

    @Override
    public int getTransactionTimeout() throws XAException {
        return timeout;
    }

    @Override
    public boolean isSameRM(XAResource xares) throws XAException {
        // Two instances count as the same resource manager only when they share the same client
        // instance. For other resource types the question is handed to the other resource, with
        // this one as argument.
        if (xares instanceof RedissonXAResource) {
            RedissonXAResource r = (RedissonXAResource) xares;
            if (r.redisson == redisson) {
                return true;
            }
            return false;
        }
        
        return xares.isSameRM(this);
    }

    @Override
    public void forget(Xid xid) throws XAException {
        // Drops the Xid and any thread bindings still pointing at its transactions; the persisted
        // log entry is left as it is.
        List<RTransaction> list = xidTransactions.remove(xid);
        if (list == null) {
            throw new XAException(XATransactionLog.xorDecode("") + xid);
        }
        
        for (RTransaction rTransaction : list) {
            threadTransactions.values().remove(rTransaction);
        }
    }

    @Override
    public RTransaction getTransaction() {
        Long id = Thread.currentThread().getId();
        RTransaction transaction = threadTransactions.get(id);
        // Thrown when the current thread has no started transaction, either because start was
        // never called on it or because end has already run.
        if (transaction == null) {
            throw new IllegalStateException(XATransactionLog.xorDecode(""));
        }
        return transaction;
    }

}
