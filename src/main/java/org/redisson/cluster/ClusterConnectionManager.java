/*
 * Builds the client's view of a cluster from CLUSTER NODES replies. The constructor tries the
 * configured addresses in order until one topology is read and applied, then schedules
 * ClusterChangeCheck. Each check picks the nodes to ask: the resolved addresses of a single
 * hostname seed, or else the last known healthy masters and then slaves. checkClusterState asks
 * those nodes one at a time until a read succeeds, applies the result and reschedules itself.
 * readPartitions queries a node through a short-lived client, toPartitions groups nodes by master,
 * and applyPartitions connects new masters, remaps slots and shuts down the entries of masters
 * that are gone.
 */
package org.redisson.cluster;

import io.netty.resolver.AddressResolver;
import io.netty.resolver.AddressResolverGroup;
import io.netty.resolver.DefaultAddressResolverGroup;
import io.netty.util.NetUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.redisson.api.RFuture;
import org.redisson.client.RedisClient;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.RedisConnectionException;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.cluster.ClusterNodeInfo.Flag;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.connection.MasterSlaveConnectionManager;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.misc.RPromise;
import org.redisson.misc.RedisURI;
import org.redisson.misc.RedissonPromise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Redis Cluster: one MasterSlaveEntry per master that owns slots, read from CLUSTER NODES of the first node
 * that answers, at start and then every scan interval (ClusterChangeCheck), applying what changed.
 */
public class ClusterConnectionManager extends MasterSlaveConnectionManager {

    public enum NodeState {
        DEFAULT
    }

    private static final Logger log = LoggerFactory.getLogger(ClusterConnectionManager.class);

    /**
     * Set only when the configuration has exactly one seed and that seed is a hostname rather than
     * an IP literal; scans then re-resolve that name instead of asking the known nodes.
     */
    private String configEndpointHostName;
    /**
     * Netty's default resolver, used to expand the seed hostname to all of its addresses.
     */
    private final AddressResolverGroup<InetSocketAddress> resolverGroup = DefaultAddressResolverGroup.INSTANCE;
    /**
     * The partitions applied last, which the next scan reads to choose the nodes to ask. It is
     * volatile because it is written in completion callbacks and read by the scheduled check.
     */
    private volatile Collection<ClusterNodeInfo> lastPartitions = Collections.emptyList();

    public ClusterConnectionManager(Config config) {
        super(config, config.getClusterServersConfig());
        ClusterServersConfig cfg = config.getClusterServersConfig();
        Throwable lastException = null;
        try {
            // Blocks on each seed in turn. The first seed whose topology is read and applied ends
            // the loop; a failing seed only records its exception.
            for (String address : cfg.getNodeAddresses()) {
                try {
                    applyPartitions(readPartitions(new RedisURI(address)).join()).join();
                    break;
                } catch (RuntimeException e) {
                    lastException = e;
                }
            }
            // Start-up fails with the last recorded cause when no entry exists, either because
            // every seed failed, because every master failed to connect, or because no master owns
            // slots.
            if (entries.isEmpty()) {
                throw new RedisConnectionException("Unable to read the cluster's topology from " + cfg.getNodeAddresses(), lastException);
            }
        } catch (RuntimeException e) {
            // Shuts the manager down before the failure leaves the constructor.
            shutdown();
            throw e;
        }
        // A single seed given by name, not by an IPv4 or IPv6 literal, switches later scans to DNS
        // resolution of that name.
        if (cfg.getNodeAddresses().size() == 1) {
            String host = new RedisURI(cfg.getNodeAddresses().get(0)).getHost();
            if (!NetUtil.isValidIpV4Address(host) && !NetUtil.isValidIpV6Address(host)) {
                configEndpointHostName = host;
            }
        }
        // Scheduled only after the first topology is applied, so the first scan has lastPartitions
        // to choose nodes from.
        scheduleClusterChangeCheck(cfg);
    }

    public Collection<ClusterNodeInfo> getLastPartitions() {
        return lastPartitions;
    }

    RedisURI applyNatMap(RedisURI address) {
        return address;
    }

    private void scheduleClusterChangeCheck(ClusterServersConfig cfg) {
        // No scan is queued once shutdown has begun, which ends the repeating scan loop.
        if (!isShuttingDown()) {
            // The check is created without an iterator, so it builds its node list from
            // lastPartitions when it runs.
            group.schedule(new ClusterChangeCheck(this, cfg, null), cfg.getScanInterval(), TimeUnit.MILLISECONDS);
        }
    }

    // the scan step: reads the topology from the first node that answers, applies it, schedules the next scan
    private void checkClusterState(ClusterServersConfig cfg, Iterator<RedisURI> iterator, AtomicReference<Throwable> lastException) {
        // A scan already in progress stops here if shutdown began while it was reading.
        if (isShuttingDown()) {
            return;
        }
        // Every candidate has been tried. The last failure, if any, is logged, and the next scan
        // is still scheduled, so refresh keeps retrying.
        if (!iterator.hasNext()) {
            if (lastException.get() != null) {
                log.error("Unable to read the cluster's topology", lastException.get());
            }
            scheduleClusterChangeCheck(cfg);
            return;
        }
        // Nodes are asked strictly one after another; the next node is asked only after the
        // previous read fails.
        readPartitions(iterator.next()).onComplete((partitions, e) -> {
            if (e != null) {
                lastException.set(e);
                checkClusterState(cfg, iterator, lastException);
                return;
            }
            // A failed apply is only logged; no other node is asked, and the next scan still runs.
            applyPartitions(partitions).onComplete((r, ex) -> {
                if (ex != null) {
                    log.error("Unable to apply the cluster's topology", ex);
                }
                scheduleClusterChangeCheck(cfg);
            });
        });
    }

    private RFuture<Collection<ClusterNodeInfo>> readPartitions(RedisURI address) {
        RPromise<Collection<ClusterNodeInfo>> promise = new RedissonPromise<>();
        // Uses a throwaway client on the manager's event loop group with the configured password.
        // It is shut down on every path, apart from the entries' pools.
        RedisClient client = RedisClient.create(new RedisClientConfig().setAddress(address).setGroup(group)
                .setPassword(cfg.getPassword()));
        client.connectAsync().onComplete((connection, e) -> {
            if (e != null) {
                client.shutdownAsync();
                promise.tryFailure(e);
                return;
            }
            connection.async(RedisCommands.CLUSTER_NODES).onComplete((nodes, ex) -> {
                client.shutdownAsync();
                if (ex != null) {
                    promise.tryFailure(ex);
                } else {
                    // The reply arrives as a list of ClusterNodeInfo, which toPartitions then
                    // groups by master.
                    promise.trySuccess(toPartitions(nodes));
                }
            });
        });
        return promise;
    }

    // one record per master that owns slots: its address, slots, failed flag, slaves and failed slaves
    private Collection<ClusterNodeInfo> toPartitions(List<ClusterNodeInfo> nodes) {
        Map<String, ClusterNodeInfo> partitions = new LinkedHashMap<>();
        for (ClusterNodeInfo node : nodes) {
            // Nodes without an address, or still in handshake, cannot be reached, so they are left
            // out.
            if (node.containsFlag(Flag.NOADDR) || node.containsFlag(Flag.HANDSHAKE)) {
                continue;
            }
            boolean slave = node.containsFlag(Flag.SLAVE);
            // Slaves are filed under their master's id and masters under their own, so a master
            // and its slaves meet in one record.
            String masterId = slave ? node.getSlaveOf() : node.getNodeId();
            if (masterId == null) {
                continue;
            }
            // The record is created the first time either the master or one of its slaves is seen,
            // and its node id is the master's id.
            ClusterNodeInfo partition = partitions.computeIfAbsent(masterId, ClusterNodeInfo::new);
            RedisURI address = applyNatMap(node.getAddress());
            if (slave) {
                partition.addSlave(address);
                if (node.containsFlag(Flag.FAIL)) {
                    partition.getFailedSlaveAddresses().add(address);
                }
            } else {
                partition.setMaster(address);
                partition.setFailed(node.containsFlag(Flag.FAIL));
                partition.addSlotRanges(node.getSlotRanges());
            }
        }
        // Drops records whose master line never appeared, such as slaves of an unlisted master,
        // and masters with no slots, such as an empty new master.
        partitions.values().removeIf(p -> p.getMaster() == null || p.getSlotRanges().isEmpty());
        return new ArrayList<>(partitions.values());
    }

    // opens entries for new masters, then maps every slot to its master's entry and drops masters without slots
    private RFuture<Void> applyPartitions(Collection<ClusterNodeInfo> partitions) {
        RPromise<Void> promise = new RedissonPromise<>();
        List<ClusterNodeInfo> added = new ArrayList<>();
        for (ClusterNodeInfo partition : partitions) {
            // Masters that already have an entry keep it; only new addresses need a connection.
            if (!entries.containsKey(partition.getMaster())) {
                added.add(partition);
            }
        }
        // Counts one per new master plus one for the call after the loop, so done's body runs
        // once, after every setup has finished. With two new masters, left starts at 3; with none,
        // the final call runs the body at once.
        AtomicInteger left = new AtomicInteger(added.size() + 1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Runnable done = () -> {
            if (left.decrementAndGet() > 0) {
                return;
            }
            Set<RedisURI> masters = new HashSet<>();
            for (ClusterNodeInfo partition : partitions) {
                MasterSlaveEntry entry = entries.get(partition.getMaster());
                // Masters whose setup failed have no entry, so their slots are not assigned here.
                if (entry == null) {
                    continue;
                }
                masters.add(partition.getMaster());
                for (ClusterSlotRange range : partition.getSlotRanges()) {
                    assignSlots(range.getStartSlot(), range.getEndSlot(), entry);
                }
            }
            // Iterates over a copy because entries are removed in the loop. An entry whose master
            // is missing from this topology, or whose setup failed, is removed and shut down.
            for (RedisURI address : new ArrayList<>(entries.keySet())) {
                if (!masters.contains(address)) {
                    entries.remove(address).shutdown();
                }
            }
            // Stored even after a partial failure, so the next scan asks the masters and slaves of
            // this topology.
            lastPartitions = partitions;
            // Fails only when no master got an entry; a partial outage still succeeds, with each
            // failure logged.
            if (failure.get() != null && masters.isEmpty()) {
                promise.tryFailure(failure.get());
            } else {
                promise.trySuccess(null);
            }
        };
        for (ClusterNodeInfo partition : added) {
            // Either the entry is registered or it is shut down, and then the count goes down by
            // one.
            MasterSlaveEntry entry = new MasterSlaveEntry(this, cfg);
            entry.setupMaster(partition.getMaster()).onComplete((r, e) -> {
                if (e != null) {
                    log.error("Unable to connect to master " + partition.getMaster(), e);
                    failure.set(e);
                    entry.shutdown();
                } else {
                    addEntry(partition.getMaster(), entry);
                }
                done.run();
            });
        }
        // Releases the extra count taken at the start; without this call, done's body would never
        // run when no master was added.
        done.run();
        return promise;
    }

    /**
     * One scheduled scan. A null iterator means the nodes to ask are chosen when the scan runs,
     * from lastPartitions or from seed resolution.
     */
    static class ClusterChangeCheck implements Runnable {
        final Iterator<RedisURI> iterator;
        final ClusterServersConfig cfg;
        final ClusterConnectionManager manager;

        ClusterChangeCheck(ClusterConnectionManager manager, ClusterServersConfig cfg, Iterator<RedisURI> iterator) {
            this.manager = manager;
            this.cfg = cfg;
            this.iterator = iterator;
        }

        @Override
        public void run() {
            // Resolution is asynchronous, so this run returns, and the listener continues the scan
            // with the resolved addresses.
            if (manager.configEndpointHostName != null) {
                RedisURI uri = new RedisURI(cfg.getNodeAddresses().iterator().next());
                // The resolver is bound to one event loop of the manager's group.
                AddressResolver<InetSocketAddress> resolver = manager.resolverGroup.getResolver(manager.getGroup().next());
                // The address is left unresolved so that resolveAll performs the lookup and
                // returns every address of the name.
                resolver.resolveAll(InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort())).addListener(new ResolvedSeedsListener(this, uri));
                return;
            }
            AtomicReference<Throwable> cause = new AtomicReference<>();
            Iterator<RedisURI> iterator = this.iterator;
            if (iterator == null) {
                List<RedisURI> masterAddresses = new ArrayList<>();
                List<RedisURI> slaveAddresses = new ArrayList<>();
                for (ClusterNodeInfo clusterNode : manager.getLastPartitions()) {
                    // Masters flagged as failed are skipped, and slaves flagged as failed are
                    // removed. Healthy masters come first in the list, then slaves in no fixed
                    // order.
                    if (!clusterNode.isFailed()) {
                        masterAddresses.add(clusterNode.getMaster());
                    }
                    Set<RedisURI> slaves = new HashSet<>(clusterNode.getSlaves());
                    slaves.removeAll(clusterNode.getFailedSlaveAddresses());
                    slaveAddresses.addAll(slaves);
                }
                masterAddresses.addAll(slaveAddresses);
                iterator = masterAddresses.iterator();
            }
            manager.checkClusterState(cfg, iterator, cause);
        }
    }

    /**
     * Turns each resolved address of the seed hostname into a node URI with the seed's scheme and
     * the resolved port, then scans those nodes.
     */
    static class ResolvedSeedsListener implements FutureListener<List<InetSocketAddress>> {
        final RedisURI seedUri;
        final ClusterChangeCheck check;

        ResolvedSeedsListener(ClusterChangeCheck check, RedisURI seedUri) {
            this.check = check;
            this.seedUri = seedUri;
        }

        @Override
        public void operationComplete(Future<List<InetSocketAddress>> future) throws Exception {
            // Holds the resolution failure, or null on success, so a walk over an empty list logs
            // the right cause.
            AtomicReference<Throwable> cause = new AtomicReference<>(future.cause());
            if (future.isSuccess()) {
                List<RedisURI> seedNodes = new ArrayList<>();
                for (InetSocketAddress server : future.getNow()) {
                    RedisURI node = new RedisURI(seedUri.getScheme() + KeyOperations.decode("") + server.getAddress().getHostAddress() + KeyOperations.decode("") + server.getPort());
                    // Resolved addresses go through applyNatMap, like the addresses in the
                    // topology.
                    seedNodes.add(check.manager.applyNatMap(node));
                }
                check.manager.checkClusterState(check.cfg, seedNodes.iterator(), cause);
                return;
            }
            // Resolution failed: an empty iterator makes checkClusterState log the cause and
            // schedule the next scan at once.
            check.manager.checkClusterState(check.cfg, Collections.<RedisURI>emptyList().iterator(), cause);
        }
    }

}
