/*
 * Adds a lookup that returns every address of a host, alongside Interceptor's single-ip lookup.
 */
package org.velreren.net2.stack;

import java.net.InetAddress;
import java.util.List;

/**
 * Per-request DNS that answers with several addresses; null or empty means the system lookup.
 */
public interface MultiAddressInterceptor extends Interceptor {
    List<InetAddress> lookupAll(String hostname);
}
