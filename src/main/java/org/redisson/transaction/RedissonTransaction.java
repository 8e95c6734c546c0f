/*
 * Records writes made through transactional sets as a list of operations, then applies or discards
 * them all at once. Each write goes through record, which takes the needed locks in turn, appends
 * the operation and then runs a read check. commit and rollback replay the list into one
 * CommandBatchService and block until it runs. The list and the local-cache names can be shared
 * through the second constructor. By default the list is a CopyOnWriteArrayList, so records
 * completing on different threads can append to it.
 */
package org.redisson.transaction;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.redisson.RedissonBaseSet;
import org.redisson.api.RFuture;
import org.redisson.api.RLock;
import org.redisson.api.RSet;
import org.redisson.api.RSetCache;
import org.redisson.api.RTransaction;
import org.redisson.api.TransactionOptions;
import org.redisson.command.CommandAsyncExecutor;
import org.redisson.command.CommandBatchService;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedissonPromise;
import org.redisson.transaction.operation.TransactionalOperation;
import org.redisson.transaction.operation.set.RedissonTransactionalSet;
import org.redisson.transaction.operation.set.RedissonTransactionalSetCache;

public class RedissonTransaction implements RTransaction {

    private final String id = UUID.randomUUID().toString();
    private final CommandAsyncExecutor commandExecutor;
    private final TransactionOptions options;
    private final List<TransactionalOperation> operations;
    private final Set<String> localCaches;

    public RedissonTransaction(CommandAsyncExecutor commandExecutor, TransactionOptions options) {
        this(commandExecutor, options, new CopyOnWriteArrayList<>(), new HashSet<>());
    }

    public RedissonTransaction(CommandAsyncExecutor commandExecutor, TransactionOptions options,
            List<TransactionalOperation> operations, Set<String> localCaches) {
        this.commandExecutor = commandExecutor;
        this.options = options;
        this.operations = operations;
        this.localCaches = localCaches;
    }

    @Override
    public <V> RSet<V> getSet(String name) {
        // Each call returns a new wrapper bound to this transaction, using the connection
        // manager's default codec.
        return new RedissonTransactionalSet<V>(commandExecutor.getConnectionManager().getCodec(), commandExecutor, name, this);
    }

    @Override
    public <V> RSetCache<V> getSetCache(String name) {
        return new RedissonTransactionalSetCache<V>(commandExecutor.getConnectionManager().getCodec(), commandExecutor, name, this);
    }

    public String getId() {
        return id;
    }

    /** in milliseconds, <= 0 for none */
    public long getTimeout() {
        return options.getTimeout();
    }

    public List<TransactionalOperation> getOperations() {
        return operations;
    }

    public Set<String> getLocalCaches() {
        return localCaches;
    }

    /**
     * Takes the locks one after the other for the transaction, then records the operation.
     * The result tells whether check gives expected (it reads what is committed).
     */
    public RFuture<Boolean> record(TransactionalOperation operation, Supplier<RFuture<Boolean>> check, boolean expected, RLock... locks) {
        // Starting from a completed stage lets the loop chain uniformly. Each lockAsync starts
        // only after the previous lock is held. Example: with locks A and B, B is requested only
        // after A succeeds; if A fails, B is never requested and the failure passes on. The
        // transaction timeout is the lease, so the lock keys expire after it; a value <= 0 sets no
        // expiry, per the lock script.
        CompletionStage<?> locked = CompletableFuture.completedFuture(null);
        for (RLock lock : locks) {
            locked = locked.thenCompose(r -> lock.lockAsync(options.getTimeout(), TimeUnit.MILLISECONDS));
        }
        return toFuture(locked.thenCompose(r -> {
            // The operation is appended only once all locks are held, so a failed lock records
            // nothing. The check runs after appending, so an operation stays listed even if its
            // check fails, and rollback still frees its locks.
            operations.add(operation);
            return check.get();
        }).thenApply(r -> r == expected));
    }

    /** records one operation a value, one after the other; true when any of them gave its expected result */
    public <T> RFuture<Boolean> recordEach(Collection<T> values, Function<T, RFuture<Boolean>> record) {
        CompletionStage<Boolean> any = CompletableFuture.completedFuture(false);
        for (T value : values) {
            // Each record starts after the previous one completes. The non-short-circuit | records
            // every value and keeps true once any gives true. Example: false, true, false gives
            // true; an empty collection gives false.
            any = any.thenCompose(r -> record.apply(value).thenApply(changed -> r | changed));
        }
        return toFuture(any);
    }

    /** records the removal of each value of the set that c does not hold */
    public <V> RFuture<Boolean> retain(RedissonBaseSet<V> set, Collection<?> c) {
        // removeAll edits the read result in place, leaving exactly the values to remove. Each
        // removal goes through the set's removeAsync, and the result is true if any removal
        // reported a change.
        return toFuture(set.readAllAsync().thenCompose(values -> {
            values.removeAll(c);
            return recordEach(values, set::removeAsync);
        }));
    }

    /**
     * Adapts a stage to RFuture. Failures from thenCompose chains arrive wrapped in
     * CompletionException and are unwrapped, so callers get the original exception.
     */
    public <T> RFuture<T> toFuture(CompletionStage<T> stage) {
        RPromise<T> result = new RedissonPromise<>();
        stage.whenComplete((r, e) -> {
            if (e != null) {
                result.tryFailure(e instanceof CompletionException ? e.getCause() : e);
            } else {
                result.trySuccess(r);
            }
        });
        return result;
    }

    @Override
    public void commit() {
        commitOperations(localCaches, operations);
    }

    @Override
    public void rollback() {
        rollbackOperations(operations);
    }

    /** applies the operations in order, in one batch, and waits for it */
    public void commitOperations(Set<String> localCaches, List<TransactionalOperation> operations) {
        // The list order is the order in which record appended the operations.
        execute(operations, TransactionalOperation::commit);
    }

    /** releases the operations' locks, in one batch, and waits for it */
    public void rollbackOperations(List<TransactionalOperation> operations) {
        execute(operations, TransactionalOperation::rollback);
    }

    private void execute(List<TransactionalOperation> operations, BiConsumer<TransactionalOperation, CommandAsyncExecutor> step) {
        // Steps only queue commands into the batch, so nothing reaches Redis until executeAsync.
        // The queued commands go out in the order the steps added them.
        CommandBatchService batch = new CommandBatchService(commandExecutor.getConnectionManager());
        for (TransactionalOperation operation : operations) {
            step.accept(operation, batch);
        }
        commandExecutor.get(batch.executeAsync());
    }

}
