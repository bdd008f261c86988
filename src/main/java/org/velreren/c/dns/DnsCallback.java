package org.velreren.c.dns;

import java.net.InetAddress;
import java.util.List;

/**
 * Receives the resolved addresses; the host argument says which lookup they answer.
 */
public interface DnsCallback {
    /**
     * Called with the Internet addresses found for a host.
     *
     * @param ips  The Internet addresses assigned to {@code host}.
     * @param host host name
     */
    void onResult(List<InetAddress> ips, String host);
}
