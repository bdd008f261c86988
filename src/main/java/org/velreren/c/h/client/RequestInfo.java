/*
 * Holds what a request parser needs to inspect a request: the URL and method taken from the OkHttp
 * request when bound, and POST parameters read lazily from the net2 Request. The override maps are
 * exposed for RequestRewriter, which applies each one only when it is non-null and non-empty.
 */
package org.velreren.c.h.client;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.velreren.net2.Request;

public class RequestInfo {
  private okhttp3.Request okRequest;
  private Request requestConfig;
  private String method;
  private String url;

  private Uri uri;
  private Map<String, String> queryParams;
  private Map<String, String> bodyParams;
  private Map<String, String> mergedBodyParams;

  private Map<String, String> headerOverrides;
  private Map<String, String> queryOverrides;
  private Map<String, String> paramOverrides;

  RequestInfo(okhttp3.Request okRequest, Request requestConfig) {
    bind(okRequest, requestConfig);
  }

  /**
   * Yields an empty map, never null, for non-POST methods or when there are no extra params.
   * Copying into a new map keeps later edits from touching the Request's own map.
   */
  private Map<String, String> extractPostParams(Request<?> request) {
    Map<String, String> params = new HashMap<String, String>();
    if (request.getMethod().equals(Request.Method2.POST) &&
        request.getExtraParams() != null) {
      params.putAll(request.getExtraParams());
    }

    return params;
  }

  /**
   * Clearing the cached maps makes a rebind recompute body parameters for the new request.
   */
  private void bind(okhttp3.Request okRequest, Request requestConfig) {
    this.okRequest = okRequest;
    this.requestConfig = requestConfig;
    url = okRequest.url().toString();
    uri = Uri.parse(url);
    method = okRequest.method();
    queryParams = null;
    bodyParams = null;
    mergedBodyParams = null;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Computed once and cached; callers get a read-only view.
   */
  public Map<String, String> getBodyParams() {
    if (mergedBodyParams == null) {
      mergedBodyParams = extractPostParams(requestConfig);
    }

    return Collections.unmodifiableMap(mergedBodyParams);
  }

  public Map<String, String> getHeaderOverrides() {
    return headerOverrides;
  }

  public Map<String, String> getQueryOverrides() {
    return queryOverrides;
  }

  public Map<String, String> getParamOverrides() {
    return paramOverrides;
  }
}
