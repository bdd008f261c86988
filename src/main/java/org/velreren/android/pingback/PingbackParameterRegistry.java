/*
 * Holds process-wide pingback settings in one eagerly created instance. Both fields are volatile,
 * so a value set on one thread is seen by the next read on any thread without locking. Nothing
 * here validates a value, so null can be stored and read back.
 */
package org.velreren.android.pingback;

import org.velreren.android.pingback.params.PingbackParameterAppender;

/** The default stats server address and the common-parameter appender for pingbacks. */
public final class PingbackParameterRegistry {
    private static final PingbackParameterRegistry INSTANCE = new PingbackParameterRegistry();

    /** The stats server; tests point it at a local server with setDefaultPingbackUrl. */
    private volatile String defaultPingbackUrl = System.getProperty("pingback.url", "https://msg.velreren.com/v5/alt/act");
    private volatile PingbackParameterAppender commonParameter;

    private PingbackParameterRegistry() {
    }

    public static PingbackParameterRegistry getInstance() {
        return INSTANCE;
    }

    public String getDefaultPingbackUrl() {
        return defaultPingbackUrl;
    }

    public void setDefaultPingbackUrl(String url) {
        defaultPingbackUrl = url;
    }

    /**
     * Package-private, so only this package can install the appender; until it is called,
     * getCommonParameter returns null.
     */
    void setCommonParameter(PingbackParameterAppender appender) {
        commonParameter = appender;
    }

    /** One appender serves every url. */
    public PingbackParameterAppender getCommonParameter(String url) {
        return commonParameter;
    }

    /** No network-security parameters are registered in this app. */
    public PingbackParameterAppender getNetworkSecurityParameterAppender() {
        return null;
    }
}
