/*
 * A single method taking a Context, so a lambda can implement it.
 */
package com.velreren.net.api;

import android.content.Context;

/**
 * The set-up HttpManager.init runs.
 */
public interface RequestSpec {
    void run(Context context);
}
