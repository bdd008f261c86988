package org.velreren.basecore.imageloader;

import android.content.Context;

import d.o;
import d.p;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Settings built through Builder. Only cacheEnabled has a setter, so the rest keep the builder
 * defaults: timeout 0, and factories, handlers and provider null.
 */
public class ImageLoaderConfig {

    private Context context;

    private boolean cacheEnabled;
    private boolean debug;
    private boolean tracking;
    private SSLSocketFactory sslSocketFactory;
    private SSLSocketFactory sslSocketFactoryFallback;
    private ExtraInfoProvider extraInfoProvider;

    private o cookieHandler;
    private p authenticator;
    private int timeout;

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

    public o getCookieHandler() {
        return cookieHandler;
    }

    public p getAuthenticator() {
        return authenticator;
    }

    public int getTimeout() {
        return timeout;
    }

    public static class Builder {

        Context context;

        boolean cacheEnabled;
        boolean debug;
        boolean tracking;
        SSLSocketFactory sslSocketFactory;
        SSLSocketFactory sslSocketFactoryFallback;
        ExtraInfoProvider extraInfoProvider;
        o cookieHandler;
        p authenticator;
        int timeout;

        public Builder(
                Context context)
        {
            // Keeps the application context, so a passed-in activity is not held. A null context
            // throws NullPointerException.
            this.context = context.getApplicationContext();

            // Caching is on by default; debug and tracking are off.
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

    public interface ExtraInfoProvider {
        Map<String, Object> getExtraParams();
    }
}
