/*
 * Receives the outcome of a request: either the parsed result or a network error.
 */
package com.velreren.net.api;

import org.velreren.net2.exception.NetworkError;

public interface ResponseListener<T> {
    void onResponse(T result);

    void onErrorResponse(NetworkError error);
}
