package org.velreren.c.metrics;

import android.os.SystemClock;

import java.util.ArrayList;

import org.velreren.c.h.metrics.NetworkEvent;
import org.velreren.net2.util.NetUtils;
import org.velreren.net2.NetLog;
import org.velreren.net2.Request;

/**
 * Class that records all kinds of metrics of HTTP request.
 */
public class MetricsRecorder {

    /**
     * Every recording method does nothing unless NetLog.DEBUG is on and the request is not yet
     * delivered, so values stop changing after delivery.
     */
    private Request request;
    private RequestMetrics metrics;
    private MetricsListener listener;

    public MetricsRecorder(Request request, MetricsListener listener) {
        this.request = request;
        this.listener = listener;
        metrics = new RequestMetrics();
    }

    /**
     * With no listener the metrics are still gathered but never reported.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onMetrics(metrics);
        }
    }

    /**
     * Call when the request starts, records the start time markers.
     */
    public void start(long baseMillis) {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.host = NetUtils.getHost(request.getUrl());
            // startTimeMillis is wall-clock time; the Realtime fields use elapsedRealtime, which
            // is monotonic and counts deep sleep, so intervals between them ignore clock changes.
            metrics.startTimeMillis = System.currentTimeMillis();
            metrics.startRealtime = SystemClock.elapsedRealtime();
            metrics.startTime = baseMillis;
        }
    }

    /**
     * Call when a request is finished, either success or failed.
     */
    public void finish() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.finishRealtime = SystemClock.elapsedRealtime();
            // Stored as 1 or 0 rather than a boolean.
            metrics.canceled = request.isCanceled() ? 1 : 0;
            metrics.timeoutMs = request.getTimeoutMs();
            // The listener receives the same RequestMetrics instance each time this gate passes; a
            // later call reports again with updated fields.
            notifyListener();
        }
    }

    /**
     * Call when a request is finished with an error.
     */
    public void finishWithError(Exception e) {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.finishRealtime = SystemClock.elapsedRealtime();
            metrics.canceled = request.isCanceled() ? 1 : 0;
            metrics.timeoutMs = request.getTimeoutMs();
            // Unlike finish(), this also stores the error, overwriting any set by recordFailure().
            metrics.exception = e;
            notifyListener();
        }
    }

    /**
     * Call when connected to target host.
     */
    public void markConnected() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.connectedRealtime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Record general result code.
     */
    public void recordResultCode(int resultCode) {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.resultCode = resultCode;
        }
    }

    /**
     * Record the error the request failed with.
     */
    public void recordFailure(Exception e) {
        if (NetLog.DEBUG && !request.isDelivered()) {
            // Shares failedRealtime with markFailed(); whichever runs last wins.
            metrics.failedRealtime = SystemClock.elapsedRealtime();
            metrics.exception = e;
        }
    }

    /**
     * Mark the request as aborted.
     */
    public void markAborted() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.aborted = true;
        }
    }

    /**
     * Mark the request as truncated.
     */
    public void markTruncated() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.truncated = true;
        }
    }

    /**
     * Call when request sent time.
     */
    public void markRequestSent() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.requestSentRealtime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Call when the response headers arrive.
     */
    public void markResponseHeaders() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.responseHeadersRealtime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Call when http response received.
     */
    public void markResponseReceived() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.responseReceivedRealtime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Call when the response body ends.
     */
    public void markResponseBodyEnd() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.responseBodyEndRealtime = SystemClock.elapsedRealtime();
        }
    }

    public void markBodyRead() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.bodyReadRealtime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Call when the request is completed.
     */
    public void markCompleted() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.completedRealtime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Call when the request failed.
     */
    public void markFailed() {
        if (NetLog.DEBUG && !request.isDelivered()) {
            metrics.failedRealtime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Add user custom event.
     */
    public void addEvent(NetworkEvent event) {
        if (NetLog.DEBUG && !request.isDelivered()) {
            // The list is created on the first event, so events stays null when none were added.
            if (metrics.events == null) {
                metrics.events = new ArrayList<>();
            }
            metrics.events.add(event);
        }
    }
}
