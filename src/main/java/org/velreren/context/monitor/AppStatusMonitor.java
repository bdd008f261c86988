/*
 * Tracks whether the app as a whole, across its processes, is in the foreground or the background.
 * Lifecycle callbacks in each process count that process's started activities.
 * reportActivityStatus passes the count on, either straight to updateProcessActivity in the main
 * process or as a ContentResolver update to the "appstatus" provider URI from any other process.
 * updateProcessActivity keeps a per-process count map. A rise of the total from zero begins a
 * foreground entry, and a fall to zero dispatches background. Foreground entry has two steps: a
 * started report (flag 1) stores a PendingEnter, and a later resumed report (flag 2) broadcasts it
 * and notifies listeners.
 */
package org.velreren.context.monitor;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.iqiyi.cable.util.ProcessUtils;

import org.velreren.android.core.debug.DebugLog;
import org.velreren.context.provider.QyContextProvider;

/**
 * Monitor for application background & foreground status
 */

public class AppStatusMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * The latest screen reading, refreshed on each activity start, each stop and each update.
     */
    private ScreenState screenState;
    /**
     * The screen state recorded at the last dispatch or suppressed transition. It is null until
     * then, and while it is null isScreenIdle returns false, so the first transition is not
     * suppressed.
     */
    private ScreenState dispatchScreenState;
    private boolean inBackground;
    private Context appContext;
    /**
     * Counts this process's activities that are started and not yet stopped.
     */
    private volatile AtomicInteger activityCount = new AtomicInteger(0);
    /**
     * Read only to choose the background reason. It is cleared when an activity starts and on the
     * foreground-side updates.
     */
    private boolean homeKeyPressed = false;
    /**
     * Filled lazily on the first report and then reused.
     */
    private String processName;
    /**
     * Set by a started report and consumed by the first qualifying resumed report.
     */
    private PendingEnter pendingEnter = null;

    /**
     * The last count reported by each process name. put overwrites the old value, so a repeated
     * report from one process does not add to the total twice.
     */
    private volatile ConcurrentHashMap<String, Integer> processActivityCounts =
            new ConcurrentHashMap<>();

    /**
     * Called synchronously after the matching broadcast has been sent.
     */
    private List<ActivityStateListener> listeners = new ArrayList<>();

    enum ScreenState {

        SCREEN_OFF("screen off"),
        SCREEN_ON_LOCKED("screen on locked"),
        SCREEN_ON_UNLOCK("screen on unlocked");

        String label;

        ScreenState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Carries the reason and activity name of a started report until a resume completes the
     * foreground entry.
     */
    static class PendingEnter {
        String reason;
        String activityName;
    }

    public interface ActivityStateListener {

        void onEnterForeground(String reason, String activityName);

        void onEnterBackground(String reason);

    }

    /**
     * Class initialization creates INSTANCE once, the first time getInstance touches
     * MonitorHolder.
     */
    private static class MonitorHolder {

        private final static AppStatusMonitor INSTANCE = new AppStatusMonitor();
    }

    AppStatusMonitor() {
    }

    /**
     * Probe the Screen state for the given context
     *
     * @param context context used to query the system services
     * @return the current screen state of the device, and lock state
     */
    private ScreenState readScreenState(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = true;
        if (pm != null) {
            try {
                // Above API 19 this uses isInteractive. If the PowerManager is missing or any
                // exception is thrown, the screen is assumed to be on.
                isScreenOn = Build.VERSION.SDK_INT > 19 ? pm.isInteractive() : pm.isScreenOn();
            } catch (Exception ignored) {

            }
        }

        ScreenState ret;
        if (isScreenOn) {
            KeyguardManager km =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A missing KeyguardManager counts as unlocked.
            ret = km != null && km.inKeyguardRestrictedInputMode() ? ScreenState.SCREEN_ON_LOCKED
                    : ScreenState.SCREEN_ON_UNLOCK;
        } else {
            ret = ScreenState.SCREEN_OFF;
        }
        return ret;
    }

    /**
     * Get current instance
     *
     * @return current instance
     */
    public static AppStatusMonitor getInstance() {
        return MonitorHolder.INSTANCE;
    }

    /**
     * Report self state of the activity
     *
     * @param activity activity instance
     * @param flag     activity count flag, 1: started, 2: resumed, 4: stopped
     */
    private void reportActivityStatus(Activity activity, int flag) {
        // Called after the counter has changed, so a start report carries 1 and a stop report
        // carries 0.
        int counter = activityCount.get();
        ContentResolver cr = activity.getContentResolver();
        Uri contextUri = QyContextProvider.buildUri(activity, "appstatus");
        if (processName == null) {
            processName = ProcessUtils.getProcessName(activity);
        }
        ContentValues values = new ContentValues();
        values.put("process", processName);
        values.put("activity_cnt", counter);
        values.put("activity_name", activity.getClass().getName());
        values.put("activity_flag", flag);

        // The main process updates its own state directly, under the monitor lock. Other processes
        // go through the provider.
        if(ProcessUtils.isMainProcess(activity)) {
            updateProcessActivity(activity, values);
        } else {
            //For other processes
            try {
                // If this throws IllegalArgumentException, that report is dropped silently.
                cr.update(contextUri, values, null, null);
            } catch (IllegalArgumentException e) {

            }
        }

    }

    /**
     * Dispatch leave foreground broadcast to the application
     * <pre>
     * foreground: when the activity resumed in all
     * background: default when all the activities stopped or process changed
     * </pre>
     */
    private void dispatchEnterBackground(String reason) {
        inBackground = true;

        DebugLog.info("AppStatusMonitor", "dispatchEnterBackground reason=" + reason + ", homekey: " + homeKeyPressed
                + ", screen state: " + screenState);

        Intent sendIntent = new Intent("com.velreren.video.action.ENTER_BACKGROUND");
        sendIntent.putExtra("reason", reason);
        appContext.sendBroadcast(sendIntent);

        for (ActivityStateListener l : listeners) {
            l.onEnterBackground(reason);
        }
        // The state recorded here is what isScreenIdle and the reason checks compare against on
        // the next transition.
        dispatchScreenState = readScreenState(appContext);
    }

    /**
     * Dispatch enter foreground broadcast to the application
     * <pre>
     * foreground: when the activity resumed in all
     * background: default when all the activities stopped or process changed
     * </pre>
     */
    private void dispatchStateChange(String reason, String activityName, int activityFlag) {
        // A start report only records the pending entry. Nothing is broadcast until a resume
        // arrives.
        if (activityFlag == 1) { //Started, keep it pending until resumed
            pendingEnter = new PendingEnter();
            pendingEnter.reason = reason;
            pendingEnter.activityName = activityName;
            return;
        }

        // This covers a stop report (flag 4), and also a resume with nothing pending, for example
        // a second resume after the entry was already dispatched.
        if (pendingEnter == null || activityFlag != 2) {
            DebugLog.log("AppStatusMonitor", "no pending result or not in resume");
            return;
        }

        inBackground = false;

        DebugLog.info("AppStatusMonitor", "dispatchEnterForeground reason=" + reason + ", homekey: "
                + homeKeyPressed + ", screen state: " + screenState + ", activityName: " + activityName);

        Intent sendIntent = new Intent("com.velreren.video.action.ENTER_FOREGROUND");
        sendIntent.putExtra("reason", reason);
        appContext.sendBroadcast(sendIntent);

        for (ActivityStateListener l : listeners) {
            l.onEnterForeground(reason, activityName);
        }

        // Clearing this stops later resumes from broadcasting foreground again.
        pendingEnter = null;
        dispatchScreenState = readScreenState(appContext);
    }

    /**
     * The foreground entry completes only when the screen is on and unlocked. A resume while the
     * screen is locked leaves pendingEnter for a later resume.
     */
    private boolean shouldDispatchForeground(int activityFlag) {
        //Pending enter will dispatch when the activity resumed.
        return pendingEnter != null && activityFlag == 2
                && screenState == ScreenState.SCREEN_ON_UNLOCK;
    }

    /**
     * Sum the activity counts reported by all processes
     *
     * @return the counts of all the activities in all processes
     */
    private int getTotalActivityCount() {
        // Adds the latest count of every process. An empty map gives 0.
        int sum = 0;
        for (Map.Entry<String, Integer> e : processActivityCounts.entrySet()) {
            sum += e.getValue();
        }
        return sum;
    }

    /**
     * Determine the device is in idle state at this moment
     * @return true if the screen was off or locked at the last dispatch and still is
     */
    private boolean isScreenIdle() {
        // Both the last dispatch and now must be off or locked. Example: dispatched at SCREEN_OFF
        // and now SCREEN_ON_LOCKED gives true, so the transition is suppressed.
        return (dispatchScreenState == ScreenState.SCREEN_OFF
                || dispatchScreenState == ScreenState.SCREEN_ON_LOCKED) && (
                screenState == ScreenState.SCREEN_OFF
                        || screenState == ScreenState.SCREEN_ON_LOCKED);

    }

    public void updateProcessActivity(Context context, ContentValues values) {
        // Serializes concurrent updates, so the total before and after the put describe the same
        // change.
        synchronized (this) {
            String process = values.getAsString("process");
            // getAsInteger returns a boxed value, so a missing key throws NullPointerException
            // here.
            int activityCount = values.getAsInteger("activity_cnt");
            String activityName = values.getAsString("activity_name");
            int activityFlag = values.getAsInteger("activity_flag"); // 2: resume, 1: started

            DebugLog.log("AppStatusMonitor", "updateProcessActivity called");

            // The total is taken before and after the put. Example: {main:0, sub:1}, then sub
            // reports 0: old is 1 and new is 0, which takes the background branch.
            int oldTotalCount = getTotalActivityCount();
            processActivityCounts.put(process, activityCount);
            int newTotalCount = getTotalActivityCount();

            // Keeps the application context of the first caller for broadcasts and screen reads.
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
            screenState = readScreenState(appContext);

            // 从0切换到1，或者从0切换到>1
            if (oldTotalCount == 0 && newTotalCount > oldTotalCount) {
                homeKeyPressed = false;
                String reason = "unknown reason";

                // The reason names an unlock only when the last dispatch saw the screen off or
                // locked and it is now unlocked.
                if ((dispatchScreenState == ScreenState.SCREEN_OFF
                        || dispatchScreenState == ScreenState.SCREEN_ON_LOCKED)
                        && screenState == ScreenState.SCREEN_ON_UNLOCK) {
                    // user unlock screen
                    reason = "screen on, user unlock the screen";
                }
                // While the screen is idle, the pending entry is dropped and dispatchScreenState
                // takes the current state, so the next transition compares against it.
                if (!isScreenIdle()) {
                    dispatchStateChange(reason, activityName, activityFlag);
                } else {
                    pendingEnter = null;
                    dispatchScreenState = screenState;
                    DebugLog.warn("AppStatusMonitor", "always screen off, illegal state, do not dispatchEnterForeground");
                }
                //从1切换到0，或者从大于某个值切换到0
            } else if (newTotalCount == 0 && newTotalCount < oldTotalCount) {
                String reason = "unknown reason";
                // The home-key reason takes precedence over the screen-lock reason.
                if (homeKeyPressed) {
                    reason = "home key pressed by user";
                } else if (dispatchScreenState == ScreenState.SCREEN_ON_UNLOCK && (
                        screenState == ScreenState.SCREEN_OFF
                                || screenState == ScreenState.SCREEN_ON_LOCKED)) {
                    // user lock screen
                    reason = "screen off, user lock the screen";
                }
                // This branch suppresses background while the screen is idle, in the same way as
                // the foreground branch.
                if (!isScreenIdle()) {
                    dispatchEnterBackground(reason);
                } else {
                    dispatchScreenState = screenState;
                    DebugLog.warn("AppStatusMonitor", "always screen off, illegal state, do not dispatchEnterBackground");
                }
            } else if (newTotalCount > 0) {
                // While the total stays positive, only a resume with a pending entry and an
                // unlocked screen completes the foreground entry.
                if (shouldDispatchForeground(activityFlag)) {
                    // This dispatch uses the reason stored at start time together with the name of
                    // the resumed activity.
                    dispatchStateChange(pendingEnter.reason, activityName, activityFlag);
                }
                homeKeyPressed = false;
            }

        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        DebugLog.debug("AppStatusMonitor", "activity onCreated(): " + activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DebugLog.debug("AppStatusMonitor", "activity onActivityDestroyed(): " + activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DebugLog.debug("AppStatusMonitor", "activity onPaused(): " + activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        int count = activityCount.get();
        // The main process always reports a resume, and other processes report only while their
        // count is at most 2. Example: a secondary process with 3 started activities sends no
        // resume report.
        if(ProcessUtils.isMainProcess(activity) || count <= 2) {
            //For this activity, report immediately
            reportActivityStatus(activity, 2);
        }
        DebugLog.debug("AppStatusMonitor", "activity onResumed(): " + activity.getClass().getName()
                + ", resume count=" + count);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        DebugLog.debug("AppStatusMonitor", "activity onActivitySaveInstanceState(): "
                + activity.getClass().getName());
    }

    //Activity Callbacks
    @Override
    public void onActivityStarted(Activity activity) {
        int originCount = activityCount.get();
        // The screen is read before the count changes, so the report below sees a fresh value.
        screenState = readScreenState(activity);

        int counter;
        // Only the first activity of this process is reported. The count is incremented first, so
        // the report carries 1.
        if (originCount == 0) {
            //Report activity status to the cross process, send event immediately
            counter = activityCount.addAndGet(1);
            reportActivityStatus(activity, 1);
        } else {
            counter = activityCount.addAndGet(1);
        }

        homeKeyPressed = false;
        DebugLog.debug("AppStatusMonitor",
                "activity onStarted(): " + activity.getClass().getName() + ", count=" + counter);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int counter = activityCount.get();
        // A stop with a count of zero is logged and leaves the counter at zero rather than
        // negative.
        if (counter == 0) {
            DebugLog.warn("AppStatusMonitor", "activity onStopped(): activity cnt already zero");
        } else {
            counter = activityCount.decrementAndGet();
            //All activities of this process stopped
            if (counter == 0) {
                // Only the stop of the last activity in this process is reported, with count 0 and
                // flag 4.
                reportActivityStatus(activity, 4);
            }
        }

        screenState = readScreenState(activity);
        DebugLog.debug("AppStatusMonitor",
                "activity onStopped(): " + activity.getClass().getName() + ", count=" + counter);
    }
}
