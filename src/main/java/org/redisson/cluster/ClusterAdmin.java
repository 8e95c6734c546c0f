/*
 * Administers a Redis Cluster by talking to its nodes directly: building a cluster from a
 * master-to-replica layout, adding a replica, removing a node, rebalancing slots onto a new master
 * and moving single slots. Each public operation creates its own NioEventLoopGroup, two-thread
 * executor and HashedWheelTimer and hands all three to every RedisClient it opens. It issues
 * synchronous commands from the static command fields and stops the timer, executor and group when
 * it finishes normally. Slot moves go through transferSlots and migrateSlot. Checks such as
 * checkAllSlotsCovered, loadSlotRangesFromMap and verifyNode throw IllegalStateException to stop
 * an operation.
 */
package org.redisson.cluster;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.redisson.api.RFuture;
import org.redisson.client.RedisClient;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.RedisConnection;
import org.redisson.client.RedisException;
import org.redisson.client.codec.Codec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisStrictCommand;
import org.redisson.client.protocol.convertor.VoidReplayConvertor;
import org.redisson.client.protocol.decoder.ClusterNodesDecoder;
import org.redisson.client.protocol.decoder.SlotsDecoder;
import org.redisson.client.protocol.decoder.StringListReplayDecoder;
import org.redisson.client.protocol.decoder.StringMapDataDecoder;
import org.redisson.cluster.ClusterNodeInfo.Flag;
import org.redisson.connection.MasterSlaveConnectionManager;
import org.redisson.misc.RedisURI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tools for cluster management
 * 
 */
public class ClusterAdmin {

    /**
     * Shared by every operation for its progress messages.
     */
    private static final Logger log = LoggerFactory.getLogger(ClusterManagementTool.class);

    /**
     * Command descriptors shared by all operations; the Void ones return no value, and the
     * map-returning ones parse the reply with StringMapDataDecoder.
     */
    private static final RedisStrictCommand<Void> clusterReplicate = new RedisStrictCommand<Void>(KeyOperations.decode(""),
            KeyOperations.decode(""));
    private static final RedisStrictCommand<Map<String, String>> clusterInfo = new RedisStrictCommand<Map<String, String>>(KeyOperations.decode(""),
            KeyOperations.decode(""), new StringMapDataDecoder());
    /**
     * The reply is parsed into ClusterNodeInfo entries, whose flags, address, node id, master id
     * and slot ranges drive every decision below.
     */
    private static final RedisStrictCommand<List<ClusterNodeInfo>> clusterNodes = new RedisStrictCommand<List<ClusterNodeInfo>>(KeyOperations.decode(""),
            KeyOperations.decode(""), new ClusterNodesDecoder(false));

    private static final RedisStrictCommand<Map<String, String>> clusterStateInfo = new RedisStrictCommand<Map<String, String>>(KeyOperations.decode(""),
            KeyOperations.decode(""), new StringMapDataDecoder());

    private static final RedisStrictCommand<Map<String, String>> clusterNodeSettings = new RedisStrictCommand<Map<String, String>>(KeyOperations.decode(""),
            KeyOperations.decode(""), new StringMapDataDecoder());

    private static final RedisStrictCommand<Void> clusterAddSlots = new RedisStrictCommand<Void>(KeyOperations.decode(""),
            KeyOperations.decode(""));

    private static final RedisStrictCommand<Map<String, String>> clusterMyId = new RedisStrictCommand<Map<String, String>>(KeyOperations.decode(""),
                                                                                                        KeyOperations.decode(""), new StringMapDataDecoder());

    private static final RedisStrictCommand<Void> clusterMeet = new RedisStrictCommand<Void>(KeyOperations.decode(""),
            KeyOperations.decode(""));

    private static final RedisStrictCommand<Void> clusterSetSlot = new RedisStrictCommand<Void>(KeyOperations.decode(""),
            KeyOperations.decode(""));

    /**
     * The list of key names returned here is what migrateSlot hands to migrate, one batch at a
     * time.
     */
    private static final RedisStrictCommand<List<String>> clusterGetKeysInSlot = new RedisStrictCommand<List<String>>(KeyOperations.decode(""),
            KeyOperations.decode(""), new StringListReplayDecoder());

    private static final RedisStrictCommand<Void> clusterForget = new RedisStrictCommand<Void>(KeyOperations.decode(""),
            KeyOperations.decode(""));

    private static final RedisStrictCommand<Void> clusterReset = new RedisStrictCommand<Void>(KeyOperations.decode(""),
            KeyOperations.decode(""));

    /**
     * Sent by migrateSlot with the target host, port and timeout ahead of the key list; the reply
     * is discarded through VoidReplayConvertor.
     */
    private static final RedisStrictCommand<Void> migrate = new RedisStrictCommand<Void>(KeyOperations.decode(""),
            new VoidReplayConvertor());

    /**
     * A plain RedisCommand, so moveSlots passes a null codec and casts the SlotsDecoder result to
     * a map from slot range to the set of addresses serving it.
     */
    private static final RedisCommand<Object> clusterSlots = new RedisCommand<Object>(KeyOperations.decode(""),
            KeyOperations.decode(""), new SlotsDecoder());
    /**
     * Package-private, so instances are created only from within org.redisson.cluster.
     */
    ClusterAdmin() {}

   
    /**
     * Creates a new Redis Cluster from the given masters and their slaves.
     * 
     * @param nodes  masters and the slaves of each master
     */
    public void createCluster(ClusterNodes nodes) {
        // Fewer than three entries in the layout are rejected before any connection is opened.
        if (nodes.size() < 3) {
            throw new IllegalArgumentException(KeyOperations.decode(""));
        }
        // The group, executor and timer are shared by every client created below and are released
        // at the end of the method.
        NioEventLoopGroup group = new NioEventLoopGroup();
        ExecutorService executor = Executors.newFixedThreadPool(2);

        // Maps each master address to the contiguous block of slot numbers it will receive.
        Map<String, List<Integer>> result = assignSlots(nodes);

        HashedWheelTimer timer = new HashedWheelTimer();


        // Despite its name, this holds one connection per host, replicas included, keyed by the
        // address string; later loops go over all of them.
        Map<String, RedisConnection> master2Instance = new HashMap<>();

        for (Map.Entry<String, List<Integer>> entry : result.entrySet()) {
            String master = entry.getKey();

            // Collecting into a set means a master that is also listed among its own replicas is
            // connected only once.
            Set<String> hosts = new HashSet<>(nodes.getMasterToSlaves().get(master));
            hosts.add(master);
            for (String host : hosts) {
                RedisClientConfig config = new RedisClientConfig();
                RedisURI address = new RedisURI(host);
                config.setAddress(address);
                config.setGroup(group);
                config.setExecutor(executor);
                config.setTimer(timer);

                RedisClient c = RedisClient.create(config);
                
                RedisConnection connection = c.connect();
                // verifyNode aborts the whole build, shutting the group down, if any node fails
                // its checks; this happens before that master gets any slots.
                verifyNode(host, group, connection);
                master2Instance.put(host, connection);
            }

            // Only the master receives slots. toArray passes every slot number as a separate
            // command argument.
            RedisConnection connection = master2Instance.get(master);
            List<Integer> slots = entry.getValue();
            connection.sync(clusterAddSlots, slots.toArray());
            log.info(KeyOperations.decode(""), slots.size(), master);
        }

        log.info(KeyOperations.decode(""));

        // Every connected node, master or replica, meets every other one, so n nodes send n*(n-1)
        // meet commands.
        for (String master : master2Instance.keySet()) {
            Set<String> masters = new HashSet<>(master2Instance.keySet());
            masters.remove(master);

            RedisConnection connection = master2Instance.get(master);
            for (String m : masters) {
                RedisURI node = new RedisURI(m);
                connection.sync(clusterMeet, node.getHost(), node.getPort());
            }
        }

        log.info(KeyOperations.decode(""));

        // Filled from the first node's view; every later node's view must match it exactly.
        Map<String, Set<ClusterSlotRange>> partitions = new HashMap<>();

        // Waits on each node in turn. Polling stops early once the info field has the expected
        // value, and a node that never gets there is passed over without an error.
        for (Map.Entry<String, RedisConnection> entry : master2Instance.entrySet()) {
            RedisConnection connection = entry.getValue();

            // poll the node's cluster info, at most 25 times
            for (int i = 0; i < 25; i++) {
                // With 25 polls 500 ms apart, a node can hold the build for about 12.5 seconds.
                Map<String, String> map = connection.sync(clusterInfo);
                if (KeyOperations.decode("").equals(map.get(KeyOperations.decode("")))) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and polling of this node ends; the loop moves
                    // on to the next node.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }

        }

        // Runs per node after the cluster has settled: attach replicas, confirm full slot
        // coverage, then compare slot maps across nodes.
        for (Map.Entry<String, RedisConnection> entry : master2Instance.entrySet()) {
            String host = entry.getKey();
            RedisConnection connection = entry.getValue();

            // This view is used only to find the master's node id and to check coverage;
            // loadSlotRangesFromMap fetches its own copy.
            List<ClusterNodeInfo> nodes2 = connection.sync(clusterNodes);

            // fixSlaveOf does nothing for a host that is not listed as anyone's replica.
            fixSlaveOf(host, nodes, nodes2, connection);

            // Throws if this node's view leaves any slot from 0 to MAX_SLOT-1 unassigned.
            checkAllSlotsCovered(nodes2);

            loadSlotRangesFromMap(partitions, connection);
        }

        log.info(KeyOperations.decode(""));

        // Connections close asynchronously before the shared resources are stopped.
        for (RedisConnection connection : master2Instance.values()) {
            connection.closeAsync();
        }
        timer.stop();
        executor.shutdown();
        group.shutdownGracefully().syncUninterruptibly();
    }

    /**
     * Builds a node-id-to-slot-ranges map from this node's view, leaving out nodes with no slots.
     * The first call fills the shared map, and each later call must produce an equal map or it
     * throws, so repeated calls prove that all nodes agree on slot ownership.
     */
    private void loadSlotRangesFromMap(Map<String, Set<ClusterSlotRange>> map, RedisConnection connection) {
        List<ClusterNodeInfo> nodes = connection.sync(clusterNodes);


        Map<String, Set<ClusterSlotRange>> map2 = new HashMap<String, Set<ClusterSlotRange>>();
        for (ClusterNodeInfo node : nodes) {
            if (node.getSlotRanges().isEmpty()) {
                continue;
            }

            map2.put(node.getNodeId(), node.getSlotRanges());
        }

        if (map.isEmpty()) {
            map.putAll(map2);
        } else if (!map.equals(map2)) {
            throw new IllegalStateException(KeyOperations.decode(""));
        }
    }

    /**
     * Finds the first master whose replica set contains host, looks up that master's node id in
     * this node's own view by comparing addresses, and sends clusterReplicate with it. If the
     * master is missing from the view, the method stops without sending anything; any other master
     * listing the same host is never considered.
     */
    private void fixSlaveOf(String host, ClusterNodes nodes, List<ClusterNodeInfo> nodes2, RedisConnection connection) {
        for (Map.Entry<String, Set<String>> entry : nodes.getMasterToSlaves().entrySet()) {
            String masterHost = entry.getKey();
            if (!entry.getValue().contains(host)) {
                continue;
            }

            for (ClusterNodeInfo clusterNodeInfo : nodes2) {
                if (clusterNodeInfo.getAddress().equals(new RedisURI(masterHost))) {
                    connection.sync(clusterReplicate, clusterNodeInfo.getNodeId());
                    log.info(KeyOperations.decode(""), host, masterHost);
                    return;
                }
            }
            break;
        }
    }

    /**
     * Splits slots 0 to MAX_SLOT-1 into contiguous blocks in the iteration order of the master
     * set, and the last master also takes the remainder. For example, with a MAX_SLOT of 10 and
     * three masters, step is 3 and remaining is 1, so the blocks are 0-2, 3-5 and 6-9. At least
     * one master is required, because the count is used as a divisor.
     */
    private Map<String, List<Integer>> assignSlots(ClusterNodes nodes) {
        Set<String> masters = nodes.getMasterToSlaves().keySet();
        int step = MasterSlaveConnectionManager.MAX_SLOT / masters.size();
        int remaining = MasterSlaveConnectionManager.MAX_SLOT - step * masters.size();
        // the last master also takes the slots left over by the division
        int lastStep = step + remaining;

        Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
        
        Iterator<String> iter = masters.iterator();
        // Every master except the last gets exactly step slots, starting at step*i.
        for (int i = 0; i < masters.size() - 1; i++) {
            String master = iter.next();
            
            List<Integer> slots = new ArrayList<Integer>();
            for (int j = step*i; j < step*i + step; j++) {
                slots.add(j);
            }
            result.put(master, slots);
        }
        
        String master = iter.next();
        List<Integer> slots = new ArrayList<Integer>();
        // The last block starts where the others ended and runs step+remaining slots, so it ends
        // exactly at MAX_SLOT-1.
        for (int j = step*(masters.size() - 1); j < step*(masters.size() - 1) + lastStep; j++) {
            slots.add(j);
        }
        result.put(master, slots);
        return result;
    }

    /**
     * Adds the node at <code>replicaAddressToAdd</code> to the cluster reachable via
     * <code>masterAddress</code> and makes it a replica of the master which currently
     * has the fewest replicas, as counted by {@link #countSlaves(List)}.
     *
     * @param masterAddress address of a node of the cluster
     * @param replicaAddressToAdd the address which should be added as a replica
     */
    public void addReplica(String masterAddress, String replicaAddressToAdd) {
        // Rejects adding a node to itself; the two addresses are compared as trimmed strings.
        if (replicaAddressToAdd.trim().equals(masterAddress.trim())) {
            throw new IllegalArgumentException(KeyOperations.decode(""));
        }

        NioEventLoopGroup group = new NioEventLoopGroup();

        // connectAndVerify fills this list with the cluster view read from masterAddress.
        List<ClusterNodeInfo> nodes = new ArrayList<ClusterNodeInfo>();
        HashedWheelTimer timer = new HashedWheelTimer();
        ExecutorService executor = Executors.newFixedThreadPool(2);

        // Returns an open connection to the new node. Before that, connectAndVerify checks that
        // the new node is absent from the view and that its id field equals the existing node's.
        RedisConnection newReplica = connectAndVerify(executor, timer, masterAddress, replicaAddressToAdd, group, nodes);
        
        verifyNode(replicaAddressToAdd, group, newReplica);

        // Only healthy masters are connected: those flagged MASTER and flagged neither FAIL nor
        // NOADDR.
        Map<ClusterNodeInfo, RedisConnection> masters = new HashMap<>();
        for (ClusterNodeInfo node : nodes) {
            if (!node.containsFlag(Flag.MASTER) || node.containsFlag(Flag.FAIL) || node.containsFlag(Flag.NOADDR)) {
                continue;
            }
            
            RedisClientConfig cfg = new RedisClientConfig();
            cfg.setGroup(group);
            cfg.setExecutor(executor);
            cfg.setTimer(timer);
            cfg.setAddress(node.getAddress());
            
            RedisClient c = RedisClient.create(cfg);
            masters.put(node, c.connect());
        }
        
        // Throws if the masters disagree about slot ownership; the map it builds is discarded.
        collectSlotRanges(masters);

        // Coverage is checked against the slot ranges from the view read at the start.
        checkAllSlotsCovered(masters.keySet());


        // Introduces the new node to every reachable node of the old view, then waits for its
        // cluster info to settle.
        meetAndWait(nodes, newReplica);
        // The counts come from the view taken before the meet, so the new node itself never
        // appears as a candidate.
        Map<String, MasterSlaveCount> replicaCount = countSlaves(nodes);

        List<MasterSlaveCount> sortedSlaveCounts = new ArrayList<>(replicaCount.values());
        // Ascending order by replica count puts a master with the fewest replicas first; for
        // example, counts A=2, B=0, C=1 select B.
        Collections.sort(sortedSlaveCounts);

        MasterSlaveCount master = sortedSlaveCounts.get(0);
        // The new node is made a replica of the chosen master over its own connection.
        newReplica.sync(clusterReplicate, master.masterId);
        newReplica.closeAsync();

        for (RedisConnection connection : masters.values()) {
            connection.closeAsync();
        }
        timer.stop();
        executor.shutdown();
        group.shutdownGracefully().syncUninterruptibly();

        log.info(KeyOperations.decode(""), replicaAddressToAdd);
    }
    
    /**
     * Runs loadSlotRangesFromMap against every healthy master with a fresh map, so agreement is
     * checked only within one call. The method is used only for the exception it can throw.
     */
    private void collectSlotRanges(Map<ClusterNodeInfo, RedisConnection> masters) {
        Map<String, Set<ClusterSlotRange>> partitions = new HashMap<>(); 
        for (ClusterNodeInfo e : masters.keySet()) {
            if (!e.containsFlag(Flag.MASTER) || e.containsFlag(Flag.FAIL) || e.containsFlag(Flag.NOADDR)) {
                continue;
            }
            
            RedisConnection rn = masters.get(e);
            loadSlotRangesFromMap(partitions, rn);
        }
    }

    /**
     * Removes the node located on <code>targetAddress</code> from the cluster
     * whose state is read from <code>fromAddress</code>.
     * 
     * If the removed node is a master, its slots are moved to the other masters
     * and its replicas are assigned to the master with the fewest replicas.
     * All other nodes forget the removed node, which is reset afterwards.
     * 
     * @param fromAddress  node used to read the cluster state
     * @param targetAddress  node which should be removed
     */
    public void replaceNode(String fromAddress, String targetAddress) {
        // Reading the state from the node being removed is rejected; addresses are compared as
        // trimmed strings.
        if (fromAddress.trim().equals(targetAddress.trim())) {
            throw new IllegalArgumentException(KeyOperations.decode(""));
        }
        RedisURI fromAddressUri = new RedisURI(fromAddress);
        RedisURI targetAddressUri = new RedisURI(targetAddress);

        NioEventLoopGroup group = new NioEventLoopGroup();
        HashedWheelTimer timer = new HashedWheelTimer();
        ExecutorService executor = Executors.newFixedThreadPool(2);

        RedisClientConfig c = new RedisClientConfig();
        c.setAddress(fromAddressUri);
        c.setGroup(group);
        c.setExecutor(executor);
        c.setTimer(timer);
        RedisClient client = RedisClient.create(c);
        RedisConnection connection = client.connect();
        // The from node must pass a check on a field of its settings reply before anything is
        // changed.
        Map<String, String> map = connection.sync(clusterNodeSettings);
        
        if (!KeyOperations.decode("").equals(map.get(KeyOperations.decode("")))) {
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("") + fromAddress + KeyOperations.decode(""));
        }
        
        // All later decisions use the topology as seen from fromAddress.
        List<ClusterNodeInfo> nodes = connection.sync(clusterNodes);
        
        ClusterNodeInfo targetNode = null;
        // The first entry whose address equals the target becomes the node to remove.
        for (Iterator<ClusterNodeInfo> iterator = nodes.iterator(); iterator.hasNext();) {
            ClusterNodeInfo clusterNodeInfo = iterator.next();
            if (clusterNodeInfo.getAddress().equals(targetAddressUri)) {
                targetNode = clusterNodeInfo;
                break;
            }
        }
        
        if (targetNode == null) {
            timer.stop();
            executor.shutdown();
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("") + targetAddress + KeyOperations.decode(""));
        }
        // Opens a connection to every node not flagged FAIL or NOADDR, the target included, keyed
        // by its ClusterNodeInfo.
        Map<ClusterNodeInfo, RedisConnection> connections = connectNodes(executor, timer, group, nodes);

        if (targetNode.containsFlag(Flag.MASTER)) {
            Set<ClusterNodeInfo> masters = new HashSet<>();
            // The target is removed from the counts so none of its replicas can be reassigned back
            // to it.
            Map<String, MasterSlaveCount> slaveCount = countSlaves(nodes);
            slaveCount.remove(targetNode.getNodeId());

            // Collects healthy masters, the target included, because redistributeSlots requires
            // the source to be in this set.
            for (Iterator<ClusterNodeInfo> iterator = nodes.iterator(); iterator.hasNext();) {
                ClusterNodeInfo clusterNodeInfo = iterator.next();
                if (clusterNodeInfo.containsFlag(Flag.FAIL)) {
                    continue;
                }
                if (clusterNodeInfo.containsFlag(Flag.NOADDR)) {
                    continue;
                }
                if (clusterNodeInfo.containsFlag(Flag.MASTER)) {
                    masters.add(clusterNodeInfo);
                }

            }
            // Moves all of the target's slots to the other masters before any node forgets it.
            redistributeSlots(group, targetNode, masters, connections);
            for (Iterator<Map.Entry<ClusterNodeInfo, RedisConnection>> iterator = connections.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<ClusterNodeInfo, RedisConnection> entry = iterator.next();
                ClusterNodeInfo instance = entry.getKey();
                if (instance.containsFlag(Flag.FAIL)) {
                    continue;
                }
                if (instance.containsFlag(Flag.NOADDR)) {
                    continue;
                }
                // redistributeSlots replaces the map keys with fresh node infos, so picking up the
                // key with the target's address here lets connections.get(targetNode) find the
                // connection later.
                if (instance.getAddress().equals(targetAddressUri)) {
                    targetNode = instance;
                    continue;
                }

                RedisConnection rc = entry.getValue();
                // Each replica of the removed master is re-pointed to the currently least-loaded
                // master. The count is then raised so that the next replica can go elsewhere: with
                // counts X=0 and Y=1, the first replica goes to X and the second goes to either X
                // or Y.
                if (targetNode.getNodeId().equals(instance.getSlaveOf())) {
                    List<MasterSlaveCount> sortedSlaveCounts = new ArrayList<>(slaveCount.values());

                    Collections.sort(sortedSlaveCounts);

                    MasterSlaveCount master = sortedSlaveCounts.get(0);
                    rc.sync(clusterReplicate, master.masterId);
                    master.slaveCount++;
                }
                // Every reachable node except the target forgets it, re-pointed replicas included.
                rc.sync(clusterForget, targetNode.getNodeId());
            }

        }else {
            // A non-master target holds no slots, so the other nodes only forget it.
            for (Iterator<Map.Entry<ClusterNodeInfo, RedisConnection>> iterator = connections.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<ClusterNodeInfo, RedisConnection> entry = iterator.next();
    
                ClusterNodeInfo instance = entry.getKey();
                if (instance.containsFlag(Flag.FAIL)) {
                    continue;
                }
                if (instance.containsFlag(Flag.NOADDR)) {
                    continue;
                }
                if (instance.getAddress().equals(targetAddressUri)) {
                    targetNode = instance;
                    continue;
                }
                RedisConnection rc = entry.getValue();
                rc.sync(clusterForget, targetNode.getNodeId());
            }
        }
        
        // This is null when the target was flagged FAIL or NOADDR, because connectNodes skipped
        // it, and then no reset is sent.
        RedisConnection targetRedisConnection = connections.get(targetNode);
        try {
            if (targetRedisConnection != null) {
                targetRedisConnection.sync(clusterReset);
            }
        } catch (RedisException redisException) {
            // errors while resetting the removed node are ignored
        }
        // Closes the client used to read the initial state; the per-node connections follow.
        client.shutdownAsync();
        for (RedisConnection connection2 : connections.values()) {
            connection2.closeAsync();
        }
        timer.stop();
        executor.shutdown();
        group.shutdownGracefully().syncUninterruptibly();

        log.info(KeyOperations.decode(""), targetAddress);
    
        
    }

    /**
     * Adds the node at <code>toRebalance</code> to the cluster reachable via
     * <code>targetAddress</code> and moves slots from the other masters to it,
     * so that the slot distribution is as even as possible.
     * 
     * @param targetAddress  address of a node of the cluster
     * @param toRebalance  the address which should get slots
     */
    public void rebalanceCluster(String targetAddress, String toRebalance) {
        // Rebalancing a node onto itself is rejected; addresses are compared as trimmed strings.
        if (toRebalance.trim().equals(targetAddress.trim())) {
            throw new IllegalArgumentException(KeyOperations.decode(""));
        }

        NioEventLoopGroup group = new NioEventLoopGroup();
        List<ClusterNodeInfo> nodes = new ArrayList<ClusterNodeInfo>();
        HashedWheelTimer timer = new HashedWheelTimer();
        ExecutorService executor = Executors.newFixedThreadPool(2);

        // The returned connection points at toRebalance, the node that will receive slots.
        RedisConnection connection = connectAndVerify(executor, timer, targetAddress, toRebalance, group, nodes);
        
        verifyNode(toRebalance, group, connection);

        // The new node must know the rest of the cluster before it can take part in slot
        // migration.
        meetAndWait(nodes, connection);


        // This view is read from the new node after the meet, so it includes the new node itself.
        List<ClusterNodeInfo> list = connection.sync(clusterNodes);
        
        Map<String, Integer> master2Slots = new HashMap<>();
        String rebalanceId = null;
        // Sums the slot count of each healthy master and records the node id of toRebalance if it
        // appears there as a master.
        for (Iterator<ClusterNodeInfo> iterator = list.iterator(); iterator.hasNext();) {
            ClusterNodeInfo oldInstance = iterator.next();
            if (!oldInstance.containsFlag(Flag.MASTER) || oldInstance.containsFlag(Flag.FAIL) || oldInstance.containsFlag(Flag.NOADDR)) {
                continue;
            }
            int registeredSlots = 0;
            for (Iterator<ClusterSlotRange> iterator2 = oldInstance.getSlotRanges().iterator(); iterator2.hasNext();) {
                ClusterSlotRange range = iterator2.next();
                registeredSlots += range.size();
            }
            
            if (oldInstance.getAddress().equals(new RedisURI(toRebalance))) {
                rebalanceId = oldInstance.getNodeId();
            }
                
            master2Slots.put(oldInstance.getNodeId(), registeredSlots);
        }
        // Connections are keyed by the entries of this same view, so transferSlots can find
        // masters by id.
        Map<ClusterNodeInfo, RedisConnection> connections = connectNodes(executor, timer, group, list);

        // Includes the new node in the divisor. For example, with a MAX_SLOT of 12 and masters
        // holding 6, 6 and 0 slots, expected is 4, and each full master donates 2.
        int expected = MasterSlaveConnectionManager.MAX_SLOT/master2Slots.size();

        try {
            for (Map.Entry<String, Integer> source : master2Slots.entrySet()) {
                // Only masters above the expected share donate, so the new node, with no slots,
                // never does. Any remainder of the division stays with the donors.
                int slots = source.getValue() - expected;
                if (slots > 0) {
                    // Keys move in batches of 10 with a 5000 ms timeout per batch.
                    transferSlots(connections, source.getKey(), rebalanceId, slots, 10, 5000);
                }
            }
        } catch (Throwable e) {
            // On any failure, all connections and shared resources are released before the error
            // is rethrown.
            for (RedisConnection connection2 : connections.values()) {
                connection2.closeAsync();
            }
            connection.closeAsync();
            timer.stop();
            executor.shutdown();
            group.shutdownGracefully().syncUninterruptibly();
            throw e;
        }

        for (RedisConnection connection2 : connections.values()) {
            connection2.closeAsync();
        }
        
        // verify that all slots are still covered
        List<ClusterNodeInfo> nodes2 = connection.sync(clusterNodes);
        checkAllSlotsCovered(nodes2);
        connection.closeAsync();
        timer.stop();
        executor.shutdown();
        group.shutdownGracefully().syncUninterruptibly();

        log.info(KeyOperations.decode(""), toRebalance);
    }
    /**
     * Empties fromNode by giving each other master up to perMaster slots in turn, and returns at
     * once if it holds no slots. fromNode must be in masters, or the group is shut down and the
     * method throws.
     */
    private void redistributeSlots(NioEventLoopGroup group, ClusterNodeInfo fromNode, Set<ClusterNodeInfo> masters, Map<ClusterNodeInfo, RedisConnection> connections) {
        ClusterNodeInfo other = null;
        RedisConnection connection = connections.get(fromNode);
        
        if (fromNode.getSlotRanges().isEmpty()) {
            return;
        }
        if (!masters.contains(fromNode)) {
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("")
                    + fromNode.getNodeId() + KeyOperations.decode(""));
        }
        
        int registeredSlots = 0;
        for (Iterator<ClusterSlotRange> iterator = fromNode.getSlotRanges().iterator(); iterator.hasNext();) {
            ClusterSlotRange range = iterator.next();
            registeredSlots += range.size();
        }
        // Rounds up so the other masters together can take everything; for example, 10 slots and 3
        // masters including the source give ceil(10/2) = 5 each.
        int perMaster = (int) Math.ceil(registeredSlots / (double) (masters.size() - 1));

        for (Iterator<ClusterNodeInfo> iterator = masters.iterator(); iterator.hasNext();) {
            other = iterator.next();
            if (other.getNodeId().equals(fromNode.getNodeId())) {
                continue;
            }
            // transferSlots reads the source's ranges from the current map keys; if fewer than
            // perMaster slots remain, it moves what is left.
            transferSlots(connections, fromNode.getNodeId(), other.getNodeId(), perMaster, 10, 5000);
            // replace the map keys with the updated node infos
            List<ClusterNodeInfo> list = connection.sync(clusterNodes);

            // Iterates over a copy of the keys so entries can be removed and re-added. Entries are
            // matched by node id, and each old key is swapped for the fresh info while keeping its
            // connection.
            List<ClusterNodeInfo> nodes = new ArrayList<ClusterNodeInfo>(connections.keySet());
            for (Iterator<ClusterNodeInfo> iterator2 = list.iterator(); iterator2.hasNext();) {
                ClusterNodeInfo newInstance = iterator2.next();
                for (Iterator<ClusterNodeInfo> iterator3 = nodes.iterator(); iterator3.hasNext();) {
                    ClusterNodeInfo node = iterator3.next();
                    if (node.getNodeId().equals(newInstance.getNodeId())) {
                        RedisConnection conn = connections.remove(node);
                        connections.put(newInstance, conn);
                    }
                }
            }
        }
    }

    /**
     * Moves a slot range from <code>fromAddress</code> to <code>targetAddress</code>.
     * 
     * Both <code>fromAddress</code> and <code>targetAddress</code> must be masters.
     * The cluster state is retrieved from <code>targetAddress</code>.
     * 
     * @param fromAddress  node where a part of the slot range should be moved from
     * @param targetAddress  node where a part of the slot range should be moved to
     * @param startSlot  start of slot range
     * @param endSlot  end of slot range
     */
    public void moveSlotRange(String fromAddress, String targetAddress, int startSlot, int endSlot) {
        // Builds the inclusive range; for example, 5 to 7 gives [5, 6, 7]. An endSlot one below
        // startSlot gives an empty array, and any lower value makes the array size negative and
        // throws.
        int[] slots = new int[endSlot - startSlot + 1];
        for (int i = startSlot; i < endSlot + 1; i++) {
            slots[i - startSlot] = i;
        }
        moveSlots(fromAddress, targetAddress, slots);
    }

    /**
     * Moves the given slots from <code>fromAddress</code> to <code>targetAddress</code>.
     *
     * Both <code>fromAddress</code> and <code>targetAddress</code> must be masters.
     * The cluster state is retrieved from <code>targetAddress</code>.
     *
     * @param fromAddress  the address to move FROM
     * @param targetAddress the node to move TO
     * @param slots var args slot ids to move
     */
    public void moveSlots(String fromAddress, String targetAddress, int... slots) {
        // Moving slots to the same node is rejected; addresses are compared as trimmed strings.
        if (fromAddress.trim().equals(targetAddress.trim())) {
            throw new IllegalArgumentException(KeyOperations.decode(""));
        }
        RedisURI fromAddressUri = new RedisURI(fromAddress);
        RedisURI targetAddressUri = new RedisURI(targetAddress);

        NioEventLoopGroup group = new NioEventLoopGroup();
        ExecutorService executor = Executors.newFixedThreadPool(2);

        HashedWheelTimer timer = new HashedWheelTimer();
        RedisClientConfig c = new RedisClientConfig();
        c.setAddress(targetAddressUri);
        c.setGroup(group);
        c.setExecutor(executor);
        c.setTimer(timer);

        RedisClient client = RedisClient.create(c);
        RedisConnection connection = client.connect();

        // The topology is read from the target node.
        List<ClusterNodeInfo> list = connection.sync(clusterNodes);
        
        ClusterNodeInfo fromNode = null;
        ClusterNodeInfo toNode = null;
        // Both nodes must be flagged MASTER in this view. The loop does not stop early, so the
        // last matching entry wins.
        for (Iterator<ClusterNodeInfo> iterator = list.iterator(); iterator.hasNext();) {
            ClusterNodeInfo node = iterator.next();
            if (node.getAddress().equals(fromAddressUri) && node.containsFlag(Flag.MASTER)) {
                fromNode = node;
            }
            if (node.getAddress().equals(targetAddressUri) && node.containsFlag(Flag.MASTER)) {
                toNode = node;
            }
        }
        if (fromNode == null || toNode == null) {
            timer.stop();
            executor.shutdown();
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("") + (fromNode == null ? fromAddress : targetAddress) + KeyOperations.decode(""));
        }

        // check cluster nodes state
        Map<ClusterSlotRange, Set<String>> range2masters = connection.sync((Codec) null, clusterSlots);
        // Each slot's owning range must list fromAddress, compared as the string given, among its
        // addresses; otherwise the method throws before any migration.
        for (Integer slot : slots) {
            for (Map.Entry<ClusterSlotRange, Set<String>> entry : range2masters.entrySet()) {
                if (entry.getKey().isOwn(slot) && !entry.getValue().contains(fromAddress)) {
                    throw new IllegalStateException(KeyOperations.decode("") + fromAddress
                            + KeyOperations.decode("") + slot);
                }
            }
        }

        // The target client is no longer needed once its view has been read; per-node connections
        // are opened next.
        client.shutdownAsync();

        Map<ClusterNodeInfo, RedisConnection> connections = connectNodes(executor, timer, group, list);
        // Slot maps must agree across nodes and cover every slot before any slot moves.
        collectSlotRanges(connections);

        checkAllSlotsCovered(connections.keySet());
        for (int slot : slots) {
            // Slots migrate one at a time in array order, with batches of 1000 keys and a 5000 ms
            // timeout.
            migrateSlot(connections, fromNode, toNode, slot, 1000, 5000);
        }

        for (RedisConnection connection2 : connections.values()) {
            connection2.closeAsync();
        }
        timer.stop();
        executor.shutdown();
        group.shutdownGracefully().syncUninterruptibly();

        log.info(KeyOperations.decode(""), slots, fromAddress, targetAddress);
    }

    /**
     * Transfers the slots from one master to another.
     * 
     * @param sourceMasterId node id of the master to take the slots from
     * @param targetMasterId node id of the master to move the slots to
     * @param slots how many slots to transfer from one to another master
     * @param batchSize number of keys fetched per migrate call
     * @param batchTimeoutMillis timeout for one batch call
     */
    private void transferSlots(Map<ClusterNodeInfo, RedisConnection> connections, String sourceMasterId, String targetMasterId, int slots, int batchSize, long batchTimeoutMillis) {
        // The requested count must lie between 1 and MAX_SLOT.
        if (slots < 1 || slots > MasterSlaveConnectionManager.MAX_SLOT) {
            throw new IllegalStateException(KeyOperations.decode("") + slots + KeyOperations.decode(""));
        }

        // Re-checks agreement and coverage against the current map keys before every transfer.
        collectSlotRanges(connections);

        checkAllSlotsCovered(connections.keySet());

        ClusterNodeInfo fromNodeInfo = findMasterById(connections.keySet(), sourceMasterId);
        ClusterNodeInfo toNodeInfo = findMasterById(connections.keySet(), targetMasterId);
        
        // Takes slots from the start of each of the source's ranges in iteration order. For
        // example, ranges 0-99 and 200-299 with 150 requested move slots 0-99, then 200-249.
        Iterator<ClusterSlotRange> iterator = fromNodeInfo.getSlotRanges().iterator();
        while (iterator.hasNext()) {
            ClusterSlotRange r = iterator.next();
            if (slots == 0) {
                break;
            }
            
            int migrateSlots = Math.min(slots, r.size());
            
            slots -= migrateSlots;
            for (int j = r.getStartSlot(); j < r.getStartSlot() + migrateSlots; j++) {
                migrateSlot(connections, fromNodeInfo, toNodeInfo, j, batchSize, batchTimeoutMillis);
            }
            
            log.info(KeyOperations.decode(""), migrateSlots, sourceMasterId, targetMasterId);

        }
    }
    
    /**
     * Returns the first entry with a matching node id that is flagged MASTER, or null if there is
     * none.
     */
    protected ClusterNodeInfo findMasterById(Collection<ClusterNodeInfo> topology, String id) {
        for (ClusterNodeInfo entry : topology) {
            if (entry.getNodeId().equals(id) && entry.containsFlag(Flag.MASTER)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Moves one slot in three phases. The target is first told about the slot, naming the source,
     * and the source is then told, naming the target. Keys are then copied over in batches.
     * Finally, every healthy master in the map learns the target's node id for the slot.
     */
    private void migrateSlot(Map<ClusterNodeInfo, RedisConnection> connections, ClusterNodeInfo fromServer, ClusterNodeInfo toServer, int slot, int batchSize, long batchTimeoutMillis) {
        connections.get(toServer).sync(clusterSetSlot, slot, KeyOperations.decode(""), fromServer.getNodeId());
        RedisConnection connection = connections.get(fromServer);
        connection.sync(clusterSetSlot, slot, KeyOperations.decode(""), toServer.getNodeId());

        while (true) {
            // Fetches up to batchSize keys of the slot from the source; the loop ends only when
            // the source returns an empty batch.
            List<String> keys = connection.sync(clusterGetKeysInSlot, slot, batchSize);
            if (keys.isEmpty()) {
                break;
            }

            // The argument order is fixed ahead of the key list, and the same timeout applies to
            // each batch.
            List<Object> keysSuffix = new ArrayList<Object>();
            keysSuffix.add(toServer.getAddress().getHost());
            keysSuffix.add(toServer.getAddress().getPort());
            keysSuffix.add("");
            keysSuffix.add(0);
            keysSuffix.add(batchTimeoutMillis);
            keysSuffix.add(KeyOperations.decode(""));
            keysSuffix.addAll(keys);

            connection.sync(migrate, keysSuffix.toArray());
        }

        // The source and target are included. The commands are sent asynchronously and then
        // awaited, so the masters are updated in parallel.
        List<RFuture<Void>> futures = new ArrayList<RFuture<Void>>();
        for (ClusterNodeInfo node : connections.keySet()) {
            if (!node.containsFlag(Flag.MASTER)) {
                continue;
            }
            if (node.containsFlag(Flag.FAIL)) {
                continue;
            }
            if (node.containsFlag(Flag.NOADDR)) {
                continue;
            }

            RedisConnection c = connections.get(node);
            RFuture<Void> future = c.async(clusterSetSlot, slot, KeyOperations.decode(""), toServer.getNodeId());
            futures.add(future);
        }

        for (RFuture<Void> future : futures) {
            future.syncUninterruptibly();
        }
    }

    

    /**
     * Throws if either id is not found as a MASTER-flagged node; the target is checked before the
     * source.
     */
    protected void checkMasters(List<ClusterNodeInfo> nodes, String sourceMasterId, String newMasterId) {
        boolean foundTarget = false;
        boolean foundSource = false;
        for (ClusterNodeInfo node : nodes) {
            if (node.getNodeId().equals(sourceMasterId) && node.containsFlag(Flag.MASTER)) {
                foundSource = true;
            }
            if (node.getNodeId().equals(newMasterId) && node.containsFlag(Flag.MASTER)) {
                foundTarget = true;
            }
        }

        if (!foundTarget) {
            throw new IllegalStateException(KeyOperations.decode("") + newMasterId + KeyOperations.decode(""));
        }

        if (!foundSource) {
            throw new IllegalStateException(KeyOperations.decode("") + sourceMasterId + KeyOperations.decode(""));
        }
    }

    /**
     * Sets the bits of every range. The end slot is inclusive, hence the +1. The first clear bit
     * below MAX_SLOT means a gap, so an empty collection always throws. Overlapping ranges are not
     * detected.
     */
    private void checkAllSlotsCovered(Collection<ClusterNodeInfo> infos) {
        BitSet slots = new BitSet(MasterSlaveConnectionManager.MAX_SLOT);
        for (ClusterNodeInfo clusterNodeInfo : infos) {
            for (ClusterSlotRange range : clusterNodeInfo.getSlotRanges()) {
                slots.set(range.getStartSlot(), range.getEndSlot() + 1, true);
            }

        }
        int clearBit = slots.nextClearBit(0);
        if (clearBit < MasterSlaveConnectionManager.MAX_SLOT) {
            throw new IllegalStateException(KeyOperations.decode(""));
        }
    }

    /**
     * Reads the view and id field from ownAddress and fills nodes with that view. It fails if
     * addressToAdd is already listed there, then connects to addressToAdd and requires its id
     * field to equal the first one. The caller owns and closes the returned connection.
     */
    private RedisConnection connectAndVerify(ExecutorService executor, Timer timer, String ownAddress, String addressToAdd, NioEventLoopGroup group, List<ClusterNodeInfo> nodes) {
        RedisURI ownAddressUri = new RedisURI(ownAddress);
        RedisURI addressToAddUri = new RedisURI(addressToAdd);

        RedisClientConfig c = new RedisClientConfig();
        c.setAddress(ownAddressUri);
        c.setGroup(group);
        c.setExecutor(executor);
        c.setTimer(timer);
        RedisClient client = RedisClient.create(c);
        RedisConnection connection = client.connect();

        List<ClusterNodeInfo> list = connection.sync(clusterNodes);
        nodes.addAll(list);

        Map<String, String> result = connection.sync(clusterMyId);
        String clusterId = result.get(KeyOperations.decode(""));

        // The first client is shut down once its two replies have been read.
        client.shutdownAsync();

        boolean found = false;
        // Scans the whole view; any entry whose address equals addressToAdd counts as already
        // joined.
        for (Iterator<ClusterNodeInfo> iterator = nodes.iterator(); iterator.hasNext();) {
            ClusterNodeInfo clusterNodeInfo = iterator.next();
            if (clusterNodeInfo.getAddress().equals(addressToAddUri)) {
                found = true;
            }
        }
        
        if (found) {
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("") + addressToAdd + KeyOperations.decode(""));
        }

        c = new RedisClientConfig();
        c.setAddress(addressToAddUri);
        c.setGroup(group);
        c.setExecutor(executor);
        c.setTimer(timer);

        client = RedisClient.create(c);
        connection = client.connect();
        result = connection.sync(clusterMyId);
        String clusterIdToAdd = result.get(KeyOperations.decode(""));
        
        // The two id values are compared as strings; a mismatch stops everything and throws.
        if (!clusterId.equals(clusterIdToAdd)) {
            timer.stop();
            executor.shutdown();
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("") + addressToAdd + KeyOperations.decode("") + clusterIdToAdd + KeyOperations.decode("")
                    + clusterId + KeyOperations.decode(""));
        }
        
        return connection;
    }

    /**
     * Maps each master id to its replica count. For example, master A with replicas B and C, plus
     * master D, gives A=2 and D=0. Masters flagged FAIL or NOADDR are not added from their own
     * entries.
     */
    protected Map<String, MasterSlaveCount> countSlaves(List<ClusterNodeInfo> nodeInfos) {
        Map<String, MasterSlaveCount> replicaCount = new HashMap<>();
        for (Iterator<ClusterNodeInfo> iterator = nodeInfos.iterator(); iterator.hasNext();) {
            ClusterNodeInfo clusterNodeInfo = iterator.next();
            boolean master = clusterNodeInfo.containsFlag(Flag.MASTER);
            if (master && (clusterNodeInfo.containsFlag(Flag.FAIL) || clusterNodeInfo.containsFlag(Flag.NOADDR))) {
                continue;
            }
            // a master without replicas counts too, with none
            String masterId = master ? clusterNodeInfo.getNodeId() : clusterNodeInfo.getSlaveOf();
            // An entry that is not a master and names no master is ignored.
            if (masterId == null) {
                continue;
            }

            MasterSlaveCount count = replicaCount.get(masterId);
            if (count == null) {
                count = new MasterSlaveCount(masterId);
                replicaCount.put(masterId, count);
            }

            // A master's own entry only ensures it is present, so its count stays 0 until replicas
            // are seen.
            if (!master) {
                count.slaveCount++;
            }
        }
        return replicaCount;
    }

    /**
     * Sends a meet from the new node to every entry not flagged FAIL or NOADDR, then waits for the
     * new node's cluster info to settle.
     */
    private void meetAndWait(List<ClusterNodeInfo> list, RedisConnection newNode) {
        for (Iterator<ClusterNodeInfo> iterator = list.iterator(); iterator.hasNext();) {
            ClusterNodeInfo clusterNodeInfo = iterator.next();
            if (clusterNodeInfo.containsFlag(Flag.FAIL)) {
                continue;
            }
            if (clusterNodeInfo.containsFlag(Flag.NOADDR)) {
                continue;
            }
            newNode.sync(clusterMeet, clusterNodeInfo.getAddress().getHost(), clusterNodeInfo.getAddress().getPort());
        }

        // poll the new node's cluster info, at most 25 times
        for (int i = 0; i < 25; i++) {
            // Stops early when the info field has the expected value; reaching 25 polls is not
            // reported.
            Map<String, String> info = newNode.sync(clusterInfo);
            if (KeyOperations.decode("").equals(info.get(KeyOperations.decode("")))) {
                break;
            }
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Runs three checks on the node's settings, info and state replies. Each failure shuts the
     * group down and throws with the node's address.
     */
    private void verifyNode(String addressToAdd, NioEventLoopGroup group, RedisConnection connection) {
        Map<String, String> map = connection.sync(clusterNodeSettings);
        if (!KeyOperations.decode("").equals(map.get(KeyOperations.decode("")))) {
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("") + addressToAdd + KeyOperations.decode(""));
        }
        Map<String, String> map2 = connection.sync(clusterInfo);
        if (!KeyOperations.decode("").equals(map2.get(KeyOperations.decode("")))) {
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("") + addressToAdd + KeyOperations.decode(""));
        }
        Map<String, String> map3 = connection.sync(clusterStateInfo);
        if (map3.containsKey(KeyOperations.decode(""))) {
            group.shutdownGracefully().syncUninterruptibly();
            throw new IllegalStateException(KeyOperations.decode("") + addressToAdd + KeyOperations.decode(""));
        }
    }

    /**
     * Opens one client per node not flagged FAIL or NOADDR and keys its connection by that node's
     * ClusterNodeInfo. Lookups with other ClusterNodeInfo instances therefore depend on that
     * class's equality. The caller closes the connections.
     */
    private Map<ClusterNodeInfo, RedisConnection> connectNodes(ExecutorService executor, HashedWheelTimer timer, NioEventLoopGroup group, List<ClusterNodeInfo> list) {
        Map<ClusterNodeInfo, RedisConnection> connections = new HashMap<>();
        for (Iterator<ClusterNodeInfo> iterator = list.iterator(); iterator.hasNext();) {
            ClusterNodeInfo clusterNodeInfo = iterator.next();
            if (clusterNodeInfo.containsFlag(Flag.FAIL)) {
                continue;
            }
            if (clusterNodeInfo.containsFlag(Flag.NOADDR)) {
                continue;
            }
            RedisClientConfig cfg = new RedisClientConfig();
            cfg.setGroup(group);
            cfg.setExecutor(executor);
            cfg.setTimer(timer);
            cfg.setAddress(clusterNodeInfo.getAddress());
            RedisClient c = RedisClient.create(cfg);
            connections.put(clusterNodeInfo, c.connect());
        }
        return connections;
    }
}
