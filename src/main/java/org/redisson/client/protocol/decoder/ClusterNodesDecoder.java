/*
 * Parses the text of a CLUSTER NODES reply into one ClusterNodeInfo per line, holding the node id,
 * address, flags, master id and owned slot ranges. Lines with fewer than eight space-separated
 * fields are skipped.
 */
package org.redisson.client.protocol.decoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.redisson.client.handler.State;
import org.redisson.cluster.ClusterNodeInfo;
import org.redisson.cluster.ClusterNodeInfo.Flag;
import org.redisson.cluster.ClusterSlotRange;
import org.redisson.misc.RedisURI;

/**
 * Reads a CLUSTER NODES reply: one node per line,
 * <code>id host:port@bus flags master-id ping pong epoch link-state slot...</code>.
 */
public class ClusterNodesDecoder implements MultiDecoder<List<ClusterNodeInfo>> {

    private final boolean ssl;

    public ClusterNodesDecoder(boolean ssl) {
        this.ssl = ssl;
    }

    @Override
    public List<ClusterNodeInfo> decode(List<Object> parts, State state) {
        List<ClusterNodeInfo> nodes = new ArrayList<>();
        for (String line : String.valueOf(parts.get(0)).split("\n")) {
            String[] p = line.trim().split(" ");
            if (p.length < 8) {
                continue;
            }
            ClusterNodeInfo node = new ClusterNodeInfo(p[0]);
            String addr = p[1].split("[@,]")[0];
            node.setAddress(new RedisURI((ssl ? "rediss://" : "redis://") + addr));
            for (String flag : p[2].split(",")) {
                node.addFlag(Flag.of(flag));
            }
            // A "-" here marks a node with no master; otherwise the field is the id of the node it
            // replicates.
            if (!"-".equals(p[3])) {
                node.setSlaveOf(p[3]);
            }
            // Fields from index 8 on are the slots the node owns.
            for (int i = 8; i < p.length; i++) {
                if (p[i].startsWith("[")) {
                    continue; // a slot being imported or migrated
                }
                // A single slot such as 42 splits into one piece, so start and end are both 42;
                // "0-5460" gives the range 0 to 5460.
                String[] r = p[i].split("-");
                int start = Integer.parseInt(r[0]);
                node.addSlotRanges(Collections.singleton(new ClusterSlotRange(start, Integer.parseInt(r[r.length - 1]))));
            }
            nodes.add(node);
        }
        return nodes;
    }

}
