/*
 * Listener that takes a request together with its Response and its NetworkError, so a single
 * observer sees both outcomes.
 */
package org.velreren.net2.core;

import org.velreren.net2.Request;
import org.velreren.net2.Response;
import org.velreren.net2.exception.NetworkError;

/**
 * Sees every finished request: the response on success, the error otherwise.
 */
public interface RequestInterceptorListener {
    void intercept(Request<?> request, Response<?> response, NetworkError error);
}
