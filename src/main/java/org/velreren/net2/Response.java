package org.velreren.net2;

import org.velreren.net2.cache.CacheAwareResult;
import org.velreren.net2.cache.Cache.CacheEntry;
import org.velreren.net2.exception.NetworkError;

/**
 *  网络请求结果
 */
public class Response<T> {
    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Success depends only on the error being absent. The status code is not checked.
        return error == null;
    }
    /**
     * Returns a successful response containing the parsed result.
     */
    public static <T> Response<T> success(T result, CacheEntry cacheEntry, int statusCode, long timestamp,long ttl,String etag,
                                          String lastModified,String cacheKey) {
        return new Response<T>(result, cacheEntry, statusCode, timestamp,ttl,etag,lastModified,cacheKey);
    }

    /**
     * Returns a failed response containing the given error.
     */
    public static <T> Response<T> error(NetworkError error, int statusCode) {
        // Without a cache key, the failed response carries a null cacheKey.
        return new Response<T>(error, statusCode,null);
    }

    public static <T> Response<T> error(NetworkError error, int statusCode,String cacheKey) {
        return new Response<T>(error, statusCode, cacheKey);
    }

    /** Parsed response, or null in the case of error. */
    public final T result;

    /** Cache metadata for this response, or null in the case of error. */
    public final CacheEntry cacheEntry;

    /** Detailed error information, or null in the case of success. */
    public final NetworkError error;

    /**
     * This is -1 when the request failed by throwing rather than with an HTTP status.
     */
    public final int statusCode;
    /**
     * 缓存命中标记
     **/
    public boolean cacheHit = false;

    /**
     * 缓存刷新标记
     */
    public boolean refreshed = false;

    /**
     * 响应时间戳
     */
    public final long timestamp;
    /**
     * 缓存有效时间
     */
    public long ttl = -1L;
    /**
     * Etag
     */
    public String etag = null;

    public String lastModified = null;

    public String cacheKey = null;


    public  void setCacheTimestamp(long cacheTimestamp){
        // Only results that implement CacheAwareResult take the timestamp. For any other result,
        // or a null one, this does nothing.
        if(result != null && result instanceof CacheAwareResult){
            if(NetLog.DEBUG) {
                NetLog.debug("Response setCacheTimestame:" + cacheTimestamp);
            }
            ((CacheAwareResult)result).setCacheTimestamp(cacheTimestamp);
        }
    }
    /**
     * Constructs a successful response.
     *
     * @param result Parsed response
     * @param cacheEntry Cache metadata for this response
     */
    private Response(T result, CacheEntry cacheEntry, int statusCode, long timestamp,long ttl,String etag,String lastModified,String cacheKey) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
        this.statusCode = statusCode;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.etag = etag;
        this.lastModified = lastModified;
        this.cacheKey = cacheKey;
    }

    /** Constructs a failed response. */
    private Response(NetworkError error, int statusCode,String cacheKey) {
        // A failed response has a null result and cache entry, timestamp 0, ttl -1, and null etag
        // and lastModified.
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
        this.statusCode = statusCode;
        this.timestamp = 0L;
        this.cacheKey = cacheKey;
    }

}
