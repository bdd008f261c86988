/*
 * Performs a blocking HTTP request with HttpURLConnection. When the URL matches a configured
 * include pattern, it records an estimated request size under that pattern in FlowCache.
 * sendRequest packs the URL, method, body and headers into an array that doSendRequest unpacks by
 * position. The size is estimated before the connection opens, and the flow is recorded only after
 * the response stream is obtained.
 */
package com.velreren.qyapm.agent.android.http;

import com.velreren.qyapm.agent.android.AgentConfig;
import com.velreren.qyapm.agent.android.flow.FlowCache;
import com.velreren.qyapm.agent.android.logging.AgentLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpRequester {
	private static Object lock = new Object();
	private static HttpRequester instance = new HttpRequester();

	public HttpRequester() {
	}
	
	// Approximates the bytes sent: request line, headers and body.
	private long estimateRequestSize(String type, HttpURLConnection conn, int len) {
		long total = 0;
		// This is the method plus one separator, so "POST" gives 5; the full URL length is then
		// added.
		total += conn.getRequestMethod().length() + 1;
		total += type.length();
		
		Map<String, List<String>> map = conn.getRequestProperties();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			for (String s : entry.getValue()) {
				if (s != null) {
					// Each header value counts as key + value + 3 for the separator and line end;
					// e.g. Content-Type with application/x-www-form-urlencoded adds 12 + 33 + 3 =
					// 48.
					total += s.length() + entry.getKey().length() + 3;
				}
			}
		}
		
		total += len;
		return total;
	}
	
	/**
	 * Always returns the instance created at class load; the lock serialises the reset call.
	 */
	public static HttpRequester getInstance() {
		synchronized (lock) {
			if (instance != null) {
				instance.reset();
			}
			return instance;
		}
	}
	
	private void reset() {
	}
	
	// Returns the first configured pattern that matches the URL, or null.
	private String findMatchingPattern(String host) {
		// All three config switches must be on; otherwise no pattern is returned and no flow is
		// recorded.
		if(!AgentConfig.isAgentEnabled()
                || !AgentConfig.isSampleEnabled()
                || !AgentConfig.isUrlFilterEnabled()) {
            return null;
        }

        boolean matched = false;
        String matchedPattern = null;
		for (Pattern pattern : AgentConfig.getIncludePatterns()) {
			Matcher matcher = pattern.matcher(host);
			// find() accepts a match anywhere in the URL, and the loop keeps the first matching
			// pattern in list order.
			if (matcher.find()) {
				matched = true;
				matchedPattern = pattern.pattern();
				break;
			}
		}
		if (!matched || matchedPattern == null) {
			return null;
		}

		return matchedPattern;
	}

	private void doSendRequest(Object... args) {
		HttpURLConnection conn = null;
		try {
			String url = (String)args[0];
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();

			String reqType = (String)args[1];
			String param = (String) args[2];
			HashMap<String, String> headerMap = (HashMap<String, String>) args[3];
			
			// A null method falls back to GET.
			conn.setRequestMethod(reqType == null ? "GET" : reqType);
			
			if (headerMap != null) {
				for(Map.Entry<String,String> entry : headerMap.entrySet()){  
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}  
			}

			// When param is null nothing is written or requested; the connection is only created
			// and then disconnected.
			if (param != null) {
				byte[] requestParam = param.getBytes("UTF-8");

				if (requestParam != null) {
					conn.setRequestProperty("User-Agent", "HttpURLConnection");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Length",
							String.valueOf(requestParam.length));

					conn.setDoOutput(true);

					conn.setUseCaches(false);
					
					String id = findMatchingPattern(url);
					long len = 0;
					if (id != null) {
						// This must run before getOutputStream, because HttpURLConnection refuses
						// to report request properties once it is connected.
						len = estimateRequestSize(url, conn, requestParam.length);
					}
					
					OutputStream out = conn.getOutputStream();
					out.write(requestParam);

					// Obtaining the input stream completes the exchange; an error status raises
					// IOException here, so no flow is recorded for it.
					conn.getInputStream();
					if (id != null && len > 0) {
						AgentLogger.log("[HttpClient]: flow cache add: " + id + ", len: " + Long.toString(len));
						FlowCache.getInstance().recordFlow(System.currentTimeMillis(), id, len);
					}
				}
			}
		} catch (MalformedURLException e) {
			AgentLogger.log("[HttpClient]: sendAsyncRequest():" + e.getMessage());
    		e.printStackTrace();
		} catch (IOException e) {
			AgentLogger.log("[HttpClient]: sendAsyncRequest():" + e.getMessage());
			e.printStackTrace();
    	} finally {
    		if (conn != null) {
    			conn.disconnect();
    		}
    	}
	}
	
	public void sendRequest(String type, String requestType, String param, HashMap<String,String> headerMap) {
		doSendRequest(type, requestType, param, headerMap);
	}
}
