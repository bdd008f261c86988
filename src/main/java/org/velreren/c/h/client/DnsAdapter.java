/*
 * Resolves host names for OkHttp by first asking a configured Interceptor and falling back to the
 * platform resolver. A MultiAddressInterceptor can return several addresses at once. A plain
 * Interceptor returns one address string, which is parsed into a one-element list. The result
 * listener is told only about answers from Dns.SYSTEM, not about answers the resolver supplied.
 */
package org.velreren.c.h.client;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

import org.velreren.net2.stack.Interceptor;
import org.velreren.net2.stack.MultiAddressInterceptor;
import org.velreren.c.dns.DnsCallback;

public class DnsAdapter implements Dns {
  private DnsCallback resultListener;
  private Interceptor resolver;
  private static Object HASH_SEED = new Object();

  @Override
  public List<InetAddress> lookup(String hostname) throws UnknownHostException {
    List<InetAddress> result = null;
    String ip = null;

    // A null or empty answer from either kind of resolver falls through to the system lookup
    // rather than failing.
    if (resolver != null) {
      if (resolver instanceof MultiAddressInterceptor) {
        result = ((MultiAddressInterceptor)resolver).lookupAll(hostname);
        if (result != null && !result.isEmpty()) {
          return result;
        }
      }
      else {
        ip = resolver.lookup(hostname);
        if (!TextUtils.isEmpty(ip)) {
          result = new ArrayList<InetAddress>();
          result.add(InetAddress.getByName(ip));
          return result;
        }
      }
    }

    result = Dns.SYSTEM.lookup(hostname);
    if (resultListener != null) {
      resultListener.onResult(result, hostname);
    }
    return result;
  }

  public void setResultListener(DnsCallback cb) {
    resultListener = cb;
  }

  public void setResolver(Interceptor cb) {
    resolver = cb;
  }

  @Override
  public boolean equals(Object obj) {
    // Every DnsAdapter equals every other, whatever resolver or listener it holds, and hashCode
    // comes from one shared static object so that equal instances hash alike.
    if (obj instanceof DnsAdapter) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return HASH_SEED.hashCode();
  }
}
