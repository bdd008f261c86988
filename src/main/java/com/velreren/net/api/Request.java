/*
 * Describes one HTTP call as a fixed set of settings plus a response type, built by the nested
 * Builder. The two run methods only hand the request to HttpManager, and the getters expose every
 * setting, including the listener stored by sendRequest, to whatever performs it. Only the
 * listener and netRequest change after construction.
 */
package com.velreren.net.api;

import com.velreren.net.core.HttpManager;

/**
 * An HTTP request of the api: built with Builder, run with execute (synchronous) or sendRequest
 * (asynchronous, the listener is called on the looper of the building thread) through
 * HttpManager's engine. Timeouts of 0 keep the stack's defaults.
 */
public class Request<T> {
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD
    }

    private final String url;
    private final Method method;
    private final RequestBody body;
    private final int connectTimeout;
    private final int readTimeout;
    private final int writeTimeout;
    private final int maxRetries;
    private final boolean retryEnabled;
    private final boolean retriable;
    private final boolean skipCacheRead;
    private final ResponseParser<T> parser;
    private final Class<T> responseClass;
    private ResponseListener<T> listener;
    private org.velreren.net2.Request<T> netRequest;

    /**
     * Copies the builder's fields, so changing the builder afterwards does not alter this request.
     */
    private Request(Builder<T> builder, Class<T> responseClass) {
        url = builder.url;
        method = builder.method;
        body = builder.body;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
        maxRetries = builder.maxRetries;
        retryEnabled = builder.retryEnabled;
        retriable = builder.retriable;
        skipCacheRead = builder.skipCacheRead;
        parser = builder.parser;
        this.responseClass = responseClass;
    }

    /**
     * Returns whatever HttpManager's perform produces; no listener is involved.
     */
    public Response<T> execute() {
        return HttpManager.getInstance().perform(this);
    }

    public void sendRequest(ResponseListener<T> listener) {
        // Stored before handing over, so it is already readable through getListener; a second call
        // replaces it on this same object.
        this.listener = listener;
        HttpManager.getInstance().performAsync(this);
    }

    public String getUrl() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    public RequestBody getBody() {
        return body;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public boolean isRetriable() {
        return retriable;
    }

    public boolean isSkipCacheRead() {
        return skipCacheRead;
    }

    public ResponseParser<T> getParser() {
        return parser;
    }

    public Class<T> getResponseClass() {
        return responseClass;
    }

    public ResponseListener<T> getListener() {
        return listener;
    }

    /**
     * Stores a request object of the underlying network layer; this class only keeps it.
     */
    public void setNetRequest(org.velreren.net2.Request<T> netRequest) {
        this.netRequest = netRequest;
    }

    public static class Builder<T> {
        private String url;
        /**
         * Defaults are GET, timeouts of 0, one retry with retrying enabled, retriable, cache read
         * allowed, no body and no parser.
         */
        private Method method = Method.GET;
        private RequestBody body;
        private int connectTimeout;
        private int readTimeout;
        private int writeTimeout;
        private int maxRetries = 1;
        private boolean retryEnabled = true;
        private boolean retriable = true;
        private boolean skipCacheRead;
        private ResponseParser<T> parser;

        public Builder<T> url(String url) {
            this.url = url;
            return this;
        }

        public Builder<T> method(Method method) {
            this.method = method;
            return this;
        }

        public Builder<T> body(RequestBody body) {
            this.body = body;
            return this;
        }

        /**
         * All three timeouts are set together; pass 0 for any that should keep the stack's
         * default.
         */
        public Builder<T> timeouts(int connectTimeout, int readTimeout, int writeTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
            return this;
        }

        /**
         * How many times a failed attempt is repeated; retryEnabled false turns the repeats off.
         */
        public Builder<T> retries(int maxRetries, boolean retryEnabled) {
            // The flag is kept apart from the count, so retries(3, false) keeps 3 but turns
            // repeats off.
            this.maxRetries = maxRetries;
            this.retryEnabled = retryEnabled;
            return this;
        }

        public Builder<T> disableRetry() {
            // A separate flag from retryEnabled; both are passed to the request unchanged.
            retriable = false;
            return this;
        }

        public Builder<T> skipCacheRead() {
            skipCacheRead = true;
            return this;
        }

        public Builder<T> parser(ResponseParser<T> parser) {
            this.parser = parser;
            return this;
        }

        /**
         * Nothing is validated, so a missing url stays null. The builder can be reused, since each
         * build copies its current state.
         */
        public Request<T> build(Class<T> responseClass) {
            return new Request<>(this, responseClass);
        }
    }
}
