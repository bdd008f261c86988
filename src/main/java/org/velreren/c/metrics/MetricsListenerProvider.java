package org.velreren.c.metrics;

/**
 * Provide {@link MetricsListener} for {@link org.velreren.net2.Request}.
 */
public interface MetricsListenerProvider {
    /**
     * A null listener is allowed: MetricsRecorder then collects but never reports.
     */
    MetricsListener getListener();
}
