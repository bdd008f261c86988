/*
 * Runs requests from the com.velreren.net.api HTTP interface on the org.velreren.net2 client.
 * buildRequest converts the method, body, parser, timeouts and retry and cache settings into a
 * net2 Request. perform calls that request's perform and maps the net2 Response back to an api
 * Response. performAsync enqueues it with the api listener adapted into a net2 callback. The
 * converters keep no state between calls.
 */
package org.velreren.net;

import com.velreren.net.api.HttpEngine;
import com.velreren.net.api.RequestBody;
import com.velreren.net.api.file.PostFileRequest;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;

import lombok.SneakyThrows;

import org.velreren.net2.Request;
import org.velreren.net2.Response;
import org.velreren.net2.body.FormBody;
import org.velreren.net2.body.JsonBody;
import org.velreren.net2.body.StringBody;
import org.velreren.net2.callback.ResponseCallback;
import org.velreren.net2.exception.NetworkError;
import org.velreren.c.multipart.MultipartRequest;
import org.velreren.net2.parser.ResponseParser;
import org.velreren.net2.parser.ResponseTypeParser;

/**
 * Adapts the com.velreren.net.api HTTP interface to org.velreren.net2 requests by converting the method,
 * body, parser, listener and response.
 */
public class NetworkAdapter implements HttpEngine {

    /**
     * Copies the result, status code, timestamp and error one field at a time into the api
     * Response builder.
     */
    private <T> com.velreren.net.api.Response<T> toResponse(Response<T> response) {
        com.velreren.net.api.Response.Builder<T> builder = new com.velreren.net.api.Response.Builder<T>()
                .setResult(response.result)
                .setStatusCode(response.statusCode)
                .setTimestamp(response.timestamp)
                .setError(response.error);
        return builder.build();
    }

    /**
     * Any api method other than the five listed falls back to GET; a null method throws a
     * NullPointerException in the switch.
     */
    private Request.Method2 toMethod(com.velreren.net.api.Request.Method method) {
        switch (method) {
            case GET : return Request.Method2.GET;
            case POST: return Request.Method2.POST;
            case PUT: return Request.Method2.PUT;
            case DELETE: return Request.Method2.DELETE;
            case HEAD: return Request.Method2.HEAD;
        }
        return Request.Method2.GET;
    }

    /**
     * A null listener gives a null callback, which enqueue then receives; successful results go to
     * onResponse and a NetworkError goes to onErrorResponse.
     */
    private <T> ResponseCallback<T> toListener(final com.velreren.net.api.ResponseListener<T> listener) {
        if (listener == null) {
            return null;
        }
        return new ResponseCallback<T>() {

            @Override
            public void onSuccess(T t) {
                listener.onResponse(t);
            }

            @Override
            public void onError(NetworkError error) {
                listener.onErrorResponse(error);
            }
        };
    }

    /**
     * Produces one of three shapes: null stays null; a TypedResponseParser becomes a
     * ResponseTypeParser that parses either text or bytes; any other parser becomes a
     * ResponseParser that treats only non-null results as valid.
     */
    private <T> ResponseParser<T> toParser(final com.velreren.net.api.ResponseParser<T> parser) {
        if (parser == null) {
            return null;
        } else if (parser instanceof com.velreren.net.api.parser.TypedResponseParser) {
            return new ResponseTypeParser<T>() {
                @Override
                @SneakyThrows
                public T parse(String result, String httpCode) {
                    // An IOException passes through unchanged and any other exception is wrapped
                    // in one; @SneakyThrows lets that checked exception leave a method that does
                    // not declare it.
                    try {
                        return (T) ((com.velreren.net.api.parser.TypedResponseParser)parser).parse(result, httpCode);
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }

                @Override
                @SneakyThrows
                public T parse(byte[] responseData, String httpCode) {
                    try {
                        // The byte path calls the plain parse method of the same parser, not the
                        // typed one.
                        return parser.parse(responseData, httpCode);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            };
        } else {
            return new ResponseParser<T>() {
                @Override
                public boolean isValid(T value) {
                    return value != null;
                }

                @Override
                public T parse(byte[] responseData, String httpCode) {
                   return parser.parse(responseData, httpCode);
                }
            };
        }
    }

    /**
     * A null file list or parameter map is skipped, so a PostFileRequest with neither builds an
     * empty multipart body.
     */
    private org.velreren.net2.body.RequestBody toMultipartBody(PostFileRequest fileRequest) {
        MultipartRequest.Builder builder = new MultipartRequest.Builder();
        if (fileRequest.getFiles() != null) {
            for (PostFileRequest.FileEntry fileEntry : fileRequest.getFiles()) {
                builder.addFile(fileEntry.getName(), fileEntry.getFileName(), fileEntry.getFile());
            }
        }
        if (fileRequest.getParams() != null) {
            for (String key : fileRequest.getParams().keySet()) {
                builder.addParam(key, fileRequest.getParams().get(key));
            }
        }
        return builder.build();
    }

    /**
     * Sends the raw bytes as application/x-www-form-urlencoded; charset=UTF-8. Both setters do
     * nothing, so applyContentType cannot change this type.
     */
    private org.velreren.net2.body.RequestBody byteBody(final byte[] body) {
        return new org.velreren.net2.body.RequestBody() {
            @Override
            public okhttp3.RequestBody toRequestBody() {
                return okhttp3.RequestBody.create(MediaType.parse(getContentType()), body);
            }

            @Override
            public void setContentType(String contentType) {

            }

            @Override
            public String getContentType() {
                return "application/x-www-form-urlencoded; charset=" + getCharset();
            }

            @Override
            public void setCharset(String charset) {

            }

            @Override
            public String getCharset() {
                return "UTF-8";
            }
        };
    }

    /**
     * Rewrites the net2 body only when the api body names a content type that differs from the
     * body's current one; for example, mime application/json with charset UTF-8 becomes
     * "application/json; charset=UTF-8". The charset is set before the type string built from it.
     */
    private void applyContentType(RequestBody body, org.velreren.net2.body.RequestBody requestBody) {
        if (body.getContentType() != null && !body.getContentType().equals(requestBody.getContentType())) {
            requestBody.setCharset(body.getCharset());
            requestBody.setContentType(body.getMimeType() + "; charset=" + body.getCharset());
        }
    }

    private org.velreren.net2.body.RequestBody toBody(RequestBody body) {
        if (body == null || body.getContent() == null) {
            return null;
        }
        // 第一次没指定Request的contentType，在下面applyContentType阶段给body赋值
        org.velreren.net2.body.RequestBody requestBody;
        Object content = body.getContent();
        RequestBody.BodyType type = body.getType();
        // The declared type and the content's runtime class must both match; for example,
        // JSON_BODY with Map content falls through to the UnsupportedOperationException.
        if (type == RequestBody.BodyType.STRING_BODY && content instanceof String) {
            requestBody = new StringBody((String) content);
        } else if (type == RequestBody.BodyType.JSON_BODY && content instanceof String) {
            requestBody = new JsonBody((String) content);
        } else if (type == RequestBody.BodyType.FORM_BODY && content instanceof Map) {
            requestBody = new FormBody((Map<String,String>)content);
        } else if (type == RequestBody.BodyType.BYTE_ARRAY_BODY && content instanceof byte[]) {
            requestBody = byteBody((byte[]) content);
        } else if (type == RequestBody.BodyType.POST_FILE_BODY && content instanceof PostFileRequest) {
            requestBody = toMultipartBody((PostFileRequest) content);
        } else {
            throw new UnsupportedOperationException("Unknown body");
        }
        applyContentType(body, requestBody);
        return requestBody;
    }

    private <T> Request<T> buildRequest(com.velreren.net.api.Request<T> request) {
        // The body and parser are converted while the builder is set up, so an unsupported body
        // throws before any net2 request exists.
        Request.Builder<T> builder = new Request.Builder<T>()
                .setUrl(request.getUrl())
                .setRequestBody(toBody(request.getBody()))
                .setTimeouts(request.getConnectTimeout(), request.getReadTimeout(), request.getWriteTimeout())
                .setMaxRetries(request.getMaxRetries())
                .setResponseParser(toParser(request.getParser()))
                .setRetryEnabled(request.isRetryEnabled())
                .setReadTimeout(request.getReadTimeout())
                .setMethod(toMethod(request.getMethod()));
        // isRetryEnabled is passed in above; a request that is also not retriable then has retry
        // disabled on top of that.
        if (!request.isRetriable()) {
            builder.disableRetry();
        }
        if (request.isSkipCacheRead()) {
            builder.markSkipCacheRead();
        }
        return builder.build(request.getResponseClass());
    }

    @Override
    public <T> com.velreren.net.api.Response<T> perform(com.velreren.net.api.Request<T> request) {
        Request<T> netRequest = buildRequest(request);
        return toResponse(netRequest.perform());
    }

    @Override
    public <T> void performAsync(final com.velreren.net.api.Request<T> request) {
        // The built request is stored on the api request and enqueued with the converted listener
        // as its callback. A null listener enqueues it with no callback.
        Request<T> netRequest = buildRequest(request);
        // The net2 request is attached to the api request before enqueue, so it is already in
        // place by the time the callback can run.
        request.setNetRequest(netRequest);
        netRequest.enqueue(toListener(request.getListener()));
    }
}
