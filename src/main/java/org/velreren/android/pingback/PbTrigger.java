/*
 * Only ADD goes through policy handling; the other triggers send at once.
 */
package org.velreren.android.pingback;

/** Why the queue handles a pingback: newly added, its retry or delay came due, or it was loaded from storage. */
public enum PbTrigger {
    ADD,
    SCHEDULED,
    STORAGE
}
