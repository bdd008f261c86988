/*
 * Adapts the program's Request and NetworkResponse types onto OkHttp. The constructor builds one
 * shared OkHttpClient from NetworkConfig, covering timeouts, no cookies, a connection pool, a
 * header and socket interceptor, an optional proxy, event listener, dispatcher and DNS adapter.
 * performRequest reuses that client, or derives a per-request copy when the request brings its own
 * DNS interceptor, a non-default retry policy or a parser. A retry can switch DNS, switch the SSL
 * factory or downgrade https to http. It then copies headers, sets the method, executes
 * synchronously and wraps the result, keeping the body as an unread stream.
 */
package org.velreren.c.h.client;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.Version;

import org.velreren.net2.NetLog;
import org.velreren.net2.NetworkConfig;
import org.velreren.net2.Request;
import org.velreren.net2.response.NetworkResponse;
import org.velreren.net2.retry.RetryPolicy;
import org.velreren.net2.stack.HttpStack;
import org.velreren.c.logging.LoggingInterceptor;
import org.velreren.net2.stack.metrics.CallEventTracker;
import org.velreren.net2.stack.metrics.DelegatingEventListener;
import org.velreren.net2.stack.metrics.EventListenerRegistry;
import org.velreren.net2.util.SslUtils;

public class OkHttpStack implements HttpStack {
  /**
   * OkHttp's default agent string, computed once; the shared interceptor compares against it to
   * strip OkHttp's own User-Agent while keeping caller-supplied ones.
   */
  private static final String USER_AGENT = Version.userAgent();
  /** Address of the HTTP-DNS server (ip or ip:port); tests point it at a local server. */
  public static String httpDnsServer = "203.0.113.15";

  private OkHttpClient client;
  /**
   * Set only when the config carries a certificate; it is read only by certificate retries, so
   * without one that retry branch is skipped.
   */
  private SSLSocketFactory sslSocketFactory;
  /**
   * Built by the field initializer at construction, so changing httpDnsServer afterwards only
   * affects stacks created later.
   */
  private DomainIpResolver domainResolver = new DomainIpResolver(httpDnsServer, "resolver.example");

  /**
   * The client built here is shared; per-request clients come from client.newBuilder(), so they
   * share its connection pool and dispatcher.
   */
  public OkHttpStack(Context context, final NetworkConfig.Builder config) {
    if (config.getCertificate() != null) {
      sslSocketFactory = SslUtils.createSocketFactory(config.getCertificate(), config.getCertificatePassword(), config.getKeyStoreType());
    }
    client = buildClient(config).build();
  }

  private static RequestBody getRequestBody(Request request) {
    if (request.getRequestBody() != null) {
      return request.getRequestBody().toRequestBody();
    }
    return null;
  }

  /**
   * Lookups ignore case, and a repeated header keeps only its last value: "Set-Cookie: a" then
   * "Set-Cookie: b" leaves b, while performRequest keeps both in rawHeaders.
   */
  protected static Map<String, String> headersToMap(Headers headers) {
    Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (int i = 0; i < headers.size(); ++i) {
      String name = headers.name(i);
      String value = headers.value(i);
      if (name != null) {
        map.put(name, value);
      }
    }
    return map;
  }

  /**
   * As a network interceptor this runs on each network attempt, redirects included, and hands the
   * outgoing request plus the program's Request to RequestRewriter.
   */
  private void addRequestRewriter(final OkHttpClient.Builder builder, final Request<?> request) {
    builder.addNetworkInterceptor(new Interceptor() {
      @Override
      public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
        okhttp3.Request oldRequest = chain.request();
        return chain.proceed(RequestRewriter.generateNewRequest(oldRequest, request));
      }
    });
  }

  /**
   * Methods outside these five throw IllegalStateException before any network call is made.
   */
  private static void applyMethod(okhttp3.Request.Builder builder, Request<?> request) {
    switch (request.getMethod()) {
    case GET:
      builder.get();
      break;
    case PUT:
      builder.put(getRequestBody(request));
      break;
    case POST:
      builder.post(getRequestBody(request));
      break;
    case HEAD:
      builder.head();
      break;
    case DELETE:
      builder.delete();
      break;
    default:
      throw new IllegalStateException("Unknown method type.");
    }
  }

  /**
   * Returned unbuilt so subclasses can extend it; the default RetryPolicy supplies the base
   * timeouts, and per-request policies override them later.
   */
  protected OkHttpClient.Builder buildClient(final NetworkConfig.Builder config) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    RetryPolicy retryPolicy = new RetryPolicy();

    builder.connectTimeout(retryPolicy.getConnectTimeout(), TimeUnit.MILLISECONDS);
    builder.readTimeout(retryPolicy.getReadTimeout(), TimeUnit.MILLISECONDS);
    builder.writeTimeout(retryPolicy.getWriteTimeout(), TimeUnit.MILLISECONDS);
    builder.cookieJar(CookieJar.NO_COOKIES);
    ConnectionPool connectionPool = new ConnectionPool();
    Version.userAgent();
    try {
      // If the sized pool cannot be created, the default pool from above is kept; idle connections
      // live five minutes.
      connectionPool = new ConnectionPool(config.getConnectionPoolSize(), 5, TimeUnit.MINUTES);
    } catch (Throwable e) {}
    builder.connectionPool(connectionPool);

    builder.addNetworkInterceptor(new Interceptor() {
      @Override
      public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
        okhttp3.Request request = chain.request();
        okhttp3.Request.Builder requestBuilder = request.newBuilder();

        // Only an agent containing OkHttp's default string is removed, so a custom User-Agent set
        // by the caller passes through unchanged.
        String value = request.header("User-Agent");
        if (value.contains(USER_AGENT)) {
          requestBuilder.removeHeader("User-Agent");
        }

        // report the local socket endpoint in the url when asked for
        if (request.header("wsc_header") != null) {
          Socket socket = null;
          if (chain.connection() != null) {
            socket = chain.connection().socket();
          }

          HttpUrl.Builder urlBuilder = request.url().newBuilder();
          if (socket != null) {
            urlBuilder.addQueryParameter("wsc_sp", String.valueOf(socket.getLocalPort()));
            urlBuilder.addQueryParameter("wsc_iip",
                         socket.getLocalAddress().getHostAddress());
          }
          else {
            urlBuilder.addQueryParameter("wsc_sp", "");
            urlBuilder.addQueryParameter("wsc_iip", "");
          }

          requestBuilder.url(urlBuilder.build()).removeHeader("wsc_header");
        }

        if (chain.connection() != null) {
          Socket socket = chain.connection().socket();
          // The getTcpNoDelay check means a pooled connection reused for later https requests is
          // switched only once.
          if (socket != null &&
              !socket.getTcpNoDelay() && request.url().isHttps()) {
            if (NetLog.DEBUG) {
              NetLog.d("enable tcp no delay. url = " + request.url());
            }
            socket.setTcpNoDelay(true);
          }
        }
        return chain.proceed(requestBuilder.build());
      }
    });

    // Wire logging is added only in debug builds when the tag is loggable at verbose level.
    if (NetLog.DEBUG && Log.isLoggable(NetLog.TAG, Log.VERBOSE)) {
      builder.addNetworkInterceptor(new LoggingInterceptor());
    }

    if (config.useSystemProxy) {
      String host = Proxy.getDefaultHost();
      int port = Proxy.getDefaultPort();

      // A proxy is set only when the system reports both a host and a positive port; otherwise
      // OkHttp's own proxy selection applies.
      if (host != null && port > 0) {
        NetLog.d("System default proxy configuration: host=%s, port=%d",
                 host, port);
        InetSocketAddress socket =
                new InetSocketAddress(host, port);
        builder.proxy(new java.net.Proxy(
                java.net.Proxy.Type.HTTP, socket));
      }
    }

    attachEventListener(builder, config);
    // A limit of zero or less keeps OkHttp's default dispatcher and its per-host cap.
    if (config.getConnectionLimit() > 0) {
      Dispatcher dispatcher = new Dispatcher();
      dispatcher.setMaxRequestsPerHost(config.getConnectionLimit());
      builder.dispatcher(dispatcher);
    }

    // Without a config interceptor or DNS callback, the builder keeps OkHttp's system DNS.
    if (config.getInterceptor() != null ||
        config.getDnsCallback() != null) {
      DnsAdapter dnsAdapter = new DnsAdapter();
      if (config.getInterceptor() != null) {
        dnsAdapter.setResolver(config.getInterceptor());
      }
      if (config.getDnsCallback() != null) {
        dnsAdapter.setResultListener(config.getDnsCallback());
      }
      builder.dns(dnsAdapter);
    }
    builder.cache(config.getClientExtension());
    builder.followRedirects(config.isFollowRedirects());
    // Any positive retry count enables OkHttp's silent retry after connection failures.
    builder.retryOnConnectionFailure(config.getRetries() > 0);
    return builder;
  }

  /**
   * Picks or derives a client, builds the OkHttp request, runs it synchronously and wraps the
   * response; the body stream stays open for the caller.
   */
  @Override
  public NetworkResponse performRequest(final Request<?> request, Map<String, String> headers) throws IOException {
    if (NetLog.DEBUG) {
      request.addMarker("is anti dns hijack request:" +
              request.getRetryPolicy().isAntiDnsHijack());
    }

    OkHttpClient okClient;
    // Each of these three needs client settings that differ from the shared client, so a copy is
    // derived only then.
    if (request.getInterceptor() != null ||
        !request.usesDefaultRetry() ||
        request.getParser() != null) {
      OkHttpClient.Builder builder = client.newBuilder();

      if (request.getInterceptor() != null) {
        DnsAdapter dnsAdapter = new DnsAdapter();
        dnsAdapter.setResolver(request.getInterceptor());
        builder.dns(dnsAdapter);
      }

      if (!request.usesDefaultRetry()) {
        builder.connectTimeout(request.getRetryPolicy().getConnectTimeout(), TimeUnit.MILLISECONDS);
        builder.readTimeout(request.getRetryPolicy().getReadTimeout(), TimeUnit.MILLISECONDS);
        builder.writeTimeout(request.getRetryPolicy().getWriteTimeout(), TimeUnit.MILLISECONDS);

        if (request.getRetryPolicy().isAntiDnsHijack()) {
          // Resolves only through domainResolver. A resolver exception or an empty answer yields
          // an empty address list rather than falling back to system DNS.
          builder.dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
              if (hostname == null) {
                throw new UnknownHostException("hostname == null");
              }

              String dnsValue;
              try {
                dnsValue = domainResolver.getDomainIp(hostname);
              } catch (Exception e) {
                dnsValue = null;
              }

              if (NetLog.DEBUG) {
                final String printableDnsValue = dnsValue == null ? "null" : dnsValue;
                request.addMarker("dns loop up ip:" + printableDnsValue);
              }

              List<InetAddress> result = new ArrayList<InetAddress>();
              if (!TextUtils.isEmpty(dnsValue)) {
                result.add(InetAddress.getByName(dnsValue));
              }

              return result;
            }
          });
        }

        // Only the first matching retry applies: a certificate retry wins over http fallback,
        // which wins over timeout http retry.
        if (request.getRetryPolicy().isCertificateRetry()
            && sslSocketFactory != null) {
          request.addMarker("certificate retry");
          builder.sslSocketFactory(sslSocketFactory);
        } else if (request.getRetryPolicy().isHttpFallback() && request.getUrl().startsWith("https")) {
          request.addMarker("fallback to http retry");

          request.setUrl("http" + request.getUrl().substring(5));
        } else if (request.getRetryPolicy().isTimeoutHttpRetry() && request.getUrl().startsWith("https")) {
          request.addMarker("Timeout, retry with http");
          request.setUrl("http" + request.getUrl().substring(5));
        }
      }

      if (request.getParser() != null) {
        addRequestRewriter(builder, request);
      }

      okClient = builder.build();
    } else {
      okClient = client;
    }

    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
    Map<String, String> theHeaders = request.getHeaders();
    for (String key : theHeaders.keySet()) {
      requestBuilder.header(key, theHeaders.get(key));
    }
    // header() replaces any earlier value, so a name in the headers argument overrides the same
    // name from request.getHeaders().
    for (String key : headers.keySet()) {
      requestBuilder.header(key, headers.get(key));
    }
    applyMethod(requestBuilder, request);

    okhttp3.Request okRequest;
    okhttp3.Response okResponse;
    try {
      requestBuilder.url(request.getUrl());
      okRequest = requestBuilder.build();
      Call call = okClient.newCall(okRequest);

      request.addMarker("get event listener");
      // The tracker for this call is looked up in the registry. Its summary and metrics are copied
      // into the request's monitor, then it is removed from the registry.
      CallEventTracker listener = EventListenerRegistry.getTracker(call);
      if (listener != null) {
        request.addMarker(listener.getSummary());
        request.getNetMonitor().addEvent(listener.getMetrics());
        EventListenerRegistry.removeTracker(call);
        request.addMarker("remove event listener");
      }

      request.addMarker("okhttp3 request start...");
      okResponse = call.execute();
      request.addMarker("okhttp3 request end.");
      ResponseBody body = okResponse.body();
      NetworkResponse response = new NetworkResponse(okResponse.code());
      // The body is handed over as an unread stream; reading and closing it is left to the caller.
      response.content = body.byteStream();
      response.contentType = body.contentType();
      response.headers = headersToMap(okResponse.headers());
      response.setProtocol(okResponse.protocol());

      response.setRequest(okRequest);
      final Headers header = okResponse.headers();
      response.rawHeaders = header.toMultimap();
      // Taken from the response's request, so it shows the URL after redirects and interceptor
      // rewrites, not the one sent first.
      response.finalUrl = okResponse.request().url().toString();

      return response;
    } catch (UnsatisfiedLinkError ule) {
      if (NetLog.DEBUG) {
        NetLog.d("throw exception " + request.getUrl());
        throw ule;
      }
      throw new IOException(ule.getMessage(), ule);
    } catch (NoSuchMethodError nse) {
      if (NetLog.DEBUG) {
        NetLog.d("throw exception " + request.getUrl());
        throw nse;
      }
      throw new IOException(nse.getMessage(), nse);
    } catch (IllegalArgumentException iae) {
      if (NetLog.DEBUG) {
        NetLog.d("throw exception " + request.getUrl());
        throw iae;
      }
      throw new IOException(iae.getMessage(), iae);
    }
  }

  /**
   * The registry is the factory given to OkHttp. When a listener is configured, every call
   * receives the same DelegatingEventListener instance.
   */
  public void attachEventListener(OkHttpClient.Builder builder, final NetworkConfig.Builder config) {
    final EventListener listener;
    final EventListenerRegistry eventListener = new EventListenerRegistry();
    if (config.getEventListener() != null) {
      listener = new DelegatingEventListener(config.getEventListener());
      eventListener.setFactory(new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {
          return listener;
        }
      });
    }
    builder.eventListenerFactory(eventListener);
  }
}
