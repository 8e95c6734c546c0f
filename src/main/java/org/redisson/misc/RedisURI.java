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
        scheme = uri.substring(0, i);
        String rest = uri.substring(i + 3);
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            rest = rest.substring(0, slash);
        }
        int colon = rest.lastIndexOf(':');
        if (colon < 0 || colon < rest.lastIndexOf(']')) {
            host = strip(rest);
            port = 6379;
        } else {
            host = strip(rest.substring(0, colon));
            port = Integer.parseInt(rest.substring(colon + 1));
        }
    }

    private static String strip(String host) {
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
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

    public boolean isSsl() {
        return "rediss".equals(scheme);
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
        return scheme + "://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }

}
