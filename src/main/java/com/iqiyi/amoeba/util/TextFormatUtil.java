/*
 * Formats file counts and remaining times for transfer screens.
 */
package com.iqiyi.amoeba.util;

import android.content.Context;

import com.iqiyi.amoeba.common.R;

import java.util.Locale;

/**
 * Texts shown with transfers.
 */
public class TextFormatUtil {
    /**
     * "1 file", "3 files".
     */
    public static String getFileCountText(Context context, int count) {
        return context.getResources().getQuantityString(R.plurals.file_count, count, count);
    }

    /**
     * Time left at the current speed (bytes per second), as "m:ss" or "h:mm:ss"; "--:--" while
     * nothing moves.
     */
    public static String formatEstimatedTime(Context context, long total, long progress, long speed) {
        if (speed <= 0) {
            return context.getString(R.string.estimated_time_unknown);
        }
        // Rounds up: 2500 bytes left at 1000 per second gives 3 seconds, or "0:03". Progress past
        // the total clamps to 0, and 4000 seconds gives "1:06:40".
        long seconds = (Math.max(total - progress, 0) + speed - 1) / speed;
        if (seconds >= 3600) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
