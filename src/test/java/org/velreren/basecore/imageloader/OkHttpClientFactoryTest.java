/*
 * Checks how the client from OkHttpClientFactory.createClient rewrites each request from the map
 * that the config's extra-info provider returns. It covers host replacement from the domain map,
 * the id and network-type headers, scheme switching from the https lists, and the fallbackToHttp
 * header. setUp starts a fresh MockWebServer and clears the shared map, each test fills that map,
 * and get sends one GET and returns what the server received. The map has to be read again for
 * every request, since one test changes it between two calls and expects different behaviour.
 */
package org.velreren.basecore.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;


import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The shared client's rewriting of each request from the config's extra params. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpClientFactoryTest {
    private final MockWebServer server = new MockWebServer();
    // The client is made once per JVM and keeps the first provider: all tests share one map.
    private static final Map<String, Object> params = new HashMap<>();
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The map is cleared in place rather than replaced, because the shared client's provider
        // keeps returning this same instance.
        params.clear();
        ImageLoaderConfig.Builder builder = new ImageLoaderConfig.Builder(RuntimeEnvironment.getApplication());
        builder.extraInfoProvider = () -> params;
        client = OkHttpClientFactory.createClient(builder.build());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queues one reply, sends a GET with the fallbackToHttp header only when a value is given,
     * asserts 200 and returns the recorded request; execute blocks, so takeRequest finds the
     * request already there.
     */
    private RecordedRequest get(String url, String fallbackHeader) throws Exception {
        server.enqueue(new MockResponse().setBody("x"));
        Request.Builder request = new Request.Builder().url(url);
        if (fallbackHeader != null) {
            request.header("fallbackToHttp", fallbackHeader);
        }
        assertEquals(200, client.newCall(request.build()).execute().code());
        return server.takeRequest();
    }

    @Test
    public void domainMapReplacesHostAndAddsIdHeaders() throws Exception {
        params.put("domain", Collections.singletonMap("img.invalid", "127.0.0.1"));
        params.put("aqyid", "id-1");
        params.put("NetType", "wifi");

        // img.invalid can never resolve, so the request reaches the server only if the domain map
        // rewrote the host to 127.0.0.1.
        RecordedRequest seen = get("http://img.invalid:" + server.getPort() + "/a.png", null);

        assertEquals("127.0.0.1:" + server.getPort(), seen.getHeader("Host"));
        // The aqyid entry goes out under the header name qyid, while NetType keeps its key.
        assertEquals("id-1", seen.getHeader("qyid"));
        assertEquals("wifi", seen.getHeader("NetType"));
    }

    @Test
    public void httpsListSwitchesSchemeByFlagAndReplacesHost() throws Exception {
        params.put("https_replace_list", Collections.singletonMap("img.invalid", "127.0.0.1"));
        // Flag 0: https becomes http (and the host is replaced).
        params.put("https_replace_ssl_list", Collections.singletonMap("img.invalid", 0));
        // The server speaks only plain HTTP, so a recorded path shows that the https URL went out
        // as http to the replaced host.
        assertEquals("/b.png", get("https://img.invalid:" + server.getPort() + "/b.png", null).getPath());

        // No flag means 1: http becomes https; the first byte sent opens a TLS handshake (0x16).
        params.remove("https_replace_ssl_list");
        // A bare loopback socket with backlog 1 reads only the first byte the client sends and
        // then closes.
        try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int[] first = {-1};
            Thread reader = new Thread(() -> {
                try (Socket s = raw.accept()) {
                    first[0] = s.getInputStream().read();
                } catch (IOException ignored) {
                }
            });
            reader.start();
            try {
                // The reader closes after one byte, so the handshake cannot finish and execute has
                // to throw.
                client.newCall(new Request.Builder().url("http://img.invalid:" + raw.getLocalPort() + "/c.png").build()).execute();
                fail("no TLS");
            } catch (IOException expected) {
            }
            // Joined before the assertion so that first[0] is set; it stays -1 if nothing
            // connected.
            reader.join();
            assertEquals(0x16, first[0]);
        }
    }

    @Test
    public void fallbackHeaderKeepsHttpOnceAndIsRemoved() throws Exception {
        params.put("https_replace_list", Collections.singletonMap("127.0.0.1", "127.0.0.1"));

        RecordedRequest seen = get("http://127.0.0.1:" + server.getPort() + "/d.png", "true");

        assertEquals("/d.png", seen.getPath());
        // The client strips the header before the request is sent.
        assertNull(seen.getHeader("fallbackToHttp"));
    }
}
