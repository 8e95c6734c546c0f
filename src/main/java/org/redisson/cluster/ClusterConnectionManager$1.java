package org.redisson.cluster;

import io.netty.resolver.AddressResolver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.redisson.config.ClusterServersConfig;
import org.redisson.misc.RedisURI;

class ClusterConnectionManager$1 implements Runnable {
    final /* synthetic */ Iterator val$iter;
    final /* synthetic */ ClusterServersConfig val$cfg;
    final /* synthetic */ ClusterConnectionManager this$0;

    ClusterConnectionManager$1(ClusterConnectionManager clusterConnectionManager, ClusterServersConfig clusterServersConfig, Iterator it) {
        this.this$0 = clusterConnectionManager;
        this.val$cfg = clusterServersConfig;
        this.val$iter = it;
    }

    @Override
    public void run() {
        if (this.this$0.configEndpointHostName != null) {
            RedisURI uri = new RedisURI((String) this.val$cfg.getNodeAddresses().iterator().next());
            AddressResolver<InetSocketAddress> resolver = this.this$0.resolverGroup.getResolver(this.this$0.getGroup().next());
            resolver.resolveAll(InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort())).addListener(new ClusterConnectionManager$1$1(this, uri));
            return;
        }
        AtomicReference<Throwable> cause = new AtomicReference<>();
        Iterator iterator = this.val$iter;
        if (iterator == null) {
            List<RedisURI> ipConnections = new ArrayList();
            List<RedisURI> hostnameConnections = new ArrayList();
            for (ClusterNodeInfo clusterNode : this.this$0.getLastPartitions()) {
                if (!clusterNode.isFailed()) {
                    ipConnections.add(clusterNode.getMaster());
                }
                Set<RedisURI> slaves = new HashSet(clusterNode.getSlaves());
                slaves.removeAll(clusterNode.getFailedSlaveAddresses());
                hostnameConnections.addAll(slaves);
            }
            ipConnections.addAll(hostnameConnections);
            iterator = ipConnections.iterator();
        }
        ClusterConnectionManager.access$1300(this.this$0, this.val$cfg, iterator, cause);
    }
}
