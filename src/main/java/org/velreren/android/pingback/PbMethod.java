/*
 * The HTTP method a single pingback uses; batches always use POST.
 */
package org.velreren.android.pingback;

public enum PbMethod {
    GET,
    POST
}
