/*
 * Runs against one local redis-server kept for the whole class by RedisRunner.Env, plus clients it
 * builds itself with a chosen PerformanceMode. The connection counts come from the server's INFO
 * stats, which show how many connections a client opened. The tests drive thousands of concurrent
 * commands and kill client connections to check that later commands reconnect. They also exercise
 * MasterSlaveEntry, MasterConnectionPool and node freezing directly, then run batches and a topic.
 */
package org.redisson;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.redisson.api.NodeType;
import org.redisson.api.RFuture;
import org.redisson.client.RedisClient;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.RedisConnection;
import org.redisson.client.RedisConnectionException;
import org.redisson.client.RedisException;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.command.CommandAsyncService;
import org.redisson.command.CommandBatchService;
import org.redisson.config.Config;
import org.redisson.config.PerformanceMode;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.connection.NodeEntry;
import org.redisson.connection.NodeFreezer;
import org.redisson.connection.pool.MasterConnectionPool;
import org.redisson.misc.RedisURI;

/**
 * The connection pool, the command executor and the batch, on a local redis-server, with a client built behind the licence check.
 */
public class ConnectionPoolTest {

    static final RedisStrictCommand<String> SET = new RedisStrictCommand<>("SET");
    static final RedisStrictCommand<String> GET = new RedisStrictCommand<>("GET");
    static final RedisStrictCommand<Long> INCR = new RedisStrictCommand<>("INCR");
    /**
     * CLIENT ID answers with the id of the connection that runs it, so two equal replies show one
     * connection.
     */
    static final RedisStrictCommand<Long> CLIENT_ID = new RedisStrictCommand<>("CLIENT", "ID");

    @RegisterExtension
    static final RedisRunner.Env env = new RedisRunner.Env(1);

    /**
     * Each call opens a new client, which the caller must shut down.
     */
    static Redisson client(PerformanceMode mode) {
        Config config = new Config();
        config.useSingleServer().setAddress(env.server.address()).setPerformanceMode(mode);
        return new Redisson(config);
    }

    static long connectionsReceived() throws Exception {
        // Each call is itself a redis-cli connection, which the server counts.
        String info = RedisRunner.cli(env.server.port(), "info", "stats");
        // The regex keeps only the digits after total_connections_received, the server's count of
        // every connection it has accepted.
        return Long.parseLong(info.replaceAll("(?s).*total_connections_received:(\\d+).*", "$1"));
    }

    @Test
    public void startFailsNamingTheAddress() throws Exception {
        int port;
        // Binds a free loopback port and closes it at once, so nothing should be listening there
        // when the client tries to connect.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:" + port);
        RedisConnectionException e = assertThrows(RedisConnectionException.class, () -> new Redisson(config));
        // The message is also the assertion text, so a failure shows what was reported instead.
        assertTrue(e.getMessage().contains("127.0.0.1:" + port), e.getMessage());
    }

    @ParameterizedTest
    @EnumSource(PerformanceMode.class)
    public void concurrentCommandsGetTheirReplies(PerformanceMode mode) throws Exception {
        long before = connectionsReceived();
        Redisson redisson = client(mode);
        try {
            // the minimum idle connections: 4 pooled, 2 for pipelines
            assertEquals(6, connectionsReceived() - before - 1);
            CommandAsyncService executor = redisson.getCommandExecutor();
            // The four threads take i = t, t + 4, t + 8, and so on, so together they cover 0 to n
            // − 1 exactly once.
            int n = 3000;
            String counter = "counter" + mode;
            List<RFuture<String>> sets = new ArrayList<>();
            List<RFuture<Long>> incrs = new ArrayList<>();
            // The latch holds every thread until all have started, so their commands overlap.
            CountDownLatch go = new CountDownLatch(1);
            List<Thread> threads = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                int first = t;
                threads.add(new Thread(() -> {
                    try {
                        go.await();
                    } catch (InterruptedException e) {
                        // An interrupted thread sends nothing.
                        return;
                    }
                    for (int i = first; i < n; i += 4) {
                        RFuture<String> set = executor.writeAsync(mode + "k" + i, StringCodec.INSTANCE, SET, mode + "k" + i, "v" + i);
                        RFuture<Long> incr = executor.writeAsync(counter, StringCodec.INSTANCE, INCR, counter);
                        // sets and incrs are plain ArrayLists shared by the threads, so each add
                        // is made under a lock on sets.
                        synchronized (sets) {
                            sets.add(set);
                            incrs.add(incr);
                        }
                    }
                }));
            }
            threads.forEach(Thread::start);
            go.countDown();
            for (Thread t : threads) {
                t.join();
            }
            for (RFuture<String> f : sets) {
                // Each future gets 20 s, so a lost reply fails the test instead of hanging it.
                assertEquals("OK", f.toCompletableFuture().get(20, TimeUnit.SECONDS));
            }
            Set<Long> counts = new HashSet<>();
            for (RFuture<Long> f : incrs) {
                counts.add(f.toCompletableFuture().get(20, TimeUnit.SECONDS));
            }
            // Each INCR must get its own reply: 3000 distinct counts whose maximum is 3000 can
            // only be 1 to 3000, so none was lost or handed to another command.
            assertEquals(n, counts.size());
            assertEquals(Long.valueOf(n), Collections.max(counts));
            // All GETs are issued before any is awaited, so they are in flight together.
            RFuture<?>[] gets = IntStream.range(0, n).mapToObj(i -> executor.readAsync(mode + "k" + i, StringCodec.INSTANCE, GET, mode + "k" + i)).toArray(RFuture[]::new);
            for (int i = 0; i < n; i++) {
                assertEquals("v" + i, executor.get(gets[i]));
            }
            // The minus two discounts the two redis-cli calls made since before.
            long opened = connectionsReceived() - before - 2;
            // PIPELINED stays on the 6 connections opened at startup, while the other modes open
            // more pooled ones under load.
            if (mode == PerformanceMode.PIPELINED) {
                assertEquals(6, opened, "pipelined commands share the pipelines' connections");
            } else {
                assertTrue(opened > 6, "commands took more pooled connections: " + opened);
            }
        } finally {
            redisson.shutdown();
        }
    }

    // only commands in flight at the drop may fail; later ones get new connections
    @ParameterizedTest
    @EnumSource(PerformanceMode.class)
    public void poolReconnectsAfterDroppedConnections(PerformanceMode mode) throws Exception {
        Redisson redisson = client(mode);
        try {
            CommandAsyncService executor = redisson.getCommandExecutor();
            String key = "dropped" + mode;
            // The first command opens connections before they are dropped.
            assertEquals("OK", executor.get(executor.writeAsync(key, StringCodec.INSTANCE, SET, key, "1")));
            // Closes every ordinary client connection on the server, including the shared env
            // client's.
            RedisRunner.cli(env.server.port(), "client", "kill", "type", "normal");
            // Gives the client time to notice the closed connections.
            Thread.sleep(200);
            for (int i = 0; i < 20; i++) {
                // The key starts at 1, so the replies must run 2, 3, …, 21; a lost or repeated
                // INCR would break the sequence.
                assertEquals(Long.valueOf(i + 2), executor.get(executor.writeAsync(key, StringCodec.INSTANCE, INCR, key)));
            }
        } finally {
            redisson.shutdown();
        }
    }

    // the pool adds a node in a listener of its setup, so later listeners (the cluster manager's) find it ready
    @Test
    public void entryTakesCommandsInItsSetupListener() throws Exception {
        ConnectionManager manager = env.client(0).getConnectionManager();
        // A new entry built outside the manager's own, connected to the server by setupMaster.
        MasterSlaveEntry entry = new MasterSlaveEntry(manager, manager.getCfg());
        CompletableFuture<RFuture<RedisConnection>> acquired = new CompletableFuture<>();
        entry.setupMaster(new RedisURI(env.server.address())).onComplete((r, e) -> {
            try {
                // The connection is requested inside the setup's completion callback. A thrown
                // exception fails the future, so the test reports it rather than losing it in the
                // listener.
                acquired.complete(entry.connectionWriteOp(GET));
            } catch (RuntimeException ex) {
                acquired.completeExceptionally(ex);
            }
        });
        try {
            // get bounds the wait to 5 s; the connection must be open.
            assertTrue(acquired.get(5, TimeUnit.SECONDS).join().isActive());
        } finally {
            entry.shutdown();
        }
    }

    // a connection returned to a node frozen after a failure stays pooled for when it is back; one frozen by hand closes
    @Test
    public void frozenNodeKeepsConnectionsOnlyWhileItMayComeBack() throws Exception {
        ConnectionManager manager = env.client(0).getConnectionManager();
        // A separate RedisClient on the manager's event loop group, shut down at the end.
        RedisClient client = RedisClient.create(new RedisClientConfig().setAddress(new RedisURI(env.server.address())).setGroup(manager.getGroup()));
        try {
            // Each freeze reason gets a new node and pool, so one reason's outcome cannot leak
            // into the next.
            for (FreezeReason reason : FreezeReason.values()) {
                NodeEntry node = new NodeEntry(client, manager.getCfg(), NodeType.SLAVE, 2);
                MasterConnectionPool pool = new MasterConnectionPool(manager.getCfg(), manager, new NodeFreezer());
                RedisConnection connection = pool.acquireFromEntry(GET, node).get(5, TimeUnit.SECONDS);
                node.setFreezeReason(reason);
                pool.returnConnection(node, connection);
                // Only FreezeReason.SYSTEM keeps the returned connection among the node's
                // connections; the reason's name labels whichever case fails.
                assertEquals(reason == FreezeReason.SYSTEM, node.getAllConnections().contains(connection), reason.name());
            }
        } finally {
            client.shutdown();
        }
    }

    // a batch takes a connection of its own in both performance modes
    @Test
    public void batchRunsInOrderOnOneConnection() {
        CommandBatchService batch = new CommandBatchService(env.client(0).getConnectionManager());
        String key = "batch";
        // Sent first and last, so equal replies show that the whole batch ran on one connection.
        batch.writeAsync(key, StringCodec.INSTANCE, CLIENT_ID);
        batch.writeAsync(key, StringCodec.INSTANCE, SET, key, "1");
        for (int i = 0; i < 3; i++) {
            batch.writeAsync(key, StringCodec.INSTANCE, INCR, key);
        }
        batch.readAsync(key, StringCodec.INSTANCE, GET, key);
        batch.writeAsync(key, StringCodec.INSTANCE, CLIENT_ID);
        List<?> replies = batch.executeAsync().join();
        // subList(1, 6) skips the first CLIENT ID: SET answers OK, the three INCRs 2, 3 and 4, and
        // GET the string 4.
        assertEquals(Arrays.asList("OK", 2L, 3L, 4L, "4"), replies.subList(1, 6));
        assertEquals(replies.get(0), replies.get(6));

        CommandBatchService failing = new CommandBatchService(env.client(0).getConnectionManager());
        failing.writeAsync(key, StringCodec.INSTANCE, SET, key, "x");
        // INCR on the value x fails on the server, and the batch's future must then fail with
        // RedisException.
        failing.writeAsync(key, StringCodec.INSTANCE, INCR, key);
        assertThrows(RedisException.class, () -> failing.executeAsyncVoid().join());
    }

    @Test
    public void topicDeliversPublishedMessages() throws Exception {
        RedissonTopic topic = new RedissonTopic(StringCodec.INSTANCE, env.client(0).getCommandExecutor(), "news");
        List<String> got = new ArrayList<>();
        CountDownLatch latch = new CountDownLatch(2);
        // The listener adds to a plain list; the latch's countDown before each await return makes
        // those adds visible here.
        int id = topic.addListenerAsync(String.class, (channel, msg) -> {
            got.add(channel + ":" + msg);
            latch.countDown();
        }).join();
        // A publish answers with the number of subscribers that received it, 1 while the listener
        // is registered.
        assertEquals(1, topic.publishAsync("a").join());
        assertEquals(1, topic.publishAsync("b").join());
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("news:a", "news:b"), got);
        topic.removeListener(id);
        // the subscriber's connection closes in the background
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until no subscriber receives the message.
        while (topic.publishAsync("c").join() != 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0, topic.publishAsync("c").join());
    }

}
