/*
 * Keeps the per-request timeouts, the retry budget and the retry modes set by earlier failures.
 * The caller counts attempts and asks canRetry. It then calls retry with the failed attempt's
 * error and url, which sets flags that the stack reads through the is... getters. Flags are only
 * ever set and never cleared, so modes accumulate across retries.
 */
package org.velreren.net2.retry;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Timeouts and retries of one request. Retries are allowed while enabled and fewer than
 * maxRetries were made. Each retry looks at the error and the url: an unknown host retries with
 * the HTTP-DNS lookup; an SSL failure on https retries with the configured certificate, or
 * without one over http; a timeout on https retries over http. A policy whose timeouts or retry
 * mode changed is no longer the default one, so the stack builds a client for it.
 */
public class RetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    private int connectTimeout = DEFAULT_TIMEOUT_MS;
    private int readTimeout = DEFAULT_TIMEOUT_MS;
    private int writeTimeout = DEFAULT_TIMEOUT_MS;
    private int maxRetries = 1;
    private boolean enabled = true;
    /**
     * Stays true until a timeout setter or a matching retry error runs; setEnabled and
     * setMaxRetries leave it unchanged.
     */
    private boolean isDefault = true;
    private boolean antiDnsHijack;
    private boolean certificateRetry;
    private boolean httpFallback;
    private boolean timeoutHttpRetry;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        // isDefault is cleared even when the new value equals the old one.
        isDefault = false;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        isDefault = false;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
        isDefault = false;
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

    /**
     * The longest a single attempt may take.
     */
    public int getTimeoutMs() {
        // With the defaults this is 3 × 10000 = 30000 ms.
        return connectTimeout + writeTimeout + readTimeout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean canRetry(int retriesDone) {
        // With maxRetries 1, retriesDone 0 allows a retry and retriesDone 1 does not. A maxRetries
        // of 0, or setEnabled(false), stops all retries.
        return enabled && retriesDone < maxRetries;
    }

    /**
     * Picks the retry mode for the error of the attempt that failed with url.
     */
    public void retry(IOException error, String url) {
        // The scheme test is a case-sensitive prefix match, and a null url counts as not https.
        boolean https = url != null && url.startsWith("https");
        // An unknown host switches modes on any scheme. The SSL and timeout cases apply only to
        // https, and any other error leaves every flag unchanged.
        if (error instanceof UnknownHostException) {
            antiDnsHijack = true;
            isDefault = false;
        } else if (https && error instanceof SSLException) {
            certificateRetry = true;
            httpFallback = true;
            isDefault = false;
        } else if (https && error instanceof SocketTimeoutException) {
            timeoutHttpRetry = true;
            isDefault = false;
        }
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isAntiDnsHijack() {
        return antiDnsHijack;
    }

    public boolean isCertificateRetry() {
        return certificateRetry;
    }

    public boolean isHttpFallback() {
        return httpFallback;
    }

    public boolean isTimeoutHttpRetry() {
        return timeoutHttpRetry;
    }
}
