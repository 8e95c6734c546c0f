package org.redisson.cluster;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.redisson.misc.RedisURI;

class ClusterConnectionManager$1$1 implements FutureListener<List<InetSocketAddress>> {
    final /* synthetic */ RedisURI val$seedUri;
    final /* synthetic */ ClusterConnectionManager$1 this$1;

    ClusterConnectionManager$1$1(ClusterConnectionManager$1 clusterConnectionManager$1, RedisURI redisURI) {
        this.this$1 = clusterConnectionManager$1;
        this.val$seedUri = redisURI;
    }

    @Override
    public void operationComplete(Future<List<InetSocketAddress>> future) throws Exception {
        AtomicReference<Throwable> cause = new AtomicReference<>(future.cause());
        if (future.isSuccess()) {
            List<RedisURI> seedNodes = new ArrayList();
            for (InetSocketAddress server : future.getNow()) {
                RedisURI node = new RedisURI(this.val$seedUri.getScheme() + KeyOperations.decode("") + server.getAddress().getHostAddress() + KeyOperations.decode("") + server.getPort());
                seedNodes.add(this.this$1.this$0.applyNatMap(node));
            }
            ClusterConnectionManager.access$1300(this.this$1.this$0, this.this$1.val$cfg, seedNodes.iterator(), cause);
            return;
        }
        ClusterConnectionManager.access$1300(this.this$1.this$0, this.this$1.val$cfg, Collections.emptyList().iterator(), cause);
    }
}
