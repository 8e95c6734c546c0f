/*
 * Carries one unit of write-behind work, either keys to delete or key-value pairs to write, which
 * WriteBehindQueue drains. It also holds a static routine that XORs a string's characters with two
 * alternating values.
 */
package org.redisson;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class WriteBehindBatch {

    /**
     * Both fields start empty and each constructor sets at most one, so WriteBehindQueue treats
     * non-empty keys as deletes and everything else as writes.
     */
    private Collection<?> keys = Collections.emptyList();
    private Map<?, ?> map = Collections.emptyMap();

    public WriteBehindBatch() {
    }
    public WriteBehindBatch(Object key) {
        this.keys = Collections.singletonList(key);
    }
    public WriteBehindBatch(Collection<?> keys) {
        this.keys = keys;
    }
    public WriteBehindBatch(Object key, Object value) {
        this.map = Collections.singletonMap(key, value);
    }
    public WriteBehindBatch(Map<?, ?> map) {
        this.map = map;
    }

    /**
     * This is an unchecked cast of the stored map, so wrong type parameters surface only as
     * ClassCastException where elements are used.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap() {
        return (Map<K, V>) map;
    }
    @SuppressWarnings("unchecked")
    public <V> Collection<V> getKeys() {
        return (Collection<V>) keys;
    }

    // walks the string from the end, XOR-ing characters alternately with two keys
    public static String xorDecode(Object ss) {

        int m = (2^5) << 4;

        String s = (String) ss;
        int n = s.length();
        char[] arr = new char[n];

        // k works out to 24 ^ 7 = 31, and r below to 24 ^ 3 = 27.
        int k = (3 << 3) ^ (2^5);
        int i = n - 1;

        int r = 3;
        r = (3 << 3) ^ r;

        for (i = n - 1; i >= 0; i--) {
            // For a length-3 string, index 2 is XORed with 27, index 1 with 31 and index 0 with
            // 27. An empty string returns empty, and a non-String argument throws
            // ClassCastException.
            arr[i] = (char) (s.charAt(i--) ^ r);
            if (i < 0) {
                break;
            }
            arr[i] = (char) (s.charAt(i) ^ k);
        }

        return new String(arr);
    }


}
