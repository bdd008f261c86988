/*
 * Listener that is handed the Request once that request has finished.
 */
package org.velreren.net2.core;

import org.velreren.net2.Request;

public interface RequestFinishedListener {
    void onFinished(Request<?> request);
}
