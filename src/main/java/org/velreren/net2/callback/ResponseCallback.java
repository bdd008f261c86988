/*
 * Delivers the outcome of an enqueued request: the parsed result on success, or the NetworkError
 * on failure.
 */
package org.velreren.net2.callback;

import org.velreren.net2.exception.NetworkError;

/**
 * Result of an enqueued request, called on the looper of the thread that built the request.
 */
public interface ResponseCallback<T> {
    void onSuccess(T result);

    void onError(NetworkError error);
}
