/*
 * Maps a host name to an ip string for one request.
 */
package org.velreren.net2.stack;

/**
 * Per-request DNS: the ip to use for a host, or null/empty for the system lookup.
 */
public interface Interceptor {
    String lookup(String hostname);
}
