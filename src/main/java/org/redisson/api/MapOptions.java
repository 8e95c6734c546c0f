/*
 * Holds a map's optional loader and writer, and how the writer is driven. By default changes go to
 * the writer before each operation's future completes. In write-behind mode, changes go in batches
 * of 50 after a 1000 ms delay unless set otherwise. Subclasses override the setters to return
 * their own type.
 */
package org.redisson.api;

import org.redisson.api.map.MapLoader;
import org.redisson.api.map.MapWriter;

/**
 * Options of a map: its loader, and its writer with the write mode.
 */
public class MapOptions<K, V> {

    public enum WriteMode {

        /** the writer runs before the operation's future completes */
        WRITE_THROUGH,

        /** changes are queued and handed to the writer in batches after a delay */
        WRITE_BEHIND

    }

    /**
     * Null unless set.
     */
    private MapLoader<K, V> loader;
    /**
     * Null unless set; the write settings below apply to it.
     */
    private MapWriter<K, V> writer;
    private WriteMode writeMode = WriteMode.WRITE_THROUGH;
    private int writeBehindBatchSize = 50;
    /**
     * In ms, for WRITE_BEHIND.
     */
    private int writeBehindDelay = 1000;

    protected MapOptions() {
    }

    public static <K, V> MapOptions<K, V> defaults() {
        return new MapOptions<K, V>();
    }

    public MapOptions<K, V> loader(MapLoader<K, V> loader) {
        this.loader = loader;
        return this;
    }

    public MapLoader<K, V> getLoader() {
        return loader;
    }

    public MapOptions<K, V> writer(MapWriter<K, V> writer) {
        this.writer = writer;
        return this;
    }

    public MapWriter<K, V> getWriter() {
        return writer;
    }

    public MapOptions<K, V> writeMode(WriteMode writeMode) {
        this.writeMode = writeMode;
        return this;
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }

    /**
     * Used only in WRITE_BEHIND mode.
     */
    public MapOptions<K, V> writeBehindBatchSize(int writeBehindBatchSize) {
        this.writeBehindBatchSize = writeBehindBatchSize;
        return this;
    }

    public int getWriteBehindBatchSize() {
        return writeBehindBatchSize;
    }

    /** in ms */
    public MapOptions<K, V> writeBehindDelay(int writeBehindDelay) {
        this.writeBehindDelay = writeBehindDelay;
        return this;
    }

    public int getWriteBehindDelay() {
        return writeBehindDelay;
    }

}
