package org.velreren.c.h.client;

import d.aa;
import d.s;
import d.u;
import d.z;

import java.util.Map;

import org.velreren.net2.NetLog;
import org.velreren.net2.Request;

class RequestRewriter {
  static z generateNewRequest(z oldRequest,
                                     Request<?> request) {
    long startTime = 0;
    if (NetLog.DEBUG) {
      startTime = System.currentTimeMillis();
    }

    RequestInfo oldInfo = new RequestInfo(oldRequest, request);
    String newUrl = request.getParser().parse(oldInfo);
    z.a_2 builder = oldRequest.e();

    Map<String, String> queryMap = oldInfo.getQueryOverrides();
    if (queryMap != null && queryMap.size() > 0) {
      s url;
      if (newUrl.equalsIgnoreCase(oldInfo.getUrl())) {
        url = oldRequest.a();
      } else {
        // create new Uri
        url = s.e(newUrl);
      }

      s.a_2 uriBuilder = url.n();
      for (String item : queryMap.keySet()) {
        uriBuilder.b(item, queryMap.get(item));
      }
      url = uriBuilder.c();

      builder.a(url);
    } else if (!newUrl.equalsIgnoreCase(oldInfo.getUrl())) {
      builder.a(newUrl);
    }

    int newLength = -1;
    Map<String, String> paramMap;
    if (oldRequest.b().equals("POST") &&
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
      builder.a(
              aa.a(u.a(request.getContentType()), body));
    }

    Map<String, String> headerMap = oldInfo.getHeaderOverrides();
    if (headerMap != null && headerMap.size() > 0) {
      for (String key : headerMap.keySet()) {
        builder.a(key, headerMap.get(key));
      }
    }

    if (newLength >= 0) {
      builder.a("Content-length", String.valueOf(newLength));
    }

    z newRequest = builder.d();
    if (NetLog.DEBUG) {
      NetLog.d("generateNewRequest cost time: " +
              (System.currentTimeMillis() - startTime));
    }
    return newRequest;
  }
}
