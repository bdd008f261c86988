/*
 * Relays each Activity lifecycle event to the callbacks already registered on the Application,
 * which are read once through reflection when the dispatcher is built. Every event method takes a
 * fresh array copy of that list while holding the list's lock. It then calls each entry outside
 * the lock, so callbacks added or removed during dispatch do not disturb the loop.
 */
package com.iqiyi.dynamic.component.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;

import com.iqiyi.dynamic.component.reflect.ReflectionHelper;

import java.util.ArrayList;

/**
 * A dispatcher for activity lifecycle events.
 *
 * It reads the callbacks registered on the application (its mActivityLifecycleCallbacks field)
 * and forwards every lifecycle event it receives to a snapshot of them.
 * */
public class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
	/**
	 * Set only in the constructor; if the reflective read yields null, every event method returns
	 * without doing anything.
	 */
	ArrayList<Application.ActivityLifecycleCallbacks> callbacks;
	public ActivityLifecycleDispatcher(Context context) {
		Application app = (Application)context.getApplicationContext();
		callbacks = (ArrayList<Application.ActivityLifecycleCallbacks>) ReflectionHelper
				.of(app)
				.getField("mActivityLifecycleCallbacks");
	}

	/**
	 * Returns null both when the list is missing and when it is empty, so callers need only one
	 * null check; otherwise it returns an Object array copied from the list.
	 */
	Object[] snapshotCallbacks() {
		if (callbacks == null) return null;
		// Locks on the list itself, so the copy cannot interleave with other code that
		// synchronizes on the same list while adding or removing callbacks.
		synchronized (callbacks) {
			Object[] res = null;
			if (callbacks.size() > 0) {
				res = callbacks.toArray();
			}
			return res;
		}

	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Object[] list = snapshotCallbacks();
		if (list == null) return;
		for (int i = 0 ; i < list.length ; i++) {
			// Entries are cast back from Object; a callback that throws stops delivery to the
			// remaining callbacks for this event.
			ActivityLifecycleCallbacks callback = (ActivityLifecycleCallbacks) list[i];
			callback.onActivityCreated(activity, savedInstanceState);

		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Object[] list = snapshotCallbacks();
		if (list == null) return;
		for (int i = 0 ; i < list.length ; i++) {
			ActivityLifecycleCallbacks callback = (ActivityLifecycleCallbacks) list[i];
			callback.onActivityStarted(activity);

		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Object[] list = snapshotCallbacks();
		if (list == null) return;
		for (int i = 0 ; i < list.length ; i++) {
			ActivityLifecycleCallbacks callback = (ActivityLifecycleCallbacks) list[i];
			callback.onActivityResumed(activity);

		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Object[] list = snapshotCallbacks();
		if (list == null) return;
		for (int i = 0 ; i < list.length ; i++) {
			ActivityLifecycleCallbacks callback = (ActivityLifecycleCallbacks) list[i];
			callback.onActivityPaused(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Object[] list = snapshotCallbacks();
		if (list == null) return;
		for (int i = 0 ; i < list.length ; i++) {
			ActivityLifecycleCallbacks callback = (ActivityLifecycleCallbacks) list[i];
			callback.onActivityStopped(activity);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Object[] list = snapshotCallbacks();
		if (list == null) return;
		for (int i = 0 ; i < list.length ; i++) {
			ActivityLifecycleCallbacks callback = (ActivityLifecycleCallbacks) list[i];
			callback.onActivitySaveInstanceState(activity, outState);
		}
	}

	/**
	 * Follows the same snapshot-and-forward pattern as the other events; callbacks are called in
	 * the list's order at the moment of the snapshot.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		Object[] list = snapshotCallbacks();
		if (list == null) return;
		for (int i = 0 ; i < list.length ; i++) {
			ActivityLifecycleCallbacks callback = (ActivityLifecycleCallbacks) list[i];
			callback.onActivityDestroyed(activity);
		}
	}
}
