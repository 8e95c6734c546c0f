/*
 * Sends raw commands to one Redis server provided by RedisRunner.Env, over a single
 * RedisConnection that all tests share. The client and connection are opened once in start and
 * closed by stop. The tests cover an error reply, a pipelined batch with mixed reply types, a
 * value encoded by SerializationCodec, and a large array reply. Because the connection is shared,
 * a test that leaves a reply unread would throw every later test out of step.
 */
package org.redisson.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.redisson.RedisRunner;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.CommandData;
import org.redisson.client.protocol.CommandsData;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.codec.SerializationCodec;
import org.redisson.misc.RedisURI;
import org.redisson.misc.RedissonPromise;

public class RedisConnectionTest {

    @RegisterExtension
    static final RedisRunner.Env env = new RedisRunner.Env(0);

    private static RedisClient client;
    private static RedisConnection conn;

    @BeforeAll
    public static void start() throws Exception {
        // Built once for the class; stop shuts the client down after the last test.
        client = RedisClient.create(new RedisClientConfig().setAddress(new RedisURI(env.server.address())));
        conn = client.connect();
    }

    @AfterAll
    public static void stop() {
        client.shutdown();
    }

    @Test
    public void errorReplyFailsWithServerMessage() {
        // The server rejects the unknown command, and the exception message carries the server's
        // own error text.
        RedisException e = assertThrows(RedisException.class, () -> conn.sync(new RedisStrictCommand<Object>("NOSUCHCMD"), "x"));
        assertTrue(e.getMessage().startsWith("ERR unknown command"), e.getMessage());
        // the connection stays in step after an error
        assertEquals("PONG", conn.sync(RedisCommands.PING));
    }

    @Test
    public void pipelineRepliesInOrder() {
        List<CommandData<?, ?>> commands = new ArrayList<>();
        List<RedissonPromise<Object>> promises = new ArrayList<>();
        // Arguments line up by index with names: "p" is deleted, pushed to, read back, and then
        // INCR is applied to it while it holds a list.
        Object[][] params = {{"p"}, {"p", "a", "b"}, {"p", "0", "-1"}, {"missing"}, {"p"}, {"0", "{1, {'x', 2}}"}};
        String[] names = {"DEL", "RPUSH", "LRANGE", "GET", "INCR", "EVAL"};
        for (int i = 0; i < names.length; i++) {
            RedissonPromise<Object> p = new RedissonPromise<>();
            promises.add(p);
            // For EVAL the arguments are rebuilt as the script "return {1, {'x', 2}}" with 0 keys;
            // the table comes back as the nested reply [1, ["x", 2]].
            commands.add(new CommandData<Object, Object>(p, StringCodec.INSTANCE, new RedisCommand<Object>(names[i]), i == 5 ? new Object[] {"return " + params[i][1], 0} : params[i]));
        }
        RedissonPromise<Void> all = new RedissonPromise<>();
        // All six commands go out as one batch, and replies are matched to their promises in the
        // order they were sent; "all" completes when the batch is done.
        conn.send(new CommandsData(all, commands, false));
        all.join();
        // DEL returns a count that depends on whether "p" was left over from an earlier run, so
        // only its type is checked.
        assertTrue(promises.get(0).join() instanceof Long);
        assertEquals(2L, promises.get(1).join());
        assertEquals(Arrays.asList("a", "b"), promises.get(2).join());
        assertNull(promises.get(3).join());
        // An error reply fails only its own promise; the later EVAL still gets its result.
        assertTrue(promises.get(4).isCompletedExceptionally());
        assertTrue(assertThrows(RedisException.class, () -> promises.get(4).join()).getMessage().startsWith("WRONGTYPE"));
        assertEquals(Arrays.asList(1L, Arrays.asList("x", 2L)), promises.get(5).join());
    }

    @Test
    public void codecAndLargeReply() throws Exception {
        // The 300,000-character string makes the serialized value large.
        char[] big = new char[300_000];
        Arrays.fill(big, 'z');
        Serializable value = new ArrayList<>(Arrays.asList("v", new String(big)));
        byte[] key = "k".getBytes();
        SerializationCodec codec = new SerializationCodec();
        // The value is encoded by hand and sent as bytes; GET decodes the reply with the same
        // codec, so equality checks the whole round trip.
        conn.sync(codec, new RedisStrictCommand<Void>("SET"), key, codec.getValueEncoder().encode(value));
        assertEquals(value, conn.sync(codec, new RedisCommand<Object>("GET"), "k"));
        // an array reply that spans many reads
        conn.sync(new RedisStrictCommand<Void>("EVAL"), "for i = 1, 50000 do redis.call('rpush', KEYS[1], i) end", 1, "big");
        List<Object> list = conn.sync(new RedisCommand<List<Object>>("LRANGE"), "big", 0, -1);
        assertEquals(50000, list.size());
        // The script passes Lua numbers to rpush, which stores them as strings, so the last
        // element at index 49999 reads "50000".
        assertEquals("50000", list.get(49999));
    }

}
