/*
 * Resolves a host name to an address with plain-HTTP queries to a lookup server. The first
 * successful call asks the configured server for the configured domain and caches that answer as
 * the server to use from then on. Every call then asks that cached server for the given name. Each
 * response is checked in queryServer before it is used, and a failed check throws.
 */
package org.velreren.c.h.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.velreren.net2.NetLog;

public class DomainIpResolver {
  private String serverIp;
  private String preferServer;
  private String domain;
  private Random random;

  public DomainIpResolver(String ip, String domain) {
    this.serverIp = ip;
    this.domain = domain;
    preferServer = null;
    random = new SecureRandom();
  }

  /**
   * Sends a fresh random Check-Number and returns the body text before the first ';', so a body
   * "a;b" gives "a". Lines are joined with no separator, so a multi-line body is compared and
   * split as one string.
   */
  private String queryServer(String urlStr) throws Exception {
    int checkNumber = random.nextInt();

    StringBuilder builder = new StringBuilder();
    URL url = new URL(urlStr);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestProperty("Check-Number", Integer.toString(checkNumber));
    BufferedReader bis = new BufferedReader(
        new InputStreamReader(conn.getInputStream()));
    String line;
    while ((line = bis.readLine()) != null) {
      builder.append(line);
    }
    bis.close();

    // the server must echo the check number and the body in its headers
    Map<String, List<String>> headMap = conn.getHeaderFields();
    boolean checkMatched = false;
    boolean resultMatched = false;
    // Header names are matched case-insensitively and only the first value of each is checked. The
    // null key carries the status line and is skipped.
    for (Map.Entry<String, List<String>> entry : headMap.entrySet()) {
      if (entry.getKey() != null &&
          entry.getKey().equalsIgnoreCase("Check-Number")) {
        if (!entry.getValue().get(0).trim().equals(Integer
                .toString(checkNumber))) {
          throw new Exception("Check-Number not match.");
        }
        checkMatched = true;
      } else if (entry.getKey() != null &&
          entry.getKey().equalsIgnoreCase("Query-Result")) {
        String result = entry.getValue().get(0);
        if (!builder.toString().equals(result)) {
          throw new Exception("Query-Result not match");
        }
        resultMatched = true;
      }
    }

    if (!checkMatched || !resultMatched) {
      throw new Exception("Check headers missing.");
    }

    return builder.toString().split(";")[0];
  }

  public String getDomainIp(String iip) throws Exception {
    if (iip == null || iip.length() == 0) {
      return null;
    }

    // If this first query throws, preferServer stays null and the next call tries again.
    if (preferServer == null) {
      preferServer = queryServer(String.format("http://%s/d?dn=%s",
              serverIp, domain));
      if (NetLog.DEBUG) {
        NetLog.d("getDomainIp->preferServer: %s", preferServer);
      }
    }

    String result = queryServer(String.format("http://%s/d?dn=%s",
            preferServer, iip));
    if (NetLog.DEBUG) {
      NetLog.d("getDomainIp->result: %s", result);
    }
    if (result != null && result.length() != 0) {
      return result.split(";")[0];
    }
    return null;
  }
}
