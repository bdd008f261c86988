/*
 * Declares a named monitor that can be started and reset and is told when pingbacks are added,
 * handled with a trigger, retried, discarded with an error code, and sent in batches that succeed
 * or fail.
 */
package org.velreren.android.pingback.internal.monitor;

import java.util.List;

import org.velreren.android.pingback.PbTrigger;
import org.velreren.android.pingback.Pingback;

public interface IPingbackMonitor {

    String getName();

    void start();

    void reset();

    void onAdd(Pingback pingback);

    void onRetry(Pingback pingback, int retryCount);

    void onDiscard(Pingback pingback, int errorCode);

    void onSuccess(List<Pingback> success);

    void onFailure(List<Pingback> failure);

    void beforeSend(List<Pingback> pingbacks);

    void onHandlePingback(Pingback pingback, PbTrigger trigger);

}
