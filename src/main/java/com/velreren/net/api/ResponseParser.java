/*
 * Each request supplies its own conversion of the response body through this single method.
 */
package com.velreren.net.api;

/**
 * Turns the response bytes (and the response charset) into the result.
 */
public interface ResponseParser<T> {
    T parse(byte[] data, String charset);
}
