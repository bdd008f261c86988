/*
 * IMMEDIATELY falls to the queue's default branch and is sent as soon as it is handled.
 */
package org.velreren.android.pingback;

/** When a pingback is sent: at once, with the next batch, or after its delay. */
public enum PbSendPolicy {
    IMMEDIATELY,
    ACCUMULATE,
    DELAY
}
