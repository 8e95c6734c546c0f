/*
 * Merges the key:value lines of every part into one insertion-ordered map, so a later duplicate
 * key overwrites the earlier value.
 */
package org.redisson.client.protocol.decoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.redisson.client.handler.State;

/**
 * Reads the <code>key:value</code> lines of a text reply (CLUSTER INFO, INFO); other lines are skipped.
 */
public class StringMapDataDecoder implements MultiDecoder<Map<String, String>> {

    @Override
    public Map<String, String> decode(List<Object> parts, State state) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Object part : parts) {
            for (String line : String.valueOf(part).split("\r?\n")) {
                int i = line.indexOf(':');
                // The check i > 0 drops lines with no colon or a leading colon, and '#' lines are
                // section headers. "role:master" gives the key role with the value master.
                if (i > 0 && !line.startsWith("#")) {
                    result.put(line.substring(0, i), line.substring(i + 1).trim());
                }
            }
        }
        return result;
    }

}
