/*
 * Gathers settings through chained setters and applies them all in init, in a fixed order: log
 * level, cloud-control switch, common parameters, content provider, then the send queue. The
 * setters only store values, so nothing takes effect before init.
 */
package org.velreren.android.pingback;

import android.content.Context;

import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.internal.db.PingbackContentProvider;
import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.params.BaseCommonParameterAppender;

/** Sets up the pingback library: context values, common parameters, storage and the send queue. */
public class PingbackInitializer {
    private final Context context;
    private PingbackContext pingbackContext;
    private BaseCommonParameterAppender commonParameters;
    private boolean debugMode;
    private boolean cloudControl;

    public PingbackInitializer(Context context) {
        this.context = context;
    }

    public PingbackInitializer setPingbackContext(PingbackContext pingbackContext) {
        this.pingbackContext = pingbackContext;
        return this;
    }

    public PingbackInitializer setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public PingbackInitializer setP1CommonParameters(BaseCommonParameterAppender appender) {
        this.commonParameters = appender;
        return this;
    }

    /** QoS monitoring is not part of this library build; the flag is accepted and ignored. */
    public PingbackInitializer setMonitorQos(boolean monitorQos) {
        return this;
    }

    public PingbackInitializer setCloudControl(boolean cloudControl) {
        this.cloudControl = cloudControl;
        return this;
    }

    public void init() {
        PingbackLog.setDebug(debugMode);
        // Written straight to the static switch, so it applies process-wide to every later
        // isBlackList check.
        CloudControlManager.sEnabled = cloudControl;
        PingbackParameterRegistry.getInstance().setCommonParameter(commonParameters);
        // Storage is set up before the queue, because the queue's init immediately schedules
        // loading stored pingbacks from it.
        PingbackContentProvider.init(context);
        // Comes last: pingbacks added before this call stay parked until it gives the queue its
        // context.
        PingbackManagerInternal.getInstance().init(context, pingbackContext);
    }
}
