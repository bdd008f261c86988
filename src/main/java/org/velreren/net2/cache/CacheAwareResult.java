/*
 * Lets a parsed result receive the time its cached copy was stored.
 */
package org.velreren.net2.cache;

/**
 * A parsed result that wants to know when its cached copy was stored.
 */
public interface CacheAwareResult {
    void setCacheTimestamp(long cacheTimestamp);
}
