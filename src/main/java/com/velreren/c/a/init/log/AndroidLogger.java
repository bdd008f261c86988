/*
 * Default LogSink that writes to Android's debug log only while its static enabled flag is true,
 * joining the message parts into one string.
 */
package com.velreren.c.a.init.log;

import android.util.Log;

class AndroidLogger implements LogSink {

    private static boolean enabled;

    /**
     * One builder per thread, so concurrent log calls never share a buffer; each thread reuses and
     * clears its own builder instead of allocating a new one.
     */
    private ThreadLocal<StringBuilder> builders = new ThreadLocal<StringBuilder>() {
        protected StringBuilder createBuilder() {
            return new StringBuilder();
        }

        @Override
        protected StringBuilder initialValue() {
            return createBuilder();
        }
    };

    /**
     * A null array gives "", and zero elements also give "". A single element goes through
     * String.valueOf, so a lone null prints "null". Otherwise the non-null parts are concatenated
     * without separators, so ("id=", null, 7) gives "id=7".
     */
    private String join(Object... args) {
        if (args == null) {
            return "";
        } else if (args.length == 1) {
            return String.valueOf(args[0]);
        } else {
            StringBuilder builder = builders.get();
            if (builder == null) {
                builder = new StringBuilder();
            } else {
                builder.setLength(0);
            }
            for (Object arg : args) {
                if (arg == null) {
                    continue;
                }
                // A part whose toString throws is dropped instead of failing the whole log call.
                try {
                    builder.append(String.valueOf(arg));
                } catch (Exception ignored) {
                }
            }
            return builder.toString();
        }
    }

    @Override
    public void log(String tag, Object... msg) {
        if (isEnabled()) {
            Log.d(tag, join(msg));
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
