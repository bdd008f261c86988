/*
 * Adds a text-based parse that, unlike the byte form, may throw any exception.
 */
package com.velreren.net.api.parser;

import com.velreren.net.api.ResponseParser;

/**
 * A parser that can also take the response as text.
 */
public interface TypedResponseParser<T> extends ResponseParser<T> {
    T parse(String text, String charset) throws Exception;
}
