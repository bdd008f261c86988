/*
 * Response helpers: one reads the charset from a header map, the other copies a
 * NetworkRequestInfo's fields one by one into a new Cache.CacheEntry.
 */
package org.velreren.net2.utils;

import java.util.Map;

import org.velreren.net2.cache.Cache;
import org.velreren.net2.network.NetworkRequestInfo;

public class ResponseUtils {

    /**
     * The charset named in the Content-Type header, UTF-8 when there is none.
     */
    public static String parseHeaders(Map<String, String> headers) {
        // The key is looked up exactly as "Content-Type". A null map, or no such entry, falls
        // through to UTF-8.
        String contentType = headers != null ? headers.get("Content-Type") : null;
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                // Example: "text/html; charset=ISO-8859-1" splits into "text/html" and
                // "charset=ISO-8859-1". The second gives the pair charset / ISO-8859-1. The limit
                // of 2 keeps any further '=' inside the value.
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return "UTF-8";
    }

    public static Cache.CacheEntry toCacheEntry(NetworkRequestInfo response) {
        Cache.CacheEntry entry = new Cache.CacheEntry();
        entry.data = response.body;
        entry.etag = response.etag;
        entry.lastModified = response.lastModified;
        entry.serverDate = response.timestamp;
        entry.ttl = response.ttl;
        entry.responseHeaders = response.headers;
        return entry;
    }
}
