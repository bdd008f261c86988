/*
 * Sends a string as a text body, encoded in BaseRequest's charset.
 */
package org.velreren.net2.body;

import java.nio.charset.Charset;

import okhttp3.MediaType;

import org.velreren.net2.request.BaseRequest;

/**
 * A text body, sent as text/plain unless the content type is changed.
 */
public class StringBody extends BaseRequest<String> {

    public StringBody(String text) {
        this(text, "text/plain");
    }

    protected StringBody(String text, String mimeType) {
        params = text;
        bodyText = text;
        // charset already holds BaseRequest's UTF-8 default here, so the result is, for example,
        // text/plain; charset=UTF-8.
        contentType = mimeType + "; charset=" + charset;
    }

    @Override
    public okhttp3.RequestBody buildBody() {
        return okhttp3.RequestBody.create(MediaType.parse(getContentType()), bodyText.getBytes(Charset.forName(getCharset())));
    }
}
