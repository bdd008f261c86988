/*
 * Parses response bytes in a given charset into T, and judges whether a parsed value is usable.
 */
package org.velreren.net2.parser;

/**
 * Turns a response body into the result type.
 */
public interface ResponseParser<T> {
    boolean isValid(T value);

    T parse(byte[] data, String charset);
}
