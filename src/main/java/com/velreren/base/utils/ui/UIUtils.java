/*
 * Density conversion that uses the system resources, not any app context.
 */
package com.velreren.base.utils.ui;

import android.content.res.Resources;

public final class UIUtils {
    private UIUtils() {
    }

    /** dp to pixels at the screen's density, rounded. */
    public static int dip2px(float dp) {
        // For example, 1 dp at density 1.5 gives 1.5, which rounds to 2.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
