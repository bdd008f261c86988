/*
 * Holds image-loading settings made through its Builder: a cache switch, debug and tracking flags,
 * SSL socket factories, an extra-parameter provider, OkHttp Dns and EventListener values, a
 * timeout and a connection pool. The Builder only lets callers change the cache switch, which
 * starts on. Every other value keeps the Builder's default, so its getter returns null, false or
 * 0.
 */
package org.velreren.basecore.imageloader;

import android.content.Context;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.EventListener;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class ImageLoaderConfig {

    private Context context;

    private boolean cacheEnabled;
    private boolean debug;
    private boolean tracking;
    private SSLSocketFactory sslSocketFactory;
    private SSLSocketFactory sslSocketFactoryFallback;
    private ExtraInfoProvider extraInfoProvider;

    private Dns cookieHandler;
    private EventListener authenticator;
    private int timeout;
    private ConnectionPool connectionPool;

    /**
     * Copies the Builder's values into this config; the connection pool is not among them, so it
     * stays null.
     */
    private ImageLoaderConfig(Builder builder) {
        context = builder.context;

        cacheEnabled = builder.cacheEnabled;
        debug = builder.debug;
        sslSocketFactory = builder.sslSocketFactory;
        sslSocketFactoryFallback = builder.sslSocketFactoryFallback;
        extraInfoProvider = builder.extraInfoProvider;
        tracking = builder.tracking;
        cookieHandler = builder.cookieHandler;
        authenticator = builder.authenticator;
        timeout = builder.timeout;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public ExtraInfoProvider getExtraInfoProvider() {
        return extraInfoProvider;
    }

    public Dns getCookieHandler() {
        return cookieHandler;
    }

    public EventListener getAuthenticator() {
        return authenticator;
    }

    public int getTimeout() {
        return timeout;
    }

    /** The client's connection pool; null keeps OkHttp's own. */
    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    public static class Builder {

        Context context;

        boolean cacheEnabled;
        boolean debug;
        boolean tracking;
        SSLSocketFactory sslSocketFactory;
        SSLSocketFactory sslSocketFactoryFallback;
        ExtraInfoProvider extraInfoProvider;
        Dns cookieHandler;
        EventListener authenticator;
        int timeout;

        public Builder(
                Context context)
        {
            // Keeps the application context rather than the one passed in, so an Activity given
            // here is not held by the config; a null context throws a NullPointerException.
            this.context = context.getApplicationContext();

            cacheEnabled = true;
            debug = false;
            tracking = false;
        }

        public ImageLoaderConfig.Builder setCacheEnabled(boolean enabled) {
            cacheEnabled = enabled;
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }

    /**
     * Supplies extra named parameters as a map from String keys to values of any type.
     */
    public interface ExtraInfoProvider {
        Map<String, Object> getExtraParams();
    }
}
