/*
 * Parses a Redis node address into scheme, host and port, and compares, hashes and prints
 * addresses by those three parts only. Two strings that parse to the same parts are therefore
 * equal and hash alike. Any text before "://" becomes the scheme.
 */
package org.redisson.misc;

import java.util.Objects;

/**
 * Address of a Redis node: <code>redis://host:port</code> (or <code>rediss://</code>).
 */
public class RedisURI {

    private final String scheme;
    private final String host;
    private final int port;

    public RedisURI(String uri) {
        int i = uri.indexOf("://");
        if (i < 0) {
            throw new IllegalArgumentException("Redis url should start with redis:// or rediss:// but was " + uri);
        }
        int colon = uri.lastIndexOf(':');
        scheme = uri.substring(0, i);
        host = uri.substring(i + 3, colon);
        port = Integer.parseInt(uri.substring(colon + 1));
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RedisURI)) {
            return false;
        }
        RedisURI other = (RedisURI) o;
        return port == other.port && scheme.equals(other.scheme) && host.equals(other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, host, port);
    }

    @Override
    public String toString() {
        return scheme + "://" + host + ":" + port;
    }

}
