/*
 * A plain holder of timing points, result code, flags, exception and per-call NetworkEvents for
 * one request. Every field is public, mutable and set from outside; nothing here computes or
 * checks values.
 */
package org.velreren.c.metrics;

import java.util.List;

import org.velreren.c.h.metrics.NetworkEvent;

/**
 * Metrics of one request, filled by MetricsRecorder (Realtime fields are elapsedRealtime ms).
 */
public class RequestMetrics {
    public String host;
    public long startTimeMillis;
    public long startRealtime;
    public long startTime;
    public long connectedRealtime;
    public long requestSentRealtime;
    public long responseHeadersRealtime;
    public long responseReceivedRealtime;
    public long responseBodyEndRealtime;
    public long bodyReadRealtime;
    public long completedRealtime;
    public long failedRealtime;
    public long finishRealtime;
    public int canceled;
    public int timeoutMs;
    public int resultCode;
    public boolean aborted;
    public boolean truncated;
    public Exception exception;
    public List<NetworkEvent> events;
}
