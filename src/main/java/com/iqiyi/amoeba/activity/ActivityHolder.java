/*
 * Keeps a weak reference to one current Activity for code that has no activity of its own. The
 * holder does not keep the activity alive, so getActivity may return null.
 */
package com.iqiyi.amoeba.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    private static ActivityHolder INSTANCE = new ActivityHolder();
    private WeakReference<Activity> activityRef;
    private Object lock = new Object();

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        synchronized(lock) {
            activityRef = new WeakReference<Activity>(activity);
        }
    }

    public Activity getActivity() {
        synchronized(lock) {
            return (activityRef != null) ? activityRef.get() : null;
        }
    }
}
