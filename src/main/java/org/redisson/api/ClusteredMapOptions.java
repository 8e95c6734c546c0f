/*
 * Adds to the map options the number of slot keys a clustered map spreads its entries over. It
 * starts at 0, which selects the configured number.
 */
package org.redisson.api;

/**
 * Options of a clustered map: also the number of slot keys its entries are spread over (0 = the config's).
 */
public class ClusteredMapOptions<K, V> extends MapOptions<K, V> {

    /**
     * 0 = the number taken from the config.
     */
    private int slots;

    protected ClusteredMapOptions() {
    }

    public static <K, V> ClusteredMapOptions<K, V> defaults() {
        return new ClusteredMapOptions<K, V>();
    }

    public ClusteredMapOptions<K, V> slots(int slots) {
        this.slots = slots;
        return this;
    }

    public int getSlots() {
        return slots;
    }

}
