/*
 * Represents a failed request either as the network result of an HTTP error or as a thrown cause.
 * networkResponse is null exactly in the cause case, which lets callers tell the two kinds apart.
 */
package org.velreren.net2.exception;

import org.velreren.net2.network.NetworkRequestInfo;

/**
 * A failed request: an HTTP error status (networkResponse set) or a thrown cause.
 */
public class NetworkError extends Exception {
    public final NetworkRequestInfo networkResponse;

    public NetworkError(NetworkRequestInfo response) {
        // For status 404 the message is "http status 404".
        super("http status " + response.statusCode);
        networkResponse = response;
    }

    public NetworkError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
