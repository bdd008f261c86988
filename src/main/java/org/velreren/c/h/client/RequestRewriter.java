/*
 * Builds the request actually sent when a Request has a parser. The parser reads a RequestInfo and
 * returns the URL to use. Any query, POST parameter and header overrides on that info are then
 * applied to a copy of the original OkHttp request.
 */
package org.velreren.c.h.client;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.velreren.net2.NetLog;
import org.velreren.net2.Request;

class RequestRewriter {
  static okhttp3.Request generateNewRequest(okhttp3.Request oldRequest,
                                     Request<?> request) {
    long startTime = 0;
    if (NetLog.DEBUG) {
      startTime = System.currentTimeMillis();
    }

    RequestInfo oldInfo = new RequestInfo(oldRequest, request);
    String newUrl = request.getParser().parse(oldInfo);
    okhttp3.Request.Builder builder = oldRequest.newBuilder();

    Map<String, String> queryMap = oldInfo.getQueryOverrides();
    if (queryMap != null && queryMap.size() > 0) {
      HttpUrl url;
      // The URL comparison ignores case, and query overrides replace any existing values with the
      // same name.
      if (newUrl.equalsIgnoreCase(oldInfo.getUrl())) {
        url = oldRequest.url();
      } else {
        // create new Uri
        url = HttpUrl.get(newUrl);
      }

      HttpUrl.Builder uriBuilder = url.newBuilder();
      for (String item : queryMap.keySet()) {
        uriBuilder.setQueryParameter(item, queryMap.get(item));
      }
      url = uriBuilder.build();

      builder.url(url);
    } else if (!newUrl.equalsIgnoreCase(oldInfo.getUrl())) {
      builder.url(newUrl);
    }

    int newLength = -1;
    Map<String, String> paramMap;
    // Overridden values win and the rest are filled in from the original body, so a body {a=1,
    // b=2} with overrides {b=9} is re-encoded as {a=1, b=9}. The merge writes into the override
    // map itself.
    if (oldRequest.method().equals("POST") &&
        (paramMap = oldInfo.getParamOverrides()) != null &&
            paramMap.size() > 0) {
      Map<String, String> oldMap = oldInfo.getBodyParams();
      for (String key : oldMap.keySet()) {
        if (!paramMap.containsKey(key)) {
          paramMap.put(key, oldMap.get(key));
        }
      }

      byte[] body = request.encodeParams(paramMap, request.getBodyString());
      newLength = body.length;
      builder.post(
              RequestBody.create(MediaType.parse(request.getContentType()), body));
    }

    Map<String, String> headerMap = oldInfo.getHeaderOverrides();
    if (headerMap != null && headerMap.size() > 0) {
      for (String key : headerMap.keySet()) {
        builder.header(key, headerMap.get(key));
      }
    }

    // Content-length is set only when the body was rebuilt, and after header overrides, so it
    // replaces any override with the same name.
    if (newLength >= 0) {
      builder.header("Content-length", String.valueOf(newLength));
    }

    okhttp3.Request newRequest = builder.build();
    if (NetLog.DEBUG) {
      NetLog.d("generateNewRequest cost time: " +
              (System.currentTimeMillis() - startTime));
    }
    return newRequest;
  }
}
