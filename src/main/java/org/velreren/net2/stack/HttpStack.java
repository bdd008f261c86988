/*
 * Contract for one HTTP attempt: it sends a Request with extra headers and returns the raw
 * NetworkResponse, or fails with an IOException.
 */
package org.velreren.net2.stack;

import java.io.IOException;
import java.util.Map;

import org.velreren.net2.Request;
import org.velreren.net2.response.NetworkResponse;

/**
 * Performs one HTTP attempt of a request, with extra headers.
 */
public interface HttpStack {
    NetworkResponse performRequest(Request<?> request, Map<String, String> headers) throws IOException;
}
