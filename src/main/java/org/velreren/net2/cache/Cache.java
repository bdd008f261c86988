/*
 * Declares the response cache type. CacheEntry holds the stored bytes of one response plus its
 * validators, server date, ttl and headers.
 */
package org.velreren.net2.cache;

import java.util.Map;

/**
 * Cache of responses; CacheEntry is the cache metadata of one response.
 */
public interface Cache {

    class CacheEntry {
        public byte[] data;
        public String etag;
        public String lastModified;
        public long serverDate;
        public long ttl;
        public Map<String, String> responseHeaders;
    }
}
