/*
 * Abstract body of a net2 request that converts itself to an OkHttp body and carries a content
 * type and charset. getBodyString defaults to null, and BaseRequest overrides it with its text.
 */
package org.velreren.net2.body;

/**
 * The body of a net2 request: converts itself to an OkHttp body and carries its content type.
 */
public abstract class RequestBody {
    public abstract okhttp3.RequestBody toRequestBody();

    public abstract void setContentType(String contentType);

    public abstract String getContentType();

    public abstract void setCharset(String charset);

    public abstract String getCharset();

    /**
     * The body as text, or null when it has none.
     */
    public String getBodyString() {
        return null;
    }
}
