package org.velreren.basecore.imageloader.fresco;

import com.facebook.imagepipeline.m.ah;

import d.e_2;
import d.s;
import d.w;
import d.z;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * 为了实现ssl异常时的重试功能
 */
public class OkHttpNetworkFetcher extends com.facebook.imagepipeline.b.a.a_2 {
    private SSLSocketFactory sslSocketFactory;
    private w client;

    private w sslClient;

    public OkHttpNetworkFetcher(w okHttpClient, SSLSocketFactory sslSocketFactory) {
        super(okHttpClient, okHttpClient.u().a());
        this.sslSocketFactory = sslSocketFactory;
        this.client = okHttpClient;
        this.sslClient = null;
    }

    private w getSslClient() {
        if (this.sslClient != null) {
            return this.sslClient;
        }
        synchronized (this) {
            this.sslClient = client.A().a(sslSocketFactory).a();
            return this.sslClient;
        }
    }

    @Override
    protected e_2 a(ah.a_2 callback, z request) {
        if (callback instanceof SslRetryCallback) {
            SslRetryCallback sslRetryCallback = (SslRetryCallback) callback;
            if (sslRetryCallback.useSslClient) {
                return getSslClient().a(request);
            } else if(sslRetryCallback.fallbackToHttp) {
                // 还原为 http
                s originUrl = request.a();
                s fallbackUrl = originUrl.n().a("http").c();
                return super.a(callback, request.e().a(fallbackUrl).b("fallbackToHttp", "true").d());
            }
        }
        return super.a(callback, request);
    }

    @Override
    protected void a(a_3 fetchState, ah.a_2 callback, z request) {
        if (callback instanceof SslRetryCallback) {
            super.a(fetchState, callback, request);
        } else {
            super.a(fetchState, new SslRetryCallback(fetchState, callback, request), request);
        }
    }

    private class SslRetryCallback implements ah.a_2 {
        a_3 callback;
        ah.a_2 delegate;
        z request;
        volatile boolean useSslClient;
        volatile boolean fallbackToHttp;

        public SslRetryCallback(a_3 callback, ah.a_2 delegate, z request) {
            this.callback = callback;
            this.delegate = delegate;
            this.request = request;
            this.useSslClient = false;
            this.fallbackToHttp = false;
        }

        @Override
        public void a() {
            if (delegate != null) {
                delegate.a();
            }
        }

        @Override
        public void a(InputStream responseData, int responseContentLength) throws IOException {
            if (delegate != null) {
                delegate.a(responseData, responseContentLength);
            }
        }

        @Override
        public void a(Throwable throwable) {
            if (throwable != null && throwable instanceof SSLException) {
                if (!useSslClient && !fallbackToHttp) {
                    // 重发一次
                    useSslClient = true;
                    OkHttpNetworkFetcher.this.a(callback, this, request);
                    return;
                } else if (useSslClient && !fallbackToHttp) {
                    // 换成http重发
                    useSslClient = false;
                    fallbackToHttp = true;
                    OkHttpNetworkFetcher.this.a(callback, this, request);
                    return;
                }
            }
            if (delegate != null) {
                delegate.a(throwable);
            }
        }

    }

}
