/*
 * Sets up shared singletons in a fixed order in onCreate and exposes the application and its
 * context through static getters. It owns one FileReceiveManager, which the crash reporter, the
 * lifecycle callbacks and the reset methods all reach. A started-activity counter tells that
 * manager when the app has gone to the background, and each resumed activity is recorded as the
 * current one. resetState and restoreNetworkState need onCreate to have run first.
 */
package com.iqiyi.amoeba;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.iqiyi.amoeba.activity.ActivityHolder;
import com.iqiyi.amoeba.activity.FileReceiveManager;
import com.iqiyi.amoeba.crash.CrashReporter;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.prefs.AppPreferences;
import com.iqiyi.amoeba.ui.MainActivity;

import org.velreren.context.monitor.AppStatusMonitor;

/**
 * The Application: holds the app context and sets going what the app needs at start.
 */
public class AppContext extends Application {
    /**
     * Both statics are null until onCreate runs, so getInstance and getContext must not be relied
     * on before then.
     */
    private static AppContext instance;
    private static Context context;
    private FileReceiveManager fileReceiveManager;
    /**
     * Started minus stopped activities; it reaches 0 only when no activity of the app is visible.
     */
    private int startedActivities;

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The statics are set first, so code run by the later init calls can already use
        // getInstance and getContext.
        instance = this;
        context = getApplicationContext();
        AppPreferences.getInstance().setPrefs(PreferenceManager.getDefaultSharedPreferences(this));
        SessionStore.getInstance().setPreferences(getSharedPreferences("pingback_session", Context.MODE_PRIVATE));
        // The session start time is stored in whole seconds: a time of 1700000123456 ms is stored
        // as 1700000123.
        SessionStore.getInstance().setStartTime(System.currentTimeMillis() / 1000);
        PingbackSender.getInstance().init2(this);
        // The manager is built before the crash reporter, which takes it, and before the lifecycle
        // callbacks, which call into it.
        fileReceiveManager = new FileReceiveManager(this);
        CrashReporter.getInstance().init(this, fileReceiveManager);
        registerActivityLifecycleCallbacks(AppStatusMonitor.getInstance());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Android starts the next activity before it stops the previous one, so switching
                // screens never drops the count to 0.
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resumed activity becomes the current one and is also passed to the receive
                // manager.
                ActivityHolder.getInstance().setActivity(activity);
                fileReceiveManager.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Example: A starts (1), B starts (2), A stops (1), B stops (0); only that last
                // stop reports the move to the background.
                if (--startedActivities == 0) {
                    fileReceiveManager.onEnterBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The intent that brings the launcher screen back, for the transfer notification.
     */
    public Intent getTransferIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed when the intent is started from outside an activity, and SINGLE_TOP
        // reuses a MainActivity already on top instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Back to idle after an invite or a send, with the receive network up again.
     */
    public void resetState() {
        // The state goes to IDLE before the network is recreated.
        AppTransState.getInstance().setState(AppTransState.State.IDLE);
        restoreNetworkState();
    }

    public void restoreNetworkState() {
        fileReceiveManager.createNetwork();
    }

    public FileReceiveManager getFileReceiveManager() {
        return fileReceiveManager;
    }
}
