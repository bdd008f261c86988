/*
 * Adapts text parsers to the byte and stream forms of ResponseParser. Both forms decode into a
 * String using the given charset name, then call the abstract parse(String, String).
 */
package org.velreren.net2.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A parser of text responses: bytes and streams are decoded with the response charset and
 * handed to parse(String, String).
 */
public abstract class ResponseTypeParser<T> implements ResponseParser<T> {

    public abstract T parse(String text, String charset);

    @Override
    public boolean isValid(T value) {
        // A null parse result counts as invalid; any other value passes.
        return value != null;
    }

    @Override
    public T parse(byte[] data, String charset) {
        try {
            return parse(new String(data, charset), charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads the stream to its end, closes it and parses the text.
     */
    public T parseStream(InputStream stream, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            stream.close();
            // toString's UnsupportedEncodingException is an IOException, so a bad charset here
            // becomes an IllegalStateException, just like a read failure.
            return parse(out.toString(charset), charset);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
