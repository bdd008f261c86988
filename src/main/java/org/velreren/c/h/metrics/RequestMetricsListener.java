package org.velreren.c.h.metrics;

import android.os.SystemClock;

import d.ab;
import d.p;
import d.q;
import d.x;
import d.z;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.velreren.net2.NetLog;
import org.velreren.net2.util.NetUtils;

public class RequestMetricsListener extends p {
  private NetworkEvent metrics = new NetworkEvent();

  private String resolveRemoteIp(d.e_2 call) {
    if (d.a.a_2.a.a(call) != null && d.a.a_2.a.a(call).d() != null &&
        d.a.a_2.a.a(call).d().a() != null) {
      InetSocketAddress address = d.a.a_2.a.a(call).d().a().c();
      if (address != null && address.getAddress() != null) {
        return address.getAddress().getHostAddress();
      }
    }
    return null;
  }

  public NetworkEvent getMetrics() {
    return metrics;
  }

  @Override
  public void a(d.e_2 call) {
    metrics.callDescription = NetUtils.describeCall(call);
    metrics.callStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void a(d.e_2 call, long byteCount) {
    this.metrics.requestBodyEndTime = SystemClock.elapsedRealtime();
    this.metrics.requestBodyDuration = this.metrics.requestBodyEndTime - this.metrics.requestBodyStartTime;
    this.metrics.requestBodyBytes = byteCount;
  }

  @Override
  public void a(d.e_2 call, ab response) {
    this.metrics.responseHeadersEndTime = SystemClock.elapsedRealtime();
    this.metrics.responseHeadersDuration = this.metrics.responseHeadersEndTime - this.metrics.responseHeadersStartTime;
    this.metrics.responseCode = response.c();
    this.metrics.contentEncoding = response.a("content-encoding");
    if (this.metrics.requestBodyEndTime != 0) {
      this.metrics.serverWaitDuration = this.metrics.responseHeadersEndTime - this.metrics.requestBodyEndTime;
    } else {
      this.metrics.serverWaitDuration = this.metrics.responseHeadersEndTime - this.metrics.requestHeadersEndTime;
    }
  }

  @Override
  public void a(d.e_2 call, q handshake) {
    this.metrics.secureConnectEndTime = SystemClock.elapsedRealtime();
    this.metrics.secureConnectDuration = this.metrics.secureConnectEndTime - this.metrics.secureConnectStartTime;
  }

  @Override
  public void a(d.e_2 call, z request) {
    if (this.metrics.remoteIp == null) {
      this.metrics.remoteIp = resolveRemoteIp(call);
    }

    if (this.metrics.protocol == null && d.a.a_2.a.a(call) != null &&
        d.a.a_2.a.a(call).d() != null) {
      x protocol = d.a.a_2.a.a(call).d().c();
      this.metrics.protocol = NetUtils.protocolName(protocol);
    }

    this.metrics.requestHeadersEndTime = SystemClock.elapsedRealtime();
    this.metrics.requestHeadersDuration = this.metrics.requestHeadersEndTime - this.metrics.requestHeadersStartTime;
    this.metrics.requestMethod = request.b();
    this.metrics.requestHost = request.a().f();
    this.metrics.requestScheme = request.a().b();
    this.metrics.connectionHeader = request.a("Connection");
  }

  @Override
  public void a(d.e_2 call, IOException ioe) {
    this.metrics.callEndTime = SystemClock.elapsedRealtime();
    this.metrics.callDuration = this.metrics.callEndTime - this.metrics.callStartTime;
    this.metrics.exception = ioe;

    NetLog.e("Statistics: " + ioe);
  }

  @Override
  public void a(d.e_2 call, String domainName) {
    metrics.dnsStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void a(d.e_2 call, String domainName, List<InetAddress> inetAddressList) {
    this.metrics.dnsEndTime = SystemClock.elapsedRealtime();
    this.metrics.dnsDuration = this.metrics.dnsEndTime - this.metrics.dnsStartTime;
  }

  @Override
  public void a(d.e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    metrics.connectStartTime = SystemClock.elapsedRealtime();

    if (inetSocketAddress != null && inetSocketAddress.getAddress() != null) {
      metrics.remoteIp = inetSocketAddress.getAddress().getHostAddress();
    }
  }

  @Override
  public void a(d.e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, x protocol) {
    this.metrics.connectEndTime = SystemClock.elapsedRealtime();
    this.metrics.connectDuration = this.metrics.connectEndTime - this.metrics.connectStartTime;
    this.metrics.protocol = NetUtils.protocolName(protocol);
  }

  @Override
  public void a(d.e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, x protocol, IOException ioe) {
    this.metrics.connectEndTime = SystemClock.elapsedRealtime();
    this.metrics.connectDuration = this.metrics.connectEndTime - this.metrics.connectStartTime;
    this.metrics.protocol = NetUtils.protocolName(protocol);

    NetLog.e("Statistics: " + ioe);
  }

  @Override
  public void a(z request) {
    String reqUrl = request.a().toString();
    NetLog.d("FOLLOW_UP url = " + reqUrl);

    if (metrics.followUps == null) {
      metrics.followUps = new ArrayList<FollowUpRecord>();
    }

    FollowUpRecord item = new FollowUpRecord();
    metrics.followUps.add(item);
    item.timestamp = System.currentTimeMillis();
    item.url = reqUrl;
  }

  @Override
  public void b(d.e_2 call) {
    metrics.secureConnectStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void b(d.e_2 call, long byteCount) {
    this.metrics.responseBodyBytes = byteCount;
    this.metrics.responseBodyEndTime = SystemClock.elapsedRealtime();
    this.metrics.responseBodyDuration = this.metrics.responseBodyEndTime - this.metrics.responseBodyStartTime;
  }

  @Override
  public void c(d.e_2 call) {
    metrics.requestHeadersStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void d(d.e_2 call) {
    metrics.requestBodyStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void e(d.e_2 call) {
    metrics.responseHeadersStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void f(d.e_2 call) {
    metrics.responseBodyStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void g(d.e_2 call) {
    this.metrics.callEndTime = SystemClock.elapsedRealtime();
    this.metrics.callDuration = this.metrics.callEndTime - this.metrics.callStartTime;
  }
}
