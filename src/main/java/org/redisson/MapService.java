package org.redisson;

/**
 * Services a map is created with; the maps only pass it on.
 */
public interface MapService {

}
