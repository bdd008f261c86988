/*
 * An immutable result record built by its nested Builder; the four fields are public and final.
 */
package com.velreren.net.api;

import org.velreren.net2.exception.NetworkError;

/**
 * The outcome of a synchronous api request: the parsed result, or the error.
 */
public class Response<T> {
    public final T result;
    public final int statusCode;
    public final long timestamp;
    /**
     * Null means the request counts as successful; result may still be null then.
     */
    public final NetworkError error;

    private Response(Builder<T> builder) {
        result = builder.result;
        statusCode = builder.statusCode;
        timestamp = builder.timestamp;
        error = builder.error;
    }

    /**
     * Only the error decides, so a 404 status with no error set still counts as success.
     */
    public boolean isSuccess() {
        return error == null;
    }

    /**
     * Unset values stay null, 0 and 0; build copies them, so one builder can make several
     * responses.
     */
    public static class Builder<T> {
        private T result;
        private int statusCode;
        private long timestamp;
        private NetworkError error;

        public Builder<T> setResult(T result) {
            this.result = result;
            return this;
        }

        public Builder<T> setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder<T> setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder<T> setError(NetworkError error) {
            this.error = error;
            return this;
        }

        public Response<T> build() {
            return new Response<>(this);
        }
    }
}
