package org.velreren.c.metrics;

/**
 * Listener interface for metrics of a single HTTP request.
 */
public interface MetricsListener {

    /**
     * Call when a request is completed.
     */
    void onMetrics(RequestMetrics metrics);
}
