/*
 * Extends ResponseCallback with a hook that receives the complete Response.
 */
package org.velreren.net2.callback;

import org.velreren.net2.Response;

/**
 * A callback that receives the whole Response instead of onSuccess.
 */
public interface ResponseCallbackWithResponse<T> extends ResponseCallback<T> {
    void onResponse(Response<T> response);
}
