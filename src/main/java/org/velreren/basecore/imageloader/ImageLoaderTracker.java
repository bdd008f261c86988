/*
 * Measures how long successful image loads take and keeps a running average for each of the levels
 * 256, 512 and 768. markStart records the start time under the key's MD5 hex digest. markEnd
 * removes that entry and, on success, adds the elapsed milliseconds into the average for the
 * level. Both methods lock startTimes.
 */
package org.velreren.basecore.imageloader;

import android.os.SystemClock;
import android.util.Log;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ImageLoaderTracker {

    private boolean debug = false;

    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Keeps start times in insertion order; when a put brings the size to 1000, the eldest entry
     * is evicted, so keys that never reach markEnd cannot pile up.
     */
    private final Map<String, Long> startTimes = new LinkedHashMap<String, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() >= 1000;
        }
    };

    private volatile float avgCost512 = 0;
    private volatile float avgCost768 = 0;
    private volatile float avgCost256 = 0;

    private volatile int count512 = 0;
    private volatile int count768 = 0;
    private volatile int count256 = 0;

    // 计算MD5
    private static String md5(String url) {
        // Each digest byte becomes two lowercase hex digits, high nibble first, giving 32
        // characters; on any exception the input string is returned unchanged.
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.reset();
            mDigest.update(url.getBytes("UTF-8"));
            byte[] md = mDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte m : md) {
                sb.append(HEX_DIGITS[(m>>4)&0xf]);
                sb.append(HEX_DIGITS[m&0xf]);
            }
            url = sb.toString();
        } catch (Exception e) {

        }
        return url;
    }

    public void markStart(String key, int vipLevel) {
        key = md5(key);
        synchronized (startTimes) {
            // Only the first start for a key counts; a repeated markStart before markEnd keeps the
            // earlier time.
            if (!startTimes.containsKey(key)) {
                startTimes.put(key, SystemClock.elapsedRealtime());
            }
        }
    }

    public void markEnd(String key, boolean success, int vipLevel) {
        key = md5(key);

        synchronized (startTimes) {
            Long startTime = startTimes.get(key);

            if (startTime != null) {
                startTimes.remove(key);
            }

            if (success && startTime != null) {
                long duration = SystemClock.elapsedRealtime() - startTime;

                if (vipLevel == 512) {
                    count512++;
                    // Incremental mean: after one sample averaging 100, a 200 ms load gives
                    // 100*1/2 + 200/2 = 150. Levels other than 256, 512 and 768 are not recorded.
                    avgCost512 = avgCost512 * (count512 - 1) / count512 + duration * 1f / count512;
                    if (debug && count512 % 50 == 0) {
                        Log.e("ImageLoaderTracker", avgCost512 + "");
                    }
                } else if (vipLevel == 768) {
                    count768++;
                    avgCost768 = avgCost768 * (count768 - 1) / count768 + duration * 1f / count768;
                } else if (vipLevel == 256) {
                    count256++;
                    avgCost256 = avgCost256 * (count256 - 1) / count256 + duration * 1f / count256;
                }
            }
        }
    }
}
