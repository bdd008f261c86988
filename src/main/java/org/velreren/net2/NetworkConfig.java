/*
 * Gathers the options an HTTP stack is built from. All state lives in the nested Builder, whose
 * chained setters each return the builder itself and whose plain getters read the values back.
 */
package org.velreren.net2;

import java.io.InputStream;

import okhttp3.Cache;

import org.velreren.c.dns.DnsCallback;
import org.velreren.net2.monitor.metrics.MetricsListener;
import org.velreren.net2.stack.Interceptor;

/**
 * Settings of the HTTP stack, read by OkHttpStack when it builds its client.
 */
public class NetworkConfig {

    public static class Builder {
        /** Route through the system's HTTP proxy when one is set. */
        public boolean useSystemProxy = false;
        /**
         * Kept as the very stream given and not read here, so whoever calls getCertificate reads
         * it from wherever its position stands at that time.
         */
        private InputStream certificate;
        private String certificatePassword;
        /**
         * PKCS12 holds only until setCertificate, which overwrites it with its argument, even a
         * null one.
         */
        private String keyStoreType = "PKCS12";
        private int connectionPoolSize = 5;
        private int connectionLimit = 0;
        private Interceptor interceptor;
        private DnsCallback dnsCallback;
        /**
         * Null by default, meaning no HTTP cache; DnsManager passes a cache here only when its
         * Config has a cache directory.
         */
        private Cache clientExtension;
        private MetricsListener eventListener;
        /**
         * Defaults to 1, but DnsManager always calls setRetries, so its Config value, 0 unless
         * set, wins there.
         */
        private int retries = 1;
        private boolean followRedirects = true;

        /** A key store with the client certificate for the certificate retry. */
        public Builder setCertificate(InputStream certificate, String password, String keyStoreType) {
            // The password and type are stored next to the stream without any check.
            this.certificate = certificate;
            this.certificatePassword = password;
            this.keyStoreType = keyStoreType;
            return this;
        }

        public Builder setDnsCallback(DnsCallback dnsCallback) {
            this.dnsCallback = dnsCallback;
            return this;
        }

        /** The HTTP cache of the client; null for none. */
        public Builder setClientExtension(Cache cache) {
            this.clientExtension = cache;
            return this;
        }

        public Builder setEventListener(MetricsListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        /** Whether the client itself retries a failed connection: only when retries is above 0. */
        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public InputStream getCertificate() {
            return certificate;
        }

        public String getCertificatePassword() {
            return certificatePassword;
        }

        public String getKeyStoreType() {
            return keyStoreType;
        }

        public int getConnectionPoolSize() {
            return connectionPoolSize;
        }

        public int getConnectionLimit() {
            return connectionLimit;
        }

        public Interceptor getInterceptor() {
            return interceptor;
        }

        public DnsCallback getDnsCallback() {
            return dnsCallback;
        }

        public Cache getClientExtension() {
            return clientExtension;
        }

        public MetricsListener getEventListener() {
            return eventListener;
        }

        public int getRetries() {
            return retries;
        }

        public boolean isFollowRedirects() {
            return followRedirects;
        }
    }
}
