/*
 * Logs each HTTP call that passes through the OkHttp chain as one verbose message. The text is
 * built only when the NetLog tag is loggable at VERBOSE. The request part (route, request line,
 * headers and end marker) is collected in a StringBuilder before the call proceeds. The response
 * status, timing and headers are then appended, and the whole text is written with one NetLog.log
 * call. If proceeding throws, the stack trace is logged instead and the error is rethrown
 * unchanged. Bodies are never read or logged; the end markers only note when a body is encoded or
 * absent.
 */
package org.velreren.c.logging;

import android.util.Log;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.http.HttpHeaders;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.velreren.net2.NetLog;

/**
 * An OkHttp interceptor which logs request and response information.
 */
public class LoggingInterceptor implements Interceptor {
    /**
     * gets the stack trace from an Exception and converts it to a String
     *
     * @param e The exception to be converted
     * @return {@code String} content of the {@code Throwable}
     */
    private String stackTraceToString(final Throwable e) {
        // The stack trace is printed into an in-memory writer, and its text is read before the
        // finally block closes the PrintWriter.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            e.printStackTrace(pw);
            return sw.toString();
        } finally {
            pw.close();
        }
    }

    private boolean hasContentEncoding(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // True for any Content-Encoding other than identity, compared without regard to case: gzip
        // gives true, while IDENTITY or a missing header gives false.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Checked once per call, so when verbose logging is off no text is built and the chain
        // simply proceeds and returns.
        boolean loggable = Log.isLoggable(NetLog.TAG, Log.VERBOSE);
        StringBuilder sb = new StringBuilder();
        if (loggable) {
            // Request line
            sb.ensureCapacity(512);
            Connection connection = chain.connection();
            // The connection is null when none is attached to the chain; the route is then left
            // out and the request line falls back to HTTP/1.1.
            Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
            if (connection != null) {
                Route route = connection.route();
                sb.append("\n");
                sb.append("Route=(address:")
                        .append(route.address().url())
                        .append(", proxy:")
                        .append(route.proxy())
                        .append(", inetSocketAddress:")
                        .append(route.socketAddress())
                        .append(')');
            }
            String requestStartMessage = "\n---> " + request.method() + ' ' + request.url() + ' ' + protocol
                    + '\n';
            sb.append(requestStartMessage);

            // Request headers & post parameter
            RequestBody requestBody = request.body();
            boolean hasRequestBody = requestBody != null;
            if (hasRequestBody) {
                if (requestBody.contentType() != null) {
                    sb.append("Content-Type: " + requestBody.contentType());
                    sb.append('\n');
                }
                // A length of -1 means the body length is unknown, so no Content-Length line is
                // written.
                if (requestBody.contentLength() != -1) {
                    sb.append("Content-Length: " + requestBody.contentLength());
                    sb.append('\n');
                }
            }
            Headers headers = request.headers();
            // The two body headers are skipped even when the request has no body, so in that case
            // they appear nowhere in the log.
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    sb.append(name).append(": ").append(headers.value(i)).append('\n');
                }
            }
            String requestEndMessage = "---> END " + request.method();
            if ((hasRequestBody)
                    && (hasContentEncoding(request.headers()))) {
                requestEndMessage += " (encoded body)";
            }
            sb.append(requestEndMessage).append("\n\n");
        }

        // The timing covers only chain.proceed, that is, everything downstream of this
        // interceptor, and uses the monotonic nanosecond clock.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Throwable t) {
            if (loggable) {
                // The request text already in the builder is logged together with the failure, so
                // the log shows which request failed.
                NetLog.log("%s", sb.append("<--- HTTP FAILED WITH EXCEPTION: \n")
                        .append(stackTraceToString(t))
                        .toString());
            }
            throw t;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        // A null response is logged and returned as is, because the code below would dereference
        // it.
        if (response == null) {
            if (loggable) {
                NetLog.log("%s", sb.append("<--- HTTP RESPONSE EXCEPTION, NULL VALUE\n")
                        .toString());
            }
            return response;
        }
        if (loggable) {
            Protocol protocol = response.protocol();
            sb.append("<--- ")
                    .append(response.code())
                    .append(' ')
                    .append(response.message())
                    .append(' ')
                    .append(response.request().url())
                    .append(' ')
                    .append(protocol)
                    .append(" (")
                    .append(tookMs)
                    .append("ms)")
                    .append('\n');
            // Response headers
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                sb.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n');
            }
            String responseEndMessage = "<--- END HTTP";
            // Only one reason is appended, checked in this order: a null body, then a response
            // whose method or status carries no body, then an encoded body.
            if (response.body() == null) {
                responseEndMessage += " (response body is null)";
            } else if (!HttpHeaders.hasBody(response)) {
                responseEndMessage += " (method no response body)";
            } else if (hasContentEncoding(response.headers())) {
                responseEndMessage += " (encoded response body)";
            }
            sb.append(responseEndMessage).append('\n');
            NetLog.log("%s", sb.toString());
        }
        return response;
    }
}
