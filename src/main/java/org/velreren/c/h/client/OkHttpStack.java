package org.velreren.c.h.client;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import d.aa;
import d.ab;
import d.ac;
import d.m;
import d.o;
import d.p;
import d.r;
import d.s;
import d.t;
import d.w;
import d.z;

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
  private static final String USER_AGENT = d.a.d_2.a();

  private w client;
  private SSLSocketFactory sslSocketFactory;
  private DomainIpResolver domainResolver = new DomainIpResolver("203.0.113.15", "resolver.example");

  public OkHttpStack(Context context, final NetworkConfig.Builder config) {
    if (config.getCertificate() != null) {
      sslSocketFactory = SslUtils.createSocketFactory(config.getCertificate(), config.getCertificatePassword(), config.getKeyStoreType());
    }
    client = buildClient(config).a();
  }

  private static aa getRequestBody(Request request) {
    if (request.getBody() != null) {
      return request.getBody().toRequestBody();
    }
    return null;
  }

  protected static Map<String, String> headersToMap(r headers) {
    Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (int i = 0; i < headers.a(); ++i) {
      String name = headers.a(i);
      String value = headers.b(i);
      if (name != null) {
        map.put(name, value);
      }
    }
    return map;
  }

  private void addRequestRewriter(final w.a_2 builder, final Request<?> request) {
    builder.b(new t() {
      @Override
      public ab a(t.a_2 chain) throws IOException {
        z oldRequest = chain.a();
        return chain.a(RequestRewriter.generateNewRequest(oldRequest, request));
      }
    });
  }

  private static void applyMethod(z.a_2 builder, Request<?> request) {
    switch (request.getMethod()) {
    case GET:
      builder.a();
      break;
    case PUT:
      builder.c(getRequestBody(request));
      break;
    case POST:
      builder.a(getRequestBody(request));
      break;
    case HEAD:
      builder.b();
      break;
    case DELETE:
      builder.c();
      break;
    default:
      throw new IllegalStateException("Unknown method type.");
    }
  }

  protected w.a_2 buildClient(final NetworkConfig.Builder config) {
    w.a_2 builder = new w.a_2();
    RetryPolicy retryPolicy = new RetryPolicy();

    builder.b(retryPolicy.getConnectTimeout(), TimeUnit.MILLISECONDS);
    builder.a(retryPolicy.getReadTimeout(), TimeUnit.MILLISECONDS);
    builder.c(retryPolicy.getWriteTimeout(), TimeUnit.MILLISECONDS);
    builder.a(m.a);
    d.j connectionPool = new d.j();
    d.a.d_2.a();
    try {
      connectionPool.a(config.getConnectionPoolSize());
    } catch (Throwable e) {}
    builder.a(connectionPool);

    builder.b(new t() {
      @Override
      public ab a(t.a_2 chain) throws IOException {
        z request = chain.a();
        z.a_2 requestBuilder = request.e();

        String value = request.a("User-Agent");
        if (value.contains(USER_AGENT)) {
          requestBuilder.b("User-Agent");
        }

        // report the local socket endpoint in the url when asked for
        if (request.a("wsc_header") != null) {
          Socket socket = null;
          if (chain.b() != null) {
            socket = chain.b().b();
          }

          s.a_2 urlBuilder = request.a().n();
          if (socket != null) {
            urlBuilder.a("wsc_sp", String.valueOf(socket.getLocalPort()));
            urlBuilder.a("wsc_iip",
                         socket.getLocalAddress().getHostAddress());
          }
          else {
            urlBuilder.a("wsc_sp", "");
            urlBuilder.a("wsc_iip", "");
          }

          requestBuilder.a(urlBuilder.c()).b("wsc_header");
        }

        if (chain.b() != null) {
          Socket socket = chain.b().b();
          if (socket != null &&
              !socket.getTcpNoDelay() && request.a().c()) {
            if (NetLog.DEBUG) {
              NetLog.d("enable tcp no delay. url = " + request.a());
            }
            socket.setTcpNoDelay(true);
          }
        }
        return chain.a(requestBuilder.d());
      }
    });

    if (NetLog.DEBUG && Log.isLoggable(NetLog.TAG, Log.VERBOSE)) {
      builder.b(new LoggingInterceptor());
    }

    if (config.useSystemProxy) {
      String host = Proxy.getDefaultHost();
      int port = Proxy.getDefaultPort();

      if (host != null && port > 0) {
        NetLog.d("System default proxy configuration: host=%s, port=%d",
                 host, port);
        InetSocketAddress socket =
                new InetSocketAddress(host, port);
        builder.a(new java.net.Proxy(
                java.net.Proxy.Type.HTTP, socket));
      }
    }

    attachEventListener(builder, config);
    if (config.getConnectionLimit() > 0) {
      builder.a(config.getConnectionLimit());
    }

    if (config.getInterceptor() != null ||
        config.getDnsCallback() != null) {
      DnsAdapter dnsAdapter = new DnsAdapter();
      if (config.getInterceptor() != null) {
        dnsAdapter.setResolver(config.getInterceptor());
      }
      if (config.getDnsCallback() != null) {
        dnsAdapter.setResultListener(config.getDnsCallback());
      }
      builder.a(dnsAdapter);
    }
    builder.a(config.getClientExtension());
    return builder;
  }

  @Override
  public NetworkResponse performRequest(final Request<?> request, Map<String, String> headers) throws IOException {
    if (NetLog.DEBUG) {
      request.addMarker("is anti dns hijack request:" +
              request.getRetryPolicy().isAntiDnsHijack());
    }

    w okClient;
    if (request.getInterceptor() != null ||
        !request.usesDefaultRetry() ||
        request.getParser() != null) {
      w.a_2 builder = client.A();

      if (request.getInterceptor() != null) {
        DnsAdapter dnsAdapter = new DnsAdapter();
        dnsAdapter.setResolver(request.getInterceptor());
        builder.a(dnsAdapter);
      }

      if (!request.usesDefaultRetry()) {
        builder.b(request.getRetryPolicy().getConnectTimeout(), TimeUnit.MILLISECONDS);
        builder.a(request.getRetryPolicy().getReadTimeout(), TimeUnit.MILLISECONDS);
        builder.c(request.getRetryPolicy().getWriteTimeout(), TimeUnit.MILLISECONDS);

        if (request.getRetryPolicy().isAntiDnsHijack()) {
          builder.a(new o() {
            @Override
            public List<InetAddress> a(String hostname) throws UnknownHostException {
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

        if (request.getRetryPolicy().isCertificateRetry()
            && sslSocketFactory != null) {
          request.addMarker("certificate retry");
          builder.a(sslSocketFactory);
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

      okClient = builder.a();
    } else {
      okClient = client;
    }

    z.a_2 requestBuilder = new z.a_2();
    Map<String, String> theHeaders = request.getHeaders();
    for (String key : theHeaders.keySet()) {
      requestBuilder.b(key, theHeaders.get(key));
    }
    for (String key : headers.keySet()) {
      requestBuilder.b(key, headers.get(key));
    }
    applyMethod(requestBuilder, request);

    z okRequest;
    ab okResponse;
    try {
      requestBuilder.a(request.getUrl());
      okRequest = requestBuilder.d();
      d.e_2 call = okClient.a(okRequest);

      request.addMarker("get event listener");
      CallEventTracker listener = EventListenerRegistry.getTracker(call);
      if (listener != null) {
        request.addMarker(listener.getSummary());
        request.getTrace().addEvent(listener.getSummary());
        EventListenerRegistry.removeTracker(call);
        request.addMarker("remove event listener");
      }

      request.addMarker("okhttp3 request start...");
      okResponse = call.b();
      request.addMarker("okhttp3 request end.");
      ac body = okResponse.h();
      NetworkResponse response = new NetworkResponse(okResponse.c());
      response.content = body.b();
      response.contentType = body.a();
      response.headers = headersToMap(okResponse.g());
      response.setProtocol(okResponse.b());

      response.setRequest(okRequest);
      final r header = okResponse.g();
      response.rawHeaders = header.c();
      response.finalUrl = okResponse.a().a().toString();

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

  public void attachEventListener(w.a_2 builder, final NetworkConfig.Builder config) {
    final p listener;
    final EventListenerRegistry eventListener = new EventListenerRegistry();
    if (config.getEventListener() != null) {
      listener = new DelegatingEventListener(config.getEventListener());
      eventListener.setFactory(new p.a_2() {
        @Override
        public p a(d.e_2 call) {
          return listener;
        }
      });
    }
    builder.a(eventListener);
  }
}
