package org.redisson.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.RedisRunner;
import org.redisson.client.RedisClient;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.RedisConnection;
import org.redisson.client.RedisException;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.decoder.ClusterNodesDecoder;
import org.redisson.client.protocol.decoder.SlotsDecoder;
import org.redisson.client.protocol.decoder.StringMapDataDecoder;
import org.redisson.cluster.ClusterNodeInfo.Flag;
import org.redisson.misc.RedisURI;

public class ClusterAdminTest {

    private static final RedisStrictCommand<List<ClusterNodeInfo>> NODES = new RedisStrictCommand<>("CLUSTER", "NODES", new ClusterNodesDecoder(false));
    private static final RedisCommand<Object> SLOTS = new RedisCommand<>("CLUSTER", "SLOTS", new SlotsDecoder());
    private static final RedisStrictCommand<Map<String, String>> INFO = new RedisStrictCommand<>("CLUSTER", "INFO", new StringMapDataDecoder());

    private static RedisRunner.Cluster cluster;
    private static RedisClient client;
    private static RedisConnection conn;

    @BeforeAll
    public static void start() throws Exception {
        cluster = RedisRunner.startCluster(3);
        client = RedisClient.create(new RedisClientConfig().setAddress(cluster.addresses()[0]));
        conn = client.connect();
    }

    @AfterAll
    public static void stop() {
        client.shutdown();
        cluster.stop();
    }

    @Test
    public void decodersReadRealClusterReplies() {
        List<ClusterNodeInfo> nodes = conn.sync(NODES);
        assertEquals(3, nodes.size());
        BitSet slots = new BitSet();
        for (ClusterNodeInfo node : nodes) {
            assertTrue(node.containsFlag(Flag.MASTER));
            assertFalse(node.containsFlag(Flag.FAIL) || node.containsFlag(Flag.NOADDR) || node.containsFlag(Flag.SLAVE));
            assertNull(node.getSlaveOf());
            assertEquals(40, node.getNodeId().length());
            assertEquals(node.getAddress().getPort() == cluster.ports()[0], node.containsFlag(Flag.MYSELF));
            slots.or(node.getSlots());
        }
        assertEquals(16384, slots.cardinality());
        Set<RedisURI> addresses = Set.of(nodes.get(0).getAddress(), nodes.get(1).getAddress(), nodes.get(2).getAddress());
        for (String a : cluster.addresses()) {
            assertTrue(addresses.contains(new RedisURI(a)), a);
        }

        Map<ClusterSlotRange, Set<String>> ranges = conn.sync((Codec) null, SLOTS);
        assertEquals(3, ranges.size());
        int covered = 0;
        for (Map.Entry<ClusterSlotRange, Set<String>> e : ranges.entrySet()) {
            covered += e.getKey().size();
            String master = e.getValue().iterator().next();
            ClusterNodeInfo owner = nodes.stream().filter(n -> n.getAddress().equals(new RedisURI(master))).findFirst().get();
            assertTrue(owner.getSlotRanges().contains(e.getKey()));
        }
        assertEquals(16384, covered);

        Map<String, String> info = conn.sync(INFO);
        assertEquals("ok", info.get("cluster_state"));
        assertEquals("3", info.get("cluster_known_nodes"));
    }

    @Test
    public void toolCommandNamesAreHidden() {
        String[] a = cluster.addresses();
        // the tool's command names are hidden strings: the node answers its first command with an error
        RedisException e = assertThrows(RedisException.class, () -> ClusterManagementTool.moveSlots(a[0], a[1], 1));
        assertTrue(e.getMessage().startsWith("ERR unknown command"), e.getMessage());
    }

    @Test
    public void argumentsAreRejected() {
        String a = "redis://127.0.0.1:1";
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).master(a));
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).withSlaves(a));
        assertThrows(IllegalArgumentException.class, () -> ClusterNodes.create().master(a).withSlaves("redis://b:1").master("redis://c:1").withSlaves("redis://b:1"));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.createCluster(ClusterNodes.create().master(a).withSlaves("redis://b:1")));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.addSlaveNode(a, a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.removeNode(a, " " + a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.addMasterNode(a, a));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.moveSlots(a, a, 1));
        assertThrows(IllegalArgumentException.class, () -> ClusterManagementTool.moveSlotsRange(a, a, 1, 2));
    }

}
