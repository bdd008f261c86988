/*
 * A follow-up request's time and url. toString gives, for example, "1200 /next".
 */
package org.velreren.c.h.metrics;

/**
 * One redirect or retry request that followed the first one.
 */
public class FollowUpRecord {
    public long timestamp;
    public String url;

    @Override
    public String toString() {
        return timestamp + " " + url;
    }
}
