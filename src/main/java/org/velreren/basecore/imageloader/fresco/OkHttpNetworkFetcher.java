/*
 * Extends Fresco's OkHttp fetcher with up to two retries on SSLException. fetchWithRequest wraps
 * each caller's callback once in an SslRetryCallback and tags the request with it; the static
 * RETRY_CALLS factory reads that tag back to pick the client through newCall. The first attempt
 * uses the given client, the second a copy with the configured SSLSocketFactory, and the third the
 * plain client over http with a "fallbackToHttp" header. Any other failure, or an SSL failure on
 * the third attempt, goes to the original callback.
 */
package org.velreren.basecore.imageloader.fresco;

import com.facebook.imagepipeline.producers.NetworkFetcher;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * 为了实现ssl异常时的重试功能
 */
public class OkHttpNetworkFetcher extends com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher {
    private SSLSocketFactory sslSocketFactory;
    private OkHttpClient client;

    private OkHttpClient sslClient;

    /**
     * Fresco 1.13 makes each Call through this factory; the request carries its SslRetryCallback
     * as tag, which picks the client (see newCall).
     */
    private static final Call.Factory RETRY_CALLS = new Call.Factory() {
        @Override
        public Call newCall(Request request) {
            SslRetryCallback callback = (SslRetryCallback) request.tag();
            return callback.fetcher().newCall(callback, request);
        }
    };

    public OkHttpNetworkFetcher(OkHttpClient okHttpClient, SSLSocketFactory sslSocketFactory) {
        super(RETRY_CALLS, okHttpClient.dispatcher().executorService());
        this.sslSocketFactory = sslSocketFactory;
        this.client = okHttpClient;
        this.sslClient = null;
    }

    /**
     * Built on first use; client.newBuilder() shares the base client's connection pool and
     * dispatcher and swaps only the socket factory.
     */
    private OkHttpClient getSslClient() {
        if (this.sslClient != null) {
            return this.sslClient;
        }
        synchronized (this) {
            this.sslClient = client.newBuilder().sslSocketFactory(sslSocketFactory).build();
            return this.sslClient;
        }
    }

    protected Call newCall(NetworkFetcher.Callback callback, Request request) {
        if (callback instanceof SslRetryCallback) {
            SslRetryCallback sslRetryCallback = (SslRetryCallback) callback;
            if (sslRetryCallback.useSslClient) {
                return getSslClient().newCall(request);
            } else if(sslRetryCallback.fallbackToHttp) {
                // 还原为 http
                HttpUrl originUrl = request.url();
                HttpUrl fallbackUrl = originUrl.newBuilder().scheme("http").build();
                return client.newCall(request.newBuilder().url(fallbackUrl).header("fallbackToHttp", "true").build());
            }
        }
        return client.newCall(request);
    }

    @Override
    protected void fetchWithRequest(OkHttpNetworkFetchState fetchState, NetworkFetcher.Callback callback, Request request) {
        // Retries arrive with their SslRetryCallback, which is passed through so its flags carry
        // over.
        if (callback instanceof SslRetryCallback) {
            super.fetchWithRequest(fetchState, callback, request);
        } else {
            SslRetryCallback retryCallback = new SslRetryCallback(fetchState, callback, request);
            // retryCallback.request is the tagged copy; passing the original would lose the tag
            // RETRY_CALLS reads.
            super.fetchWithRequest(fetchState, retryCallback, retryCallback.request);
        }
    }

    private class SslRetryCallback implements NetworkFetcher.Callback {
        OkHttpNetworkFetchState callback;
        NetworkFetcher.Callback delegate;
        Request request;
        /**
         * Volatile because onFailure sets them on an OkHttp thread and newCall reads them when the
         * retry starts.
         */
        volatile boolean useSslClient;
        volatile boolean fallbackToHttp;

        public SslRetryCallback(OkHttpNetworkFetchState callback, NetworkFetcher.Callback delegate, Request request) {
            this.callback = callback;
            this.delegate = delegate;
            this.request = request.newBuilder().tag(this).build();
            this.useSslClient = false;
            this.fallbackToHttp = false;
        }

        OkHttpNetworkFetcher fetcher() {
            return OkHttpNetworkFetcher.this;
        }

        @Override
        public void onCancellation() {
            if (delegate != null) {
                delegate.onCancellation();
            }
        }

        @Override
        public void onResponse(InputStream responseData, int responseContentLength) throws IOException {
            if (delegate != null) {
                delegate.onResponse(responseData, responseContentLength);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            // Trace: flags false/false go to true/false (retry with the SSL client), true/false go
            // to false/true (retry over http), and false/true falls through to the delegate, so
            // there are at most three attempts.
            if (throwable != null && throwable instanceof SSLException) {
                if (!useSslClient && !fallbackToHttp) {
                    // 重发一次
                    useSslClient = true;
                    OkHttpNetworkFetcher.this.fetchWithRequest(callback, this, request);
                    return;
                } else if (useSslClient && !fallbackToHttp) {
                    // 换成http重发
                    useSslClient = false;
                    fallbackToHttp = true;
                    OkHttpNetworkFetcher.this.fetchWithRequest(callback, this, request);
                    return;
                }
            }
            if (delegate != null) {
                delegate.onFailure(throwable);
            }
        }

    }

}
