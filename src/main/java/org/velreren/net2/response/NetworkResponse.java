/*
 * Holds what one HttpStack attempt returned. The status code is fixed at construction. The body
 * stream, content type, headers and final url are public and assignable, and the OkHttp protocol
 * and request are kept alongside.
 */
package org.velreren.net2.response;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;

/**
 * The raw response of an HttpStack; content is the unread body stream.
 */
public class NetworkResponse {
    public final int statusCode;
    public InputStream content;
    public MediaType contentType;
    public Map<String, String> headers;
    /**
     * headers holds one string per name, while rawHeaders keeps every value of each name.
     */
    public Map<String, List<String>> rawHeaders;
    public String finalUrl;
    private Protocol protocol;
    private Request request;

    public NetworkResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
