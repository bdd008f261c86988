/*
 * Every request goes through one shared instance. enqueue stamps a sequence number and hands the
 * request to the execute pool, where execute runs each network attempt on that worker thread. The
 * resulting NetworkRequestInfo then moves to the complete pool for its status check and parsing,
 * and the result or error is posted to the request's own looper. execute can also be called
 * directly, and then it blocks the caller. dispatch has to run before either path, because the
 * stack and both pools are assigned only there; a later call to dispatch replaces them.
 */
package org.velreren.net2;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.c.dns.DnsCallback;
import org.velreren.c.h.client.OkHttpStackFactory;
import org.velreren.c.metrics.MetricsListenerProvider;
import org.velreren.c.pingback.PingbackThreadPool;
import org.velreren.net2.core.RequestInterceptorListener;
import org.velreren.net2.exception.NetworkError;
import org.velreren.net2.monitor.metrics.MetricsListener;
import org.velreren.net2.network.NetworkRequestInfo;
import org.velreren.net2.parser.ResponseParser;
import org.velreren.net2.parser.ResponseTypeParser;
import org.velreren.net2.response.NetworkResponse;
import org.velreren.net2.stack.HttpStack;

/**
 * The request dispatcher: dispatch sets up the HTTP stack and the pools from a Config; execute
 * runs a request with its retries on the calling thread; enqueue runs it on the execute pool,
 * parses on the complete pool and delivers on the request's looper.
 */
public class DnsManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final DnsManager instance = new DnsManager();
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the size limit of the okhttp Cache that dispatch builds
     * only when Config.cacheDir is set.
     */
    private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * incrementAndGet gives the first enqueued request the number 1 and keeps numbers unique
     * across threads.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    /**
     * getInterceptorListeners returns this same list, so callers register listeners by adding to
     * it directly.
     */
    private final ArrayList<RequestInterceptorListener> interceptorListeners = new ArrayList<>();
    private MetricsListenerProvider metricsFactory;
    private HttpStack stack;
    private ThreadPoolExecutor executePool;
    private ThreadPoolExecutor completePool;

    public static DnsManager getInstance() {
        return instance;
    }

    public synchronized void dispatch(Context context, Config config) {
        // NetLog.DEBUG is static, so the last dispatch call decides logging for every request.
        NetLog.DEBUG = config.debug;
        // Config.retries defaults to 0 and is always passed on, so it replaces the builder's
        // default of 1. A null cacheDir gives a null cache, meaning no HTTP cache.
        NetworkConfig.Builder networkConfig = new NetworkConfig.Builder()
                .setDnsCallback(config.dnsCallback)
                .setEventListener(config.metricsListener)
                .setRetries(config.retries)
                .setFollowRedirects(config.followRedirects)
                .setClientExtension(config.cacheDir != null ? new okhttp3.Cache(config.cacheDir, HTTP_CACHE_SIZE) : null);
        stack = new OkHttpStackFactory().createHttpStack(context, networkConfig);
        // The execute pool belongs to the PingbackThreadPool singleton; this class only sizes it
        // (2 core and 4 max by default) and keeps a reference.
        PingbackThreadPool.getInstance().initPools(config.executeCore, config.executeMax);
        executePool = PingbackThreadPool.getInstance().getPingbackExecutor();
        // With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor adds no threads beyond its
        // core size, so with the defaults, parsing runs on one thread. The constructor throws
        // IllegalArgumentException if completeMax is below completeCore or is not positive.
        completePool = new ThreadPoolExecutor(config.completeCore, config.completeMax, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public ArrayList<RequestInterceptorListener> getInterceptorListeners() {
        return interceptorListeners;
    }

    public MetricsListenerProvider getMetricsFactory() {
        return metricsFactory;
    }

    /**
     * The given parser, else the default one for String, JSONObject or byte[]; null for other
     * types.
     */
    @SuppressWarnings("unchecked")
    public <T> ResponseParser<T> getParser(ResponseParser<T> parser, Class<T> type) {
        // A parser passed in by the caller wins, whatever the type.
        if (parser != null) {
            return parser;
        }
        // String and JSONObject share one text parser; the captured json flag picks between
        // returning the text and building a JSONObject from it.
        if (type == String.class || type == JSONObject.class) {
            final boolean json = type == JSONObject.class;
            return (ResponseParser<T>) new ResponseTypeParser<Object>() {
                @Override
                public Object parse(String text, String charset) {
                    try {
                        return json ? new JSONObject(text) : text;
                    } catch (JSONException e) {
                        // A malformed JSON body therefore surfaces as an unchecked
                        // IllegalArgumentException whose cause is the JSONException.
                        throw new IllegalArgumentException(e);
                    }
                }
            };
        }
        // The data passes through unchanged; isValid rejects only null, so an empty zero-byte body
        // counts as valid.
        if (type == byte[].class) {
            return (ResponseParser<T>) new ResponseParser<byte[]>() {
                @Override
                public boolean isValid(byte[] value) {
                    return value != null;
                }

                @Override
                public byte[] parse(byte[] data, String charset) {
                    return data;
                }
            };
        }
        // Any other type with no parser given yields null, so callers of such types must supply
        // their own parser.
        return null;
    }

    public void reportError(Request<?> request, NetworkError error) {
        NetLog.error("request failed: " + request.getUrl() + " " + error);
        request.getNetMonitor().finishWithError(error);
    }

    /**
     * Runs the attempts of the request: an IOException or a 5xx status is retried while the
     * request and its policy allow it; then the last status comes back, or the error is thrown.
     */
    public NetworkRequestInfo execute(Request<?> request) throws NetworkError {
        // The start time is taken once, before the loop, so the monitor's duration covers every
        // attempt.
        request.getNetMonitor().start(System.currentTimeMillis());
        while (true) {
            request.addMarker("attempt " + request.getRetryCount());
            try {
                // Each attempt sends a fresh, empty map of extra headers. read consumes the whole
                // body unless this is a successful stream request.
                NetworkRequestInfo info = read(request, stack.performRequest(request, new HashMap<String, String>()));
                request.getNetMonitor().recordResultCode(info.statusCode);
                // A status under 500, 4xx included, returns at once. A 5xx loops only while
                // canRetry allows, and otherwise it is returned as a normal result rather than
                // thrown. For example, a 404 ends on the first pass, while a 503 with retries left
                // loops without calling retryPolicy.retry.
                if (info.statusCode < 500 || !canRetry(request)) {
                    request.getNetMonitor().finish();
                    return info;
                }
            } catch (IOException e) {
                request.getNetMonitor().recordFailure(e);
                // Only an IOException becomes a thrown error, built by request.reportError, which
                // returns the NetworkError that is thrown.
                if (!canRetry(request)) {
                    throw request.reportError(new NetworkError(e));
                }
                request.getRetryPolicy().retry(e, request.getUrl());
            }
            // Reached only when another attempt follows; canRetry checks the raised count on the
            // next failure.
            request.setRetryCount(request.getRetryCount() + 1);
        }
    }

    private static boolean canRetry(Request<?> request) {
        // Both the request's own flag and its policy must agree; the policy sees the number of
        // retries made so far.
        return request.isRetriable() && request.getRetryPolicy().canRetry(request.getRetryCount());
    }

    /**
     * A stream request keeps the open body; any other body is read whole.
     */
    private static NetworkRequestInfo read(Request<?> request, NetworkResponse response) throws IOException {
        NetworkRequestInfo info = new NetworkRequestInfo();
        info.statusCode = response.statusCode;
        info.headers = response.headers;
        info.timestamp = System.currentTimeMillis();
        info.etag = response.headers.get("ETag");
        info.lastModified = response.headers.get("Last-Modified");
        info.cacheKey = request.getCacheKey();
        // Only a successful stream request hands the caller the live body. Failures and normal
        // requests are read whole, which also closes the response stream.
        if (request.isStreamRequest() && info.isSuccess()) {
            info.stream = response.content;
        } else {
            info.body = readAll(response.content);
            // Wrapping the bytes keeps info.stream, and info.data, which is the same object,
            // non-null in both branches, so reading one advances the other.
            info.stream = new ByteArrayInputStream(info.body);
        }
        info.data = info.stream;
        return info;
    }

    /**
     * Copies in 4 KB chunks until end of stream; the finally closes the input even when a read
     * fails, and the IOException still reaches execute's retry handling.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public void enqueue(final Request<?> request) {
        // Set on the calling thread, so numbers follow the order of enqueue calls.
        request.setSequence(sequence.incrementAndGet());
        // Returns at once; all network work, retries included, runs on an execute-pool thread.
        executePool.execute(new Runnable() {
            @Override
            public void run() {
                complete(request);
            }
        });
    }

    /**
     * Runs on an execute-pool thread. The network attempts happen here, parsing moves to the
     * complete pool so this thread is freed, and every outcome reaches the request's looper
     * through a Handler.
     */
    private <T> void complete(final Request<T> request) {
        final NetworkRequestInfo info;
        try {
            info = execute(request);
        } catch (NetworkError e) {
            // Only an IOException that ran out of retries arrives here; it skips the complete pool
            // and goes straight to error delivery.
            deliverError(request, e);
            return;
        }
        completePool.execute(new Runnable() {
            @Override
            public void run() {
                // A non-success status, including a 5xx left after the last retry, becomes a
                // NetworkError carrying the whole response info.
                if (!info.isSuccess()) {
                    deliverError(request, new NetworkError(info));
                    return;
                }
                final Response<T> response;
                try {
                    response = request.parseNetworkResponse(info);
                } catch (Exception e) {
                    // Catching every Exception means a parser failure, such as the
                    // IllegalArgumentException from bad JSON, is delivered as an error instead of
                    // escaping on the pool thread.
                    deliverError(request, new NetworkError(e));
                    return;
                }
                // The response is delivered, then marked delivered, then finished, in that order,
                // on the request's looper thread.
                new Handler(request.getLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        request.deliverResponse(response);
                        request.setDelivered(true);
                        request.finish();
                    }
                });
            }
        });
    }

    /**
     * Called from both the execute pool and the complete pool; posting keeps markError,
     * notifyError and finish on the request's looper, in that order.
     */
    private void deliverError(final Request<?> request, final NetworkError error) {
        new Handler(request.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.markError("error");
                request.notifyError(error);
                request.finish();
            }
        });
    }

    /**
     * Set-up of the dispatcher; the setters chain.
     */
    public static class Config {
        File cacheDir;
        boolean debug;
        int executeCore = 2;
        int executeMax = 4;
        int completeCore = 1;
        int completeMax = 2;
        /**
         * 0 by default; dispatch always passes this on, replacing NetworkConfig's own default of
         * 1.
         */
        int retries;
        boolean followRedirects = true;
        DnsCallback dnsCallback;
        MetricsListener metricsListener;

        public Config setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Config setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * The pair goes to PingbackThreadPool.initPools as given, with no checks here.
         */
        public Config setExecuteConcurrency(int core, int max) {
            executeCore = core;
            executeMax = max;
            return this;
        }

        /**
         * Not checked here; a max below core, or a max of 0, makes the ThreadPoolExecutor built in
         * dispatch throw.
         */
        public Config setCompleteConcurrency(int core, int max) {
            completeCore = core;
            completeMax = max;
            return this;
        }

        public Config setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Config setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public Config setDnsCallback(DnsCallback dnsCallback) {
            this.dnsCallback = dnsCallback;
            return this;
        }

        public Config setMetricsListener(MetricsListener metricsListener) {
            this.metricsListener = metricsListener;
            return this;
        }
    }
}
