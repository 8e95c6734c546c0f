/*
 * Buffers write-behind batches and hands them to the MapOptions writer after the configured delay.
 * The flushing flag allows only one pending or running flush at a time. A flush drains the whole
 * queue, grouping deletes and writes into chunks of writeBehindBatchSize. After the drain it
 * clears the flag and reschedules itself if new batches arrived meanwhile.
 */
package org.redisson;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.redisson.api.MapOptions;
import org.redisson.command.CommandAsyncExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteBehindQueue {

    private final Queue<WriteBehindBatch> queue;
    /**
     * The flag is true from the moment a flush is scheduled until its drain finishes.
     */
    private final AtomicBoolean flushing = new AtomicBoolean();
    private static final Logger log = LoggerFactory.getLogger(WriteBehindQueue.class);
    private final CommandAsyncExecutor executor;
    private final MapOptions<Object, Object> options;

    public WriteBehindQueue(CommandAsyncExecutor executor, MapOptions<?, ?> options) {
        this.queue = new ConcurrentLinkedQueue<>();
        this.executor = executor;
        this.options = (MapOptions<Object, Object>) options;
    }

    private void scheduleFlush() {
        // A caller that loses the race can return, because the pending flush polls until the queue
        // is empty and will pick up its batch.
        if (!flushing.compareAndSet(false, true)) {
            return;
        }

        executor.getConnectionManager().newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) throws Exception {
                // The timer callback hands the drain to the executor, so slow writer calls do not
                // hold the timer thread.
                executor.getConnectionManager().getExecutor().execute(() -> {
                    Map<Object, Object> batch = new LinkedHashMap<>();
                    List<Object> deleteBatch = new ArrayList<>();

                    try {
                        WriteBehindBatch data = queue.poll();
                        while (data != null) {
                            if (!data.getKeys().isEmpty()) {
                                Iterator<Object> iter = data.<Object>getKeys().iterator();
                                while (iter.hasNext()) {
                                    deleteBatch.add(iter.next());

                                    // A chunk is sent when it reaches exactly the batch size. With
                                    // size 2 and 5 keys, the deletes go out as 2, 2 and a final 1
                                    // after the loop.
                                    if (deleteBatch.size() == options.getWriteBehindBatchSize()) {
                                        options.getWriter().delete(deleteBatch);
                                        deleteBatch.clear();
                                    }
                                }
                            } else {
                                Iterator<Entry<Object, Object>> iter = data.getMap().entrySet().iterator();
                                while (iter.hasNext()) {
                                    Entry<Object, Object> entry = iter.next();
                                    // In the LinkedHashMap, a repeated key keeps its first
                                    // position and takes the latest value, so it counts once
                                    // toward the chunk size.
                                    batch.put(entry.getKey(), entry.getValue());

                                    if (batch.size() == options.getWriteBehindBatchSize()) {
                                        options.getWriter().write(batch);
                                        batch.clear();
                                    }
                                }
                            }
                            data = queue.poll();
                        }

                        // Leftover deletes go to the writer before leftover writes.
                        if (!deleteBatch.isEmpty()) {
                            options.getWriter().delete(deleteBatch);
                            deleteBatch.clear();
                        }
                        if (!batch.isEmpty()) {
                            options.getWriter().write(batch);
                            batch.clear();
                        }
                    } catch (Exception e) {
                        // An exception abandons the rest of this drain, including batches already
                        // polled and entries still buffered; unpolled batches stay queued for the
                        // next flush.
                        log.error(e.getMessage(), e);
                    }

                    // The flag is cleared before the emptiness check, so a batch enqueued
                    // meanwhile either schedules its own flush or is seen here.
                    flushing.set(false);
                    if (!queue.isEmpty()) {
                        scheduleFlush();
                    }
                });
            }
        }, options.getWriteBehindDelay(), TimeUnit.MILLISECONDS);
    }

    public void enqueue(WriteBehindBatch data) {
        queue.add(data);
        scheduleFlush();
    }

}
