/*
 * Collects the four pluggable pieces the SDK runs with (a hook, a storage backend, a log sink and
 * a passport provider) through a fluent builder and freezes them into an SdkConfig that has only
 * getters. SdkInitializer.init reads the four getters and hands each value to its facade. Each
 * facade's setter ignores null, so any piece left unset on the builder keeps that facade's
 * built-in default.
 */
package com.velreren.c.a.init;

import com.velreren.c.a.init.hook.Hook;
import com.velreren.c.a.init.log.LogSink;
import com.velreren.c.a.init.passport.PassportProvider;
import com.velreren.c.a.init.storage.Storage;
import com.velreren.security.fingerprint.provider.DefaultEnvironmentProvider;
import com.velreren.security.fingerprint.provider.DefaultParamProvider;
import com.velreren.security.fingerprint.provider.DefaultStorageProvider;

public class SdkConfig {

    private Hook hook;

    private Storage storage;

    private LogSink logger;

    private PassportProvider passport;

    /**
     * The builder's references are copied once, so setter calls made on the builder afterwards do
     * not change a config that is already built.
     */
    private SdkConfig(SdkConfigBuilder builder) {
        hook = builder.hook;
        storage = builder.storage;
        logger = builder.logger;
        passport = builder.passport;
    }

    public Hook getHook() {
        return hook;
    }

    public Storage getStorage() {
        return storage;
    }

    public LogSink getLogger() {
        return logger;
    }

    public PassportProvider getPassport() {
        return passport;
    }

    /**
     * Each setter returns the same builder so calls chain; for example, new
     * SdkConfigBuilder().setLogger(sink).build() yields a config whose other three getters return
     * null.
     */
    public static final class SdkConfigBuilder {
        private Hook hook;
        private Storage storage;
        private LogSink logger;
        private PassportProvider passport;
        // The fingerprint service's providers; its stand-in needs none of them.
        private DefaultParamProvider paramProvider;
        private DefaultEnvironmentProvider environmentProvider;
        private DefaultStorageProvider storageProvider;

        public SdkConfigBuilder() {

        }

        public SdkConfigBuilder setHook(Hook hook) {
            this.hook = hook;
            return this;
        }

        public SdkConfigBuilder setLogger(LogSink logger) {
            this.logger = logger;
            return this;
        }

        public SdkConfigBuilder setPassport(PassportProvider passport) {
            this.passport = passport;
            return this;
        }

        public SdkConfigBuilder setStorage(Storage storage) {
            this.storage = storage;
            return this;
        }

        public SdkConfigBuilder setParamProvider(DefaultParamProvider paramProvider) {
            this.paramProvider = paramProvider;
            return this;
        }

        public SdkConfigBuilder setEnvironmentProvider(DefaultEnvironmentProvider environmentProvider) {
            this.environmentProvider = environmentProvider;
            return this;
        }

        public SdkConfigBuilder setStorageProvider(DefaultStorageProvider storageProvider) {
            this.storageProvider = storageProvider;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new SdkConfig from the builder's current
         * values.
         */
        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
