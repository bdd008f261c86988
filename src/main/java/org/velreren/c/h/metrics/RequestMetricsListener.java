/*
 * Records the timing of one OkHttp call into a single NetworkEvent. Each start callback stamps
 * SystemClock.elapsedRealtime, and the matching end callback stores the end time and the
 * difference, so durations stay correct if the wall clock changes. Only follow-up records use
 * wall-clock time. Because all callbacks write to the same object, one instance should observe one
 * call; a second call overwrites the first call's values. Remote address and protocol come from
 * connectStart and connectEnd when a new connection opens, and from the call's current connection
 * in requestHeadersEnd otherwise.
 */
package org.velreren.c.h.metrics;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Internal;

import org.velreren.net2.NetLog;
import org.velreren.net2.util.NetUtils;

public class RequestMetricsListener extends EventListener {
  private NetworkEvent metrics = new NetworkEvent();

  /**
   * Reaches the call's current connection through OkHttp's internal stream allocation and returns
   * its route address, or null if any link along that path is missing.
   */
  private String resolveRemoteIp(Call call) {
    if (Internal.instance.streamAllocation(call) != null && Internal.instance.streamAllocation(call).connection() != null &&
        Internal.instance.streamAllocation(call).connection().route() != null) {
      InetSocketAddress address = Internal.instance.streamAllocation(call).connection().route().socketAddress();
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
  public void callStart(Call call) {
    metrics.callDescription = NetUtils.describeCall(call);
    metrics.callStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void requestBodyEnd(Call call, long byteCount) {
    this.metrics.requestBodyEndTime = SystemClock.elapsedRealtime();
    this.metrics.requestBodyDuration = this.metrics.requestBodyEndTime - this.metrics.requestBodyStartTime;
    this.metrics.requestBodyBytes = byteCount;
  }

  @Override
  public void responseHeadersEnd(Call call, Response response) {
    this.metrics.responseHeadersEndTime = SystemClock.elapsedRealtime();
    this.metrics.responseHeadersDuration = this.metrics.responseHeadersEndTime - this.metrics.responseHeadersStartTime;
    this.metrics.responseCode = response.code();
    this.metrics.contentEncoding = response.header("content-encoding");
    // Server wait is measured from the end of the request body when one was sent, otherwise from
    // the end of the request headers. For example, headers done at 100, no body, and response
    // headers at 250 gives 150. A zero body end time is taken to mean no body was sent.
    if (this.metrics.requestBodyEndTime != 0) {
      this.metrics.serverWaitDuration = this.metrics.responseHeadersEndTime - this.metrics.requestBodyEndTime;
    } else {
      this.metrics.serverWaitDuration = this.metrics.responseHeadersEndTime - this.metrics.requestHeadersEndTime;
    }
  }

  @Override
  public void secureConnectEnd(Call call, Handshake handshake) {
    this.metrics.secureConnectEndTime = SystemClock.elapsedRealtime();
    this.metrics.secureConnectDuration = this.metrics.secureConnectEndTime - this.metrics.secureConnectStartTime;
  }

  @Override
  public void requestHeadersEnd(Call call, Request request) {
    // A pooled connection fires no connect events, so the address is read here; a value already
    // set by connectStart is kept.
    if (this.metrics.remoteIp == null) {
      this.metrics.remoteIp = resolveRemoteIp(call);
    }

    // The same fallback applies to the protocol, which connectEnd would otherwise have filled in.
    if (this.metrics.protocol == null && Internal.instance.streamAllocation(call) != null &&
        Internal.instance.streamAllocation(call).connection() != null) {
      Protocol protocol = Internal.instance.streamAllocation(call).connection().protocol();
      this.metrics.protocol = NetUtils.protocolName(protocol);
    }

    this.metrics.requestHeadersEndTime = SystemClock.elapsedRealtime();
    this.metrics.requestHeadersDuration = this.metrics.requestHeadersEndTime - this.metrics.requestHeadersStartTime;
    this.metrics.requestMethod = request.method();
    this.metrics.requestHost = request.url().host();
    this.metrics.requestScheme = request.url().scheme();
    this.metrics.connectionHeader = request.header("Connection");
  }

  @Override
  public void callFailed(Call call, IOException ioe) {
    // Records the exception and the total time; connect timings from any earlier attempt stay as
    // they were.
    this.metrics.callEndTime = SystemClock.elapsedRealtime();
    this.metrics.callDuration = this.metrics.callEndTime - this.metrics.callStartTime;
    this.metrics.exception = ioe;

    NetLog.e("Statistics: " + ioe);
  }

  @Override
  public void dnsStart(Call call, String domainName) {
    metrics.dnsStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    // The resolved address list is not kept; only the lookup time is.
    this.metrics.dnsEndTime = SystemClock.elapsedRealtime();
    this.metrics.dnsDuration = this.metrics.dnsEndTime - this.metrics.dnsStartTime;
  }

  @Override
  public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    metrics.connectStartTime = SystemClock.elapsedRealtime();

    // Every connect attempt, including later attempts to other addresses, overwrites the remote
    // address with the one being tried.
    if (inetSocketAddress != null && inetSocketAddress.getAddress() != null) {
      metrics.remoteIp = inetSocketAddress.getAddress().getHostAddress();
    }
  }

  @Override
  public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
    this.metrics.connectEndTime = SystemClock.elapsedRealtime();
    this.metrics.connectDuration = this.metrics.connectEndTime - this.metrics.connectStartTime;
    this.metrics.protocol = NetUtils.protocolName(protocol);
  }

  /**
   * A failed attempt still closes its connect timing, so a later connectStart for the next address
   * starts a fresh measurement.
   */
  @Override
  public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
    this.metrics.connectEndTime = SystemClock.elapsedRealtime();
    this.metrics.connectDuration = this.metrics.connectEndTime - this.metrics.connectStartTime;
    this.metrics.protocol = NetUtils.protocolName(protocol);

    NetLog.e("Statistics: " + ioe);
  }

  /**
   * Called directly rather than by OkHttp. Each call appends one record with the URL and
   * wall-clock time, and the list is created on first use.
   */
  public void followUp(Request request) {
    String reqUrl = request.url().toString();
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
  public void secureConnectStart(Call call) {
    metrics.secureConnectStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void responseBodyEnd(Call call, long byteCount) {
    this.metrics.responseBodyBytes = byteCount;
    this.metrics.responseBodyEndTime = SystemClock.elapsedRealtime();
    this.metrics.responseBodyDuration = this.metrics.responseBodyEndTime - this.metrics.responseBodyStartTime;
  }

  @Override
  public void requestHeadersStart(Call call) {
    metrics.requestHeadersStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void requestBodyStart(Call call) {
    metrics.requestBodyStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void responseHeadersStart(Call call) {
    metrics.responseHeadersStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void responseBodyStart(Call call) {
    metrics.responseBodyStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void callEnd(Call call) {
    this.metrics.callEndTime = SystemClock.elapsedRealtime();
    this.metrics.callDuration = this.metrics.callEndTime - this.metrics.callStartTime;
  }
}
