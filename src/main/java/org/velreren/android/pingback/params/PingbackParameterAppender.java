/*
 * Has one method, which receives the pingback to add parameters to and returns a boolean.
 */
package org.velreren.android.pingback.params;

import org.velreren.android.pingback.Pingback;

/** Adds parameters to a pingback before it is sent. */
public interface PingbackParameterAppender {
    boolean appendParameter(Pingback pingback);
}
