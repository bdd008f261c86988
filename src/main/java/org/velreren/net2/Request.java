/*
 * Describes one HTTP request and the Builder that assembles it. Builder.build normalizes the
 * settings, and the constructor copies them into Request. enqueue stores a callback and hands the
 * request to DnsManager to run. perform runs it on the calling thread and parses the result with
 * parseNetworkResponse. Results go out through deliverResponse or notifyError, which first pass
 * them to DnsManager's interceptor listeners and then to the callback. Requests order themselves
 * by priority and then by sequence, so setSequence must be called before any comparison.
 */
package org.velreren.net2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.velreren.net2.body.FormBody;
import org.velreren.net2.body.RequestBody;
import org.velreren.net2.cache.Cache.CacheEntry;
import org.velreren.net2.callback.ResponseCallback;
import org.velreren.net2.callback.ResponseCallbackWithResponse;
import org.velreren.net2.callback.ResponseCallbackWithResult;
import org.velreren.net2.core.RequestFinishedListener;
import org.velreren.net2.core.RequestInterceptorListener;
import org.velreren.net2.exception.NetworkError;
import org.velreren.net2.hook.ResponseParserHook;
import org.velreren.c.h.metrics.NetworkEvent;
import org.velreren.c.metrics.MetricsListener;
import org.velreren.c.metrics.MetricsRecorder;
import org.velreren.net2.network.NetworkRequestInfo;
import org.velreren.net2.parser.ResponseParser;
import org.velreren.net2.parser.ResponseTypeParser;
import org.velreren.net2.retry.RetryPolicy;
import org.velreren.net2.stack.Interceptor;
import org.velreren.net2.utils.ResponseUtils;

/**
 * Implements raw Comparable, so compareTo casts its argument to Request, and comparing against any
 * other type throws ClassCastException.
 */
public class Request<T> implements Comparable {

    //region [类/属性]
    /**
     * 事件记录
     */
    private final NetLog.EventLog eventLog = new NetLog.EventLog();

    /**
     * Request method of this request.  Currently supports GET, POST, PUT, DELETE, and HEAD.
     */
    private final Method2 method;
    /**
     * Whether or not responses to this request should be cached.
     */
    private boolean cacheable = false;
    /**
     * 缓存使用模式
     */
    private CacheMode cacheMode;
    /**
     * 超时重试策略
     */
    private RetryPolicy retryPolicy;
    /**
     * 请求优先级
     */
    private Priority priority;
    /**
     * 请求的header
     */
    private Map<String, String> headers;
    /**
     * 请求的url
     */
    private String url;
    /**
     * 原始url
     */
    private String originalUrl;
    /**
     * url中host的hash
     */
    private final int urlHash;
    /**
     * 请求队列的序列号
     */
    private Integer sequence;
    /**
     * 回调的执行线程loop
     */
    private Looper looper;
    /**
     * 请求结束监听器
     */
    private RequestFinishedListener listener;
    /**
     * 请求结果回调
     */
    private ResponseCallback<T> callback;
    /**
     * 缓存键
     */
    private String cacheKey;
    /**
     * 缓存有效时间
     */
    private long cacheExpiration;
    /**
     * 解析响应结果的类型
     */
    private Class<T> responseType;
    /**
     *  请求是否被取消了
     */
    private boolean canceled = false;
    /**
     *  请求是否处理完成了
     */
    private boolean finished = false;
    /**
     * 是否成功发送了
     */
    private boolean delivered;
    /**
     * 结果是否来自缓存
     */
    private boolean fromCache;
    /**
     * 是否允许重试
     */
    private boolean retriable;

    /**
     * Set only through Builder.markSkipCacheRead; this class only exposes it through
     * isSkipCacheRead.
     */
    private boolean skipCacheRead;
     /**
     * 缓存实体
     */
    private CacheEntry cacheEntry = null;
    /**
     * 封装请求参数
     */
    private RequestBody requestBody;
    /**
     * 内部参数
     */
    private String tag = "";
    /**
     * 所属的业务模块
     */
    private String module = "";
    /**
     * Starts as DEFAULT and is then overwritten with the builder's value in the constructor.
     */
    private InterruptMode interruptMode = InterruptMode.DEFAULT;
    /**
     * 重试次数
     */
    private int retryCount;
    /**
     * Copied from the builder and only handed out through getInterceptor; this class never invokes
     * it.
     */
    private Interceptor interceptor = null;
    /**
     * Copied from Builder.parserHook and returned by getParser; parseNetworkResponse uses
     * responseParser instead.
     */
    private ResponseParserHook parser = null;
    /**
     * http统计信息
     */
    private NetworkEvent statistics = null;
    /**
     * 网络监控信息
     */
    private MetricsRecorder netMonitor = null;
    /**
     * 响应结果解析器
     */
    private ResponseParser<T> responseParser;
    /**
     * 请求扩充的参数
     */
    private Map<String, String> extraParams;
    //endregion

    Request(Builder<T> builder, Class<T> responseType) {
        method = builder.method;
        this.url = builder.url;
        retryPolicy = builder.retryPolicy;
        cacheMode = builder.cacheMode;
        this.originalUrl = builder.originalUrl;
        // The hash is taken once from the URL at construction, so a later setUrl call leaves
        // urlHash unchanged.
        urlHash = hostHash(url);
        priority = builder.priority;
        // Keeps the builder's own map object, so headers added here through addHeader also appear
        // in the builder and in any other Request built from it.
        this.headers = builder.headers;
        this.responseType = responseType;
        cacheKey = builder.cacheKey;
        cacheExpiration = builder.cacheExpiration;
        cacheable = builder.cacheable;
        // Callbacks are tied to the looper of the constructing thread, and fall back to the main
        // looper when that thread has none.
        looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        delivered = false;
        fromCache = builder.fromCache;
        retriable = builder.retriable;
        skipCacheRead = builder.skipCacheRead;
        this.responseParser = builder.responseParser;
        this.extraParams = builder.extraParams;
        interruptMode = builder.interruptMode;
        retryCount = 0;
        // addHeader never overwrites an existing header, so a Connection header the caller
        // supplied beats the keepAlive default. The name match is case-sensitive.
        addHeader("Connection", builder.keepAlive ? "Keep-Alive" : "close");
        interceptor = builder.interceptor;
        parser = builder.parserHook;
        requestBody = builder.requestBody;
        // The listener is null when DnsManager has no metrics factory; a MetricsRecorder is
        // created either way.
        MetricsListener metricsListener = DnsManager.getInstance().getMetricsFactory() != null ? DnsManager.getInstance().getMetricsFactory().getListener() : null;
        netMonitor = new MetricsRecorder(this, metricsListener);
    }

    /**
     * Returns the String hashCode of the URL's host. An empty URL, or one whose parsed Uri has no
     * host (such as a bare relative path), gives 0.
     */
    private static int hostHash(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String host = uri.getHost();
                if (host != null) {
                    return host.hashCode();
                }
            }
        }
        return 0;
    }

    /**
     * Ignores an empty name or value and never replaces a header that is already set, so the first
     * value stored for a name is kept.
     */
    public void addHeader(String name, String value) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value) && headers.get(name) == null) {
            headers.put(name, value);
        }
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * An empty URL is logged and dropped, and the callback is never invoked. The callback is
     * stored before handing off so it is in place when results arrive.
     */
    public void enqueue(ResponseCallback<T> callback) {
        if (TextUtils.isEmpty(url)) {
            NetLog.error("request url is empty, so discard this request");
            return;
        }
        this.callback = callback;
        eventLog.begin(getUrl());
        DnsManager.getInstance().enqueue(this);
    }

    /**
     * Runs on the caller's thread and always returns a Response unless the URL is empty, in which
     * case it returns null. The event log is enabled here for this request only.
     */
    public Response<T> perform() {
        if (TextUtils.isEmpty(url)) {
            NetLog.error("request url is empty, so discard this request");
            return null;
        }
        Response<T> response = null;
        eventLog.setEnabled(true);
        eventLog.begin(getUrl());
        try {
            NetworkRequestInfo requestInfo = DnsManager.getInstance().execute(this);
            if (requestInfo.isSuccess()) {
                response = parseNetworkResponse(requestInfo);
            } else {
                // A non-success result becomes an error that keeps the network status code and
                // cache key.
                response = Response.error(new NetworkError(requestInfo), requestInfo.statusCode, requestInfo.cacheKey);
            }
        } catch (NetworkError e) {
            // A thrown NetworkError, or any other exception wrapped in one, gets status -1 and no
            // cache key.
            response = Response.error(e, -1);
        } catch (Exception e2) {
            NetworkError error = new NetworkError(e2);
            response = Response.error(error, -1);
        }
        // Each interceptor listener sees either the parsed response or its error, never both.
        ArrayList<RequestInterceptorListener> listeners = DnsManager.getInstance().getInterceptorListeners();
        if (listeners != null) {
            for (RequestInterceptorListener listener : listeners) {
                if (response.error == null) {
                    listener.intercept(this, response, null);
                } else {
                    listener.intercept(this, null, response.error);
                }
            }
        }
        return response;
    }

    /**
     * Chooses how to parse. An InputStream type takes the raw data unparsed. An explicit
     * ResponseTypeParser reads the stream, and any other explicit parser reads the body. With no
     * explicit parser, DnsManager supplies one for responseType, which reads the stream for String
     * or JSONObject when it is a ResponseTypeParser and the body otherwise.
     */
    public Response<T> parseNetworkResponse(NetworkRequestInfo response) {
        Object parsedRes = null;
        if (isStreamRequest()) {
            parsedRes = response.data;
        } else {
            if (responseParser != null) {
                // With responseParser set, isDefaultParserType is true exactly when it is a
                // ResponseTypeParser, so the cast below matches this check.
                if(!isDefaultParserType()){
                    parsedRes = responseParser.parse(response.body, ResponseUtils.parseHeaders(response.headers));
                }else {
                    ResponseTypeParser<T> streamParser = (ResponseTypeParser<T>) responseParser;
                    parsedRes = streamParser.parseStream(response.stream, ResponseUtils.parseHeaders(response.headers));
                }
            } else {
                ResponseParser<T> parser = DnsManager.getInstance().getParser(null, responseType);
                if (isDefaultParserType() && parser instanceof ResponseTypeParser) {
                    ResponseTypeParser<T> streamParser = (ResponseTypeParser<T>) parser;
                    parsedRes = streamParser.parseStream(response.stream, ResponseUtils.parseHeaders(response.headers));
                }else{
                    parsedRes = parser.parse(response.body, ResponseUtils.parseHeaders(response.headers));
                }
            }
        }
        // The cast is unchecked, so a parser returning the wrong type fails only where the caller
        // reads result.
        return Response.success((T) parsedRes, ResponseUtils.toCacheEntry(response), response.statusCode,
                response.timestamp,response.ttl,response.etag,response.lastModified,response.cacheKey);
    }

    /**
     * Passes the error to DnsManager and returns the same instance, so callers can write throw
     * reportError(e).
     */
    public NetworkError reportError(NetworkError error){
        DnsManager.getInstance().reportError(this,error);
        return error;
    }

    public void setListener(RequestFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * comparePriority unboxes sequence, so it must be set on both requests before they are
     * compared.
     */
    public final void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    public void setDelivered(boolean isDelivered) {
        this.delivered = isDelivered;
    }

    public Method2 getMethod() {
        return method;
    }

    public int getUrlHash() {
        return urlHash;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Package-private; the retry counter starts at 0 in the constructor.
     */
    void setRetryCount(final int retryCount) {
        this.retryCount = retryCount;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Returns "" when no key was set, so callers never see null.
     */
    public String getCacheKey() {
        return cacheKey == null ? "" : cacheKey;
    }

    public long getCacheExpiration() {
        return cacheExpiration;
    }

    public CacheEntry getCacheEntry() {
        return cacheEntry;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getExtraParams(){
        return extraParams;
    }

    /**
     * Builds key=value pairs with URLEncoder, each followed by '&', in map iteration order.
     * Example: {a: "x y"} in UTF-8 gives "a=x+y&". An unknown charset name becomes a
     * RuntimeException.
     */
    public byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    @Override
    public int compareTo(Object other) {
        return comparePriority((Request<T>) other);
    }

    /**
     * Example: HIGH (ordinal 2) against LOW (ordinal 0) gives 0 - 2 = -2, so HIGH sorts first. At
     * equal priority, sequence 5 against 7 gives -2, so the earlier-queued request sorts first.
     */
    public int comparePriority(Request<T> other) {
        Priority left = this.getPriority();
        Priority right = other.getPriority();
        // High-priority requests are "lesser" so they are sorted to the front.
        // Equal priorities are sorted by sequence number to provide FIFO ordering.
        return left == right ?
                this.sequence.intValue() - other.sequence.intValue() :
                right.ordinal() - left.ordinal();
    }

    /**
     * Records only while the static NetLog.EventLog.enabled flag is on; otherwise this is a no-op.
     */
    public void addMarker(String tag) {
        if (NetLog.EventLog.enabled) {
            eventLog.add(tag, Thread.currentThread().getId());
        }
    }

    /**
     * The finished listener is notified first whether or not logging is on. The log entries
     * (statistics, tag, then toString) are always written on the main thread, keeping the calling
     * thread's id.
     */
    public void markError(final String tag) {
        if (listener != null) {
            listener.onFinished(this);
        }
        if (NetLog.EventLog.enabled) {
            final long threadId = Thread.currentThread().getId();
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Off the main thread, post the marking to the main thread.
                Handler mainThread = new Handler(Looper.getMainLooper());
                // Posts the writes and returns, so they happen later on the main thread, not
                // before markError returns.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        addMarker(getStatisticsString());
                        eventLog.add(tag, threadId);
                        eventLog.add(Request.this.toString());
                    }
                });
                return;
            }
            addMarker(getStatisticsString());
            eventLog.add(tag, threadId);
            eventLog.add(toString());
        }
    }

    /**
     * isDefault reports usesDefaultRetry, not the parser type.
     */
    @Override
    public String toString() {
        return "mCanceled:" + (canceled ? "[YES] " : "[NO] ")
                + " url:" + getUrl()
                + " priority:" + getPriority()
                + " seqence:" + sequence
                + " module:" + module
                + " method:" + method.name()
                + " isDefault:" + usesDefaultRetry();
    }

    /**
     * Without a body this defaults to a form-urlencoded UTF-8 type, matching the FormBody that
     * getRequestBody builds from extraParams.
     */
    public String getContentType() {
        if (requestBody == null) {
            return "application/x-www-form-urlencoded; charset=" + "UTF-8";
        } else {
            return requestBody.getContentType();
        }
    }

    public String getBodyString() {
        return requestBody != null ? requestBody.getBodyString() : null;
    }

    /**
     * Builds a FormBody from extraParams lazily and stores it in requestBody, so later calls
     * return the same body. It returns null when there is neither a body nor any params.
     */
    public RequestBody getRequestBody() {
        if (requestBody != null) {
            return requestBody;
        }
        if (extraParams != null && extraParams.size() > 0) {
            requestBody = new FormBody(extraParams);
        }
        return requestBody;
    }

    /**
     * Example: CACHE_AND_NET with key "k" gives true. ONLY_NET, or any mode with an empty or null
     * key, gives false.
     */
    public final boolean shouldReadFromCache() {
        return ((cacheMode == CacheMode.ONLY_CACHE)
                || (cacheMode == CacheMode.CACHE_AND_NET))
                && !TextUtils.isEmpty(cacheKey);
    }

    public final CacheMode getCacheMode() {
        return cacheMode;
    }


    public Priority getPriority() {
        return priority;
    }

    /**
     * Delegates to the retry policy; Builder always starts with a RetryPolicy instance.
     */
    public final int getTimeoutMs() {
        return retryPolicy.getTimeoutMs();
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * A missing policy counts as the default.
     */
    public boolean usesDefaultRetry() {
        return retryPolicy == null || retryPolicy.isDefault();
    }

    public InterruptMode getInterruptMode() {
        return interruptMode;
    }

    /**
     * Only sets the flag; it neither cancels nor notifies anyone.
     */
    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Listeners see the error before the callback does. With no callback, only the listeners are
     * told.
     */
    public void notifyError(NetworkError error) {
        ArrayList<RequestInterceptorListener> listeners = DnsManager.getInstance().getInterceptorListeners();
        if (listeners != null) {
            for (RequestInterceptorListener listener : listeners) {
                listener.intercept(this, null, error);
            }
        }
        if (callback != null) {
            callback.onError(error);
        }
    }

    public Interceptor getInterceptor() {
        return interceptor;
    }

    public ResponseParserHook getParser() {
        return parser;
    }

    /**
     * Empty URLs are ignored. originalUrl and urlHash keep the values set at construction.
     */
    public void setUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
    }

    /**
     * Every listener is called even when response is null, but the callback is skipped for a null
     * response.
     */
    public void deliverResponse(Response<T> response) {
        ArrayList<RequestInterceptorListener> listeners = DnsManager.getInstance().getInterceptorListeners();
        if (listeners != null) {
            for (RequestInterceptorListener listener : listeners) {
                listener.intercept(this, response, null);
            }
        }
        if (callback != null && response != null) {
            try {
                // Checked in this order: a ResponseCallbackWithResult or
                // ResponseCallbackWithResponse gets the whole Response, and any other callback
                // gets only result. Exceptions thrown by the callback are caught and printed, so
                // they do not reach the caller.
                if(callback instanceof ResponseCallbackWithResult){
                    ((ResponseCallbackWithResult) callback).onResponse(response);
                }else if(callback instanceof ResponseCallbackWithResponse){
                    ((ResponseCallbackWithResponse) callback).onResponse(response);
                }else {
                    callback.onSuccess(response.result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public boolean isRetriable() {
        return retriable;
    }

    public boolean isSkipCacheRead() {
        return skipCacheRead;
    }

    /**
     * Returns "" until setStatistics supplies an event.
     */
    public String getStatisticsString() {
        return statistics != null ? statistics.toString() : "";
    }

    public void setStatistics(NetworkEvent event) {
        this.statistics = event;
    }

    /**
     * True when responseParser is a ResponseTypeParser, or when there is no parser and the type is
     * String or JSONObject. parseNetworkResponse then reads the stream instead of the body.
     */
    public boolean isDefaultParserType() {
        return (responseParser != null && (responseParser instanceof ResponseTypeParser))
                || (responseParser == null && (responseType == String.class || responseType == JSONObject.class));
    }

    public MetricsRecorder getNetMonitor() {
        return netMonitor;
    }

    public ResponseParser<T> getResponseParser() {
        return responseParser;
    }

    public Looper getLooper() {
        return looper;
    }

    /**
     * Stream requests skip parsing, and Builder.build forces ONLY_NET caching for them.
     */
    public boolean isStreamRequest(){
        return responseType == InputStream.class;
    }
    //region [枚举/bean]
    public enum InterruptMode {
        /**
         * 默认模式
         */
        DEFAULT,
        ABORT
    }

    /**
     * comparePriority relies on ordinal order, so reordering these constants changes queue order;
     * later constants sort first.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    public enum Method2 {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD
    }

    /**
     * shouldReadFromCache reads the cache only for CACHE_AND_NET and ONLY_CACHE. Builder.setCache
     * clears the key and expiry for ONLY_NET.
     */
    public enum CacheMode {
        ONLY_NET,
        CACHE_AND_NET,
        ONLY_CACHE
    }

    /**
     * Defaults: GET, ONLY_NET, NORMAL priority, retry allowed, keep-alive, and a fresh
     * RetryPolicy. Timeout setters change that policy object in place.
     */
    public static class Builder<T> {

        private String url;
        private String originalUrl;
        private Map<String, String> extraParams;
        private String cacheKey;
        private long cacheExpiration;
        private ResponseParser<T> responseParser;
        private boolean fromCache = false;
        private boolean retriable = true;
        private boolean skipCacheRead = false;
        private InterruptMode interruptMode = InterruptMode.DEFAULT;
        /**
         * Decides whether the constructor adds "Connection: Keep-Alive" or "Connection: close".
         */
        private boolean keepAlive = true;
        private Interceptor interceptor = null;
        private ResponseParserHook parserHook = null;
        private RequestBody requestBody = null;

        /**
         * Request method of this request.  Currently supports GET, POST, PUT, DELETE, and HEAD.
         */
        private Method2 method = Method2.GET;
        /**
         * 缓存使用模式
         */
        private CacheMode cacheMode = CacheMode.ONLY_NET;
        /**
         * Whether or not responses to this request should be cached.
         */
        private boolean cacheable = false;
        /**
         * 超时重试策略
         */
        private RetryPolicy retryPolicy = new RetryPolicy();
        /**
         * 请求优先级
         */
        private Priority priority = Priority.NORMAL;
        /**
         * 字符编码
         */
        private String charset = "UTF-8";
        /**
         * 请求的header
         */
        private Map<String, String> headers = new HashMap<>(3);

        /**
         * originalUrl starts as "" so the first valid setUrl call records it.
         */
        public Builder() {
            fromCache = false;
            retriable = true;
            originalUrl = "";
        }

        /**
         * Sets the flag that Request.isFromCache reports.
         */
        public Builder<T> markCacheOnly() {
            fromCache = true;
            return this;
        }

        /**
         * Non-positive values are ignored, so the RetryPolicy keeps its current connect timeout.
         */
        public Builder<T> setConnectTimeout(int connectTimeout) {
            if (connectTimeout > 0) {
                this.retryPolicy.setConnectTimeout(connectTimeout);
            }
            return this;
        }

        /**
         * Each timeout is applied independently, and any value of zero or less leaves that timeout
         * unchanged.
         */
        public Builder<T> setTimeouts(int connectTimeout, int readTimeout, int writeTimeout) {
            if (connectTimeout > 0) {
                this.retryPolicy.setConnectTimeout(connectTimeout);
            }
            if (readTimeout > 0) {
                this.retryPolicy.setReadTimeout(readTimeout);
            }
            if (writeTimeout > 0) {
                this.retryPolicy.setWriteTimeout(writeTimeout);
            }
            return this;
        }

        /**
         * In debug builds a null or empty URL throws. Otherwise it is logged and stored anyway,
         * and enqueue and perform later discard the request.
         */
        public Builder<T> setUrl(String url) {
            if (null == url) {
                if (NetLog.DEBUG) {
                    throw new NullPointerException("url==null");
                } else {
                    NetLog.error("url==null");
                }
            } else {
                if (url.length() == 0) {
                    if (NetLog.DEBUG) {
                        throw new IllegalArgumentException("url length==0");
                    } else {
                        NetLog.error("url length==0");
                    }
                } else {
                    // The prefix match ignores case, so "WS:" matches too. "wss:" does not match
                    // the "ws:" test, because its third character is 's', not ':'.
                    if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                        url = "http:" + url.substring(3);
                    } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                        url = "https:" + url.substring(4);
                    }
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }
                    // Only the first normalized URL is kept as the original; later calls change
                    // url alone.
                    if (TextUtils.isEmpty(originalUrl)) {
                        this.originalUrl = url;
                    }
                }
            }
            this.url = url;
            return this;
        }

        /**
         * An empty name is ignored, a null or empty value is stored as "", and a repeated name
         * replaces the earlier value.
         */
        public Builder<T> addParam(String name, String value) {
            if (!TextUtils.isEmpty(name)) {
                if (TextUtils.isEmpty(value)) {
                    value = "";
                }
                if (extraParams == null) {
                    extraParams = new HashMap<>();
                }
                extraParams.put(name, value);
            }
            return this;
        }

        /**
         * Replaces the whole map, dropping any headers set before. The given map is later used by
         * the Request directly, and addHeader may add to it.
         */
        public Builder<T> setHeaders(Map<String, String> headers) {
            if (headers != null) {
                this.headers = headers;
            }
            return this;
        }

        /**
         * Replaces any params added earlier through addParam; null is ignored.
         */
        public Builder<T> setParams(Map<String, String> params) {
            if (params != null) {
                extraParams = params;
            }
            return this;
        }


        public Builder<T> markSkipCacheRead() {
            this.skipCacheRead = true;
            return this;
        }

        public Builder<T> setReadTimeout(int readTimeout) {
            if (readTimeout > 0) {
                this.retryPolicy.setReadTimeout(readTimeout);
            }
            return this;
        }

        /**
         * Example: setCache(ONLY_NET, "k", 60) stores key "" and expiry 0. Any other mode keeps
         * the given key and expiry as passed.
         */
        public Builder<T> setCache(CacheMode cacheMode, String key, long cacheExpiration) {
            this.cacheMode = cacheMode;
            this.cacheExpiration = cacheExpiration;
            this.cacheKey = key;
            if (cacheMode == CacheMode.ONLY_NET) {
                this.cacheExpiration = 0;
                this.cacheKey = "";
            }
            return this;
        }

        public Builder<T> setMethod(Method2 method) {
            this.method = method;
            return this;
        }

        public Builder<T> setResponseParser(ResponseParser<T> responseParser) {
            this.responseParser = responseParser;
            return this;
        }

        public Builder<T> setRequestBody(RequestBody body) {
            this.requestBody = body;
            return this;
        }

        public Builder<T> setInterceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        /**
         * An InputStream type forces ONLY_NET, so streams are never cache-keyed. Each call creates
         * a new Request that shares this builder's headers and params maps.
         */
        public Request<T> build(Class<T> clazz) {
            if(clazz == InputStream.class) {
               setCache(CacheMode.ONLY_NET, "", 0);
            }
            return new Request<>(this, clazz);
        }

        /**
         * bypass retry
         */
        public Builder<T> disableRetry() {
            // Clears the retriable flag, which is kept separately from the RetryPolicy's enabled
            // setting.
            this.retriable = false;
            return this;
        }

        /**
         * Changes the shared RetryPolicy object in place; skipped when the policy is null.
         */
        public Builder<T> setRetryEnabled(boolean enabled) {
            if (this.retryPolicy != null) {
                this.retryPolicy.setEnabled(enabled);
            }
            return this;
        }

        /**
         * Passes the count straight to the policy without checking its range.
         */
        public Builder<T> setMaxRetries(int maxRetries) {
            if (this.retryPolicy != null) {
                this.retryPolicy.setMaxRetries(maxRetries);
            }
            return this;
        }


    }
//endregion

}
