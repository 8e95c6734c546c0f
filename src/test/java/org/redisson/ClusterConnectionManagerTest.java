/*
 * Starts a three-master cluster and checks that the client sees three entries. It writes one key
 * per master through the executor and confirms each with redis-cli on the port that owns it. It
 * then migrates one key's slot between masters by hand and polls until the client's slot map,
 * rescanned every 300 ms, points at the new owner. Finally it reads the key back through the
 * client.
 */
package org.redisson;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.command.CommandAsyncService;
import org.redisson.config.Config;
import org.redisson.connection.ConnectionManager;

/**
 * Three masters on loopback: keys reach the master owning their slot, and a slot moved by hand is followed by the next scan.
 */
public class ClusterConnectionManagerTest {

    /**
     * Raw commands sent through the command executor, bypassing the object API.
     */
    static final RedisStrictCommand<String> SET = new RedisStrictCommand<>("SET");
    static final RedisStrictCommand<String> GET = new RedisStrictCommand<>("GET");

    @Test
    public void followsTheClusterTopology() throws Exception {
        RedisRunner.Cluster cluster = RedisRunner.startCluster(3);
        Config config = new Config();
        // The short scan interval is what lets the moved slot be noticed within the polling loop
        // below.
        config.useClusterServers().addNodeAddress(cluster.addresses()).setScanInterval(300);
        Redisson redisson = new Redisson(config);
        try {
            ConnectionManager manager = redisson.getConnectionManager();
            CommandAsyncService executor = redisson.getCommandExecutor();
            assertEquals(3, manager.getEntrySet().size());
            // one key per master, each written through the client and found on the port owning its slot
            Map<Integer, String> keyByPort = new HashMap<>();
            // Tries key0, key1, and so on; putIfAbsent keeps the first key found for each port,
            // and the loop ends once all three ports have one.
            for (int i = 0; keyByPort.size() < 3; i++) {
                String key = "key" + i;
                keyByPort.putIfAbsent(manager.getEntry(manager.calcSlot(key)).getClient().getAddr().getPort(), key);
            }
            for (Map.Entry<Integer, String> e : keyByPort.entrySet()) {
                // Each key gets a value naming its own port, for example v21000, so the later read
                // shows which master's write it is.
                executor.get(executor.writeAsync(e.getValue(), StringCodec.INSTANCE, SET, e.getValue(), "v" + e.getKey()));
                assertEquals("v" + e.getKey(), RedisRunner.cli(e.getKey(), "get", e.getValue()).trim());
                assertEquals("v" + e.getKey(), executor.get(executor.readAsync(e.getValue(), StringCodec.INSTANCE, GET, e.getValue())));
            }

            // move the first key's slot to another master by hand
            int[] ports = cluster.ports();
            int from = keyByPort.keySet().iterator().next();
            // Any master other than from: ports[0], unless from is ports[0], in which case
            // ports[1]. With ports 21000, 22000, 23000 and from 22000, to is 21000.
            int to = from == ports[0] ? ports[1] : ports[0];
            String key = keyByPort.get(from);
            String slot = String.valueOf(manager.calcSlot(key));
            String fromId = RedisRunner.cli(from, "cluster", "myid").trim();
            String toId = RedisRunner.cli(to, "cluster", "myid").trim();
            // The slot is marked importing on the target before migrating on the source, so
            // requests for it can be redirected while the key moves.
            RedisRunner.cli(to, "cluster", "setslot", slot, "importing", fromId);
            RedisRunner.cli(from, "cluster", "setslot", slot, "migrating", toId);
            // Moves the key to the target in database 0 with a 5000 ms timeout.
            RedisRunner.cli(from, "migrate", "127.0.0.1", String.valueOf(to), "", "0", "5000", "keys", key);
            for (int port : ports) {
                // Every node is told the new owner, so whichever node the client scans reports it.
                RedisRunner.cli(port, "cluster", "setslot", slot, "node", toId);
            }
            // Waits up to 100 × 100 ms = 10 s for a scan to move the slot to the target.
            for (int i = 0; i < 100 && manager.getEntry(Integer.parseInt(slot)).getClient().getAddr().getPort() != to; i++) {
                Thread.sleep(100);
            }
            assertEquals(to, manager.getEntry(Integer.parseInt(slot)).getClient().getAddr().getPort());
            // The value written to from's master is now served by to.
            assertEquals("v" + from, executor.get(executor.readAsync(key, StringCodec.INSTANCE, GET, key)));
        } finally {
            // The client is shut down before the servers it scans are stopped.
            redisson.shutdown();
            cluster.stop();
        }
    }

}
