/*
 * Carries a response ready for parsing together with its cache metadata: status, headers,
 * validators, timestamp and ttl.
 */
package org.velreren.net2.network;

import java.io.InputStream;
import java.util.Map;

/**
 * What the network returned for a request, ready to parse: the body bytes, or for a stream
 * request the open stream (in data and stream).
 */
public class NetworkRequestInfo {
    public int statusCode;
    public byte[] body;
    public InputStream stream;
    public Object data;
    public Map<String, String> headers;
    public long timestamp;
    /**
     * -1 is the value left in place when no ttl has been assigned.
     */
    public long ttl = -1L;
    public String etag;
    public String lastModified;
    public String cacheKey;

    /**
     * 2xx and 3xx statuses count as success.
     */
    public boolean isSuccess() {
        // For example, 200 and 304 count as success; 199 and 404 do not.
        return statusCode >= 200 && statusCode < 400;
    }
}
