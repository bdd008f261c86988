/*
 * Base of the concrete bodies. It holds the params, text, content type and charset that subclasses
 * fill in. It implements toRequestBody as a call to buildBody, so subclasses implement only
 * buildBody.
 */
package org.velreren.net2.request;

import org.velreren.net2.body.RequestBody;

/**
 * A body built from params of type P; subclasses build the OkHttp body.
 */
public abstract class BaseRequest<P> extends RequestBody {
    protected P params;
    protected String bodyText;
    protected String contentType;
    /**
     * This default is already in place when a subclass constructor body runs.
     */
    protected String charset = "UTF-8";

    public abstract okhttp3.RequestBody buildBody();

    @Override
    public okhttp3.RequestBody toRequestBody() {
        return buildBody();
    }

    @Override
    public void setContentType(String contentType) {
        // Replaces the whole content type string, including any charset parameter in it.
        this.contentType = contentType;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public String getBodyString() {
        return bodyText;
    }
}
