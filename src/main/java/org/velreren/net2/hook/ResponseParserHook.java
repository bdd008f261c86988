/*
 * Hook that takes a RequestInfo and returns the url string to request.
 */
package org.velreren.net2.hook;

import org.velreren.c.h.client.RequestInfo;

/**
 * Rewrites a request just before it is sent: returns the url to use.
 */
public interface ResponseParserHook {
    String parse(RequestInfo info);
}
