/*
 * Only BATCH pingbacks are grouped by url when a batch is flushed.
 */
package org.velreren.android.pingback;

/** Whether an accumulated pingback may travel in one request with others. */
public enum PbBatchSupport {
    BATCH,
    NO_BATCH
}
