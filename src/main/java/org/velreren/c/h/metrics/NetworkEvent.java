/*
 * A plain holder with public fields, filled from outside.
 */
package org.velreren.c.h.metrics;

import java.util.List;

/**
 * Timings (elapsedRealtime ms) and facts of one OkHttp call.
 */
public class NetworkEvent {
    public String callDescription;
    public long callStartTime;
    public long callEndTime;
    public long callDuration;
    public long dnsStartTime;
    public long dnsEndTime;
    public long dnsDuration;
    public long connectStartTime;
    public long connectEndTime;
    public long connectDuration;
    public long secureConnectStartTime;
    public long secureConnectEndTime;
    public long secureConnectDuration;
    public long requestHeadersStartTime;
    public long requestHeadersEndTime;
    public long requestHeadersDuration;
    public long requestBodyStartTime;
    public long requestBodyEndTime;
    public long requestBodyDuration;
    public long requestBodyBytes;
    public long responseHeadersStartTime;
    public long responseHeadersEndTime;
    public long responseHeadersDuration;
    public long responseBodyStartTime;
    public long responseBodyEndTime;
    public long responseBodyDuration;
    public long responseBodyBytes;
    public long serverWaitDuration;
    public int responseCode;
    public String contentEncoding;
    public String remoteIp;
    public String protocol;
    public String requestMethod;
    public String requestHost;
    public String requestScheme;
    public String connectionHeader;
    public Exception exception;
    public List<FollowUpRecord> followUps;

    @Override
    public String toString() {
        return callDescription + " code=" + responseCode + " ip=" + remoteIp + " protocol=" + protocol
                + " dns=" + dnsDuration + "ms connect=" + connectDuration + "ms tls=" + secureConnectDuration
                + "ms wait=" + serverWaitDuration + "ms total=" + callDuration + "ms"
                + (exception != null ? " error=" + exception : "")
                + (followUps != null ? " followUps=" + followUps : "");
    }
}
