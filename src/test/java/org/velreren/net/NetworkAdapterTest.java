/*
 * Checks NetworkAdapter as the HTTP layer behind HttpManager, sending real requests to a
 * MockWebServer or to raw local sockets. setUp builds a DnsLookupRequest config with a cache dir,
 * concurrency limits, a ProxyListener and a DNS callback, then installs adapter and config and
 * calls init. The tests cover parsed GET and POST results, async callbacks, retry counts on server
 * errors and refused connections, the HTTPS-to-HTTP fallback, and the content type each body kind
 * carries. The two listeners write into fields that the tests read back: resolvedHosts records the
 * DNS lookups, and connectFailures counts failed connects.
 */
package org.velreren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.velreren.net.api.Request;
import com.velreren.net.api.RequestBody;
import com.velreren.net.api.Response;
import com.velreren.net.api.ResponseListener;
import com.velreren.net.api.callback.DnsResultHandler;
import com.velreren.net.api.file.PostFileRequest;
import com.velreren.net.api.parser.TypedResponseParser;
import com.velreren.net.core.HttpManager;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.velreren.net2.exception.NetworkError;

/**
 * The plain Application is used, so no app-specific Application subclass starts for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkAdapterTest {
    /**
     * A new server for each test, started in setUp and shut down in tearDown.
     */
    private MockWebServer server;
    /**
     * Incremented by ProxyCounter.onConnectFailed, once for each failed connection attempt.
     */
    private final AtomicInteger connectFailures = new AtomicInteger();
    /**
     * Filled by the DNS callback with each host it resolves.
     */
    private final List<String> resolvedHosts = new ArrayList<>();

    /** Installs the adapter the way PingbackSender.initHttpCache does. */
    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        DnsLookupRequest.Factory factory = new DnsLookupRequest.Factory();
        // The cache lives in "http_cache" under the app's cache dir; the concurrency pairs are
        // passed through as given.
        factory.setCacheDir(new File(context.getCacheDir(), "http_cache"))
                .setDebug(false)
                .setExecuteConcurrency(2, 16)
                .setCompleteConcurrency(2, 8);
        DnsLookupRequest lookup = factory.create();
        // Both listeners are set on the config's fields before the config is handed to
        // HttpManager, so they are in place for the first request.
        lookup.proxyListener = new ProxyCounter();
        lookup.dnsCallback = new DnsResultHandler() {
            @Override
            public void onResult(List<InetAddress> addresses, String host) {
                resolvedHosts.add(host);
            }
        };
        // Order matters here: the adapter and config are set before init receives the context.
        HttpManager.getInstance().setAdapter(new NetworkAdapter()).setConfig(lookup).init(context);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Resolves a path against the mock server's own host and port.
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void getComesBackParsedAsString() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        Response<String> response = new Request.Builder<String>().url(url("/get")).build(String.class).execute();
        assertNull(response.error);
        assertEquals("hello", response.result);
        assertEquals(200, response.statusCode);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("GET", recorded.getMethod());
        assertEquals("/get", recorded.getPath());
        // Proves the lookup went through the configured DNS callback.
        assertTrue(resolvedHosts.contains(server.getHostName()));
    }

    @Test
    public void lookupConfigTurnsOffRedirectsAndTheClientsOwnRetries() throws Exception {
        // Three responses are queued, but only two requests arrive: the 302 comes back as it is,
        // without following Location, so "moved" is never served.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", url("/moved")));
        // The server reads the next request and then drops the link; with disableRetry the result
        // is null and no second try reaches the server.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        server.enqueue(new MockResponse().setBody("moved"));
        assertEquals(302, new Request.Builder<String>().url(url("/old")).build(String.class).execute().statusCode);
        // The kept-alive link drops the next request: no silent second try.
        assertNull(new Request.Builder<String>().url(url("/dropped")).disableRetry().build(String.class).execute().result);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void postJsonBodyWithTypedParser() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        // Only the String overload is expected to run; the byte[] overload throws, so a call to it
        // would fail the request.
        TypedResponseParser<JSONObject> parser = new TypedResponseParser<JSONObject>() {
            @Override
            public JSONObject parse(String text, String charset) throws Exception {
                return new JSONObject(text);
            }

            @Override
            public JSONObject parse(byte[] data, String charset) {
                throw new UnsupportedOperationException();
            }
        };
        Response<JSONObject> response = new Request.Builder<JSONObject>().url(url("/post"))
                .method(Request.Method.POST)
                .body(new RequestBody(RequestBody.BodyType.JSON_BODY, "{\"a\":1}"))
                .parser(parser)
                .build(JSONObject.class).execute();
        assertTrue(response.result.getBoolean("ok"));
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        // A JSON_BODY is sent as application/json with UTF-8.
        assertEquals("application/json; charset=UTF-8", recorded.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", recorded.getBody().readUtf8());
    }

    @Test
    public void asyncRequestCallsBackOnTheLooper() throws Exception {
        server.enqueue(new MockResponse().setBody("async"));
        assertEquals("async", sendAndWait(new Request.Builder<String>().url(url("/async"))));
        server.enqueue(new MockResponse().setResponseCode(500));
        // With disableRetry, a single 500 comes back through onErrorResponse as a NetworkError
        // carrying that status.
        Object error = sendAndWait(new Request.Builder<String>().url(url("/async")).disableRetry());
        assertEquals(500, ((NetworkError) error).networkResponse.statusCode);
    }

    /**
     * Sends the request async and waits for either callback: a value or a NetworkError goes into
     * the reference, while the loop idles the main looper every 10 ms for up to 10 s. It returns
     * null if neither callback fired in that time.
     */
    private Object sendAndWait(Request.Builder<String> builder) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        builder.build(String.class).sendRequest(new ResponseListener<String>() {
            @Override
            public void onResponse(String value) {
                result.set(value);
            }

            @Override
            public void onErrorResponse(NetworkError error) {
                result.set(error);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void serverErrorIsRetriedThenFails() throws Exception {
        // One first try plus two retries needs three 500s.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        Response<String> response = new Request.Builder<String>().url(url("/fail"))
                .retries(2, true).build(String.class).execute();
        assertEquals(500, response.statusCode);
        assertEquals(500, response.error.networkResponse.statusCode);
        // 3 requests = 1 first try + 2 retries, and the last 500 becomes both the status and the
        // error.
        assertEquals(3, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(503));
        // disableRetry, called after retries(2, true), wins: one request, so the total goes from 3
        // to 4.
        response = new Request.Builder<String>().url(url("/once")).retries(2, true).disableRetry()
                .build(String.class).execute();
        assertEquals(503, response.statusCode);
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void refusedConnectionIsRetriedThenFails() throws Exception {
        int port;
        // Binding to port 0 gets a free port, and closing it leaves nothing listening there, so
        // every connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Response<String> response = new Request.Builder<String>().url("http://127.0.0.1:" + port + "/")
                .retries(2, true).build(String.class).execute();
        // No response arrives, so the status is -1; the three counted connect failures are the
        // first try plus two retries.
        assertEquals(-1, response.statusCode);
        assertTrue(response.error.getCause() instanceof ConnectException);
        assertEquals(3, connectFailures.get());
    }

    @Test
    public void httpsFailureFallsBackToHttp() throws Exception {
        // Answers every connection with plain HTTP at once, so a TLS handshake fails.
        final ServerSocket plain = new ServerSocket(0);
        // Accepts connections one after another and writes the reply as soon as each connects. It
        // then keeps the socket until the client closes it or 2000 ms pass with no data.
        // IOExceptions for one connection are ignored, and closing plain makes accept throw, which
        // ends the loop through the outer catch.
        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        try (Socket socket = plain.accept()) {
                            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n"
                                    + "Connection: close\r\n\r\nplain").getBytes("UTF-8"));
                            socket.setSoTimeout(2000);
                            while (socket.getInputStream().read() != -1) {
                            }
                        } catch (java.io.IOException ignored) {
                        }
                    }
                } catch (Exception closed) {
                }
            }
        });
        serverThread.start();
        try {
            // With one retry allowed, the second attempt gets "plain", which a TLS handshake
            // against this server can't give.
            Response<String> response = new Request.Builder<String>()
                    .url("https://127.0.0.1:" + plain.getLocalPort() + "/").retries(1, true)
                    .build(String.class).execute();
            assertEquals("plain", response.result);

            // With no retry, the TLS failure itself is the result: the cause is an SSLException.
            response = new Request.Builder<String>()
                    .url("https://127.0.0.1:" + plain.getLocalPort() + "/").retries(0, true)
                    .build(String.class).execute();
            assertTrue(response.error.getCause() instanceof SSLException);
        } finally {
            // Closing the socket also stops the server thread.
            plain.close();
        }
    }

    @Test
    public void bodiesCarryTheirContentTypes() throws Exception {
        // Four bodies are posted, each answered "ok" in order.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("ok"));
        }
        Map<String, String> form = new LinkedHashMap<>();
        // LinkedHashMap keeps a before b, so the encoded order can be checked exactly.
        form.put("a", "1 2");
        form.put("b", "&");
        post(new RequestBody(RequestBody.BodyType.FORM_BODY, form));
        post(new RequestBody(RequestBody.BodyType.BYTE_ARRAY_BODY, new byte[]{1, 2}));
        post(new RequestBody(RequestBody.BodyType.STRING_BODY, "text", "text/csv", "GBK"));
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file-data".getBytes("UTF-8"));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("k", "v");
        post(new RequestBody(RequestBody.BodyType.POST_FILE_BODY, new PostFileRequest(fields).addFile("f", "up.txt", file)));

        RecordedRequest recorded = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", recorded.getHeader("Content-Type"));
        // Form encoding turns the space into + and & into %26.
        assertEquals("a=1+2&b=%26", recorded.getBody().readUtf8());
        recorded = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", recorded.getHeader("Content-Type"));
        // The byte array body goes out under the form content type, and its 2 bytes come through
        // as they are.
        assertEquals(2, recorded.getBodySize());
        recorded = server.takeRequest();
        // The string body's media type and charset come from its arguments: "text/csv" and "GBK".
        assertEquals("text/csv; charset=GBK", recorded.getHeader("Content-Type"));
        recorded = server.takeRequest();
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        String multipart = recorded.getBody().readUtf8();
        assertTrue(multipart.contains("name=\"f\"; filename=\"up.txt\""));
        // In the multipart body the file part comes before the plain field k.
        assertTrue(multipart.indexOf("file-data") < multipart.indexOf("name=\"k\""));
    }

    /**
     * Posts one body to /body and requires "ok" back.
     */
    private void post(RequestBody body) {
        Response<String> response = new Request.Builder<String>().url(url("/body")).method(Request.Method.POST)
                .body(body).build(String.class).execute();
        assertEquals("ok", response.result);
    }

    /**
     * Only onConnectFailed does anything: it counts failed connects into connectFailures; the
     * other callbacks are left empty.
     */
    private class ProxyCounter implements com.velreren.net.api.callback.ProxyListener {
        @Override
        public void onResolved(String host, java.net.Inet6Address ipv6, java.net.Inet4Address ipv4, Exception error) {
        }

        @Override
        public void onResolveFailed(String host, java.net.Inet6Address ipv6, java.net.Inet4Address ipv4, Exception error) {
        }

        @Override
        public void onConnectStart(String host, InetSocketAddress address, java.net.Proxy proxy) {
        }

        @Override
        public void onConnected(String host, InetSocketAddress address, java.net.Proxy proxy, String protocol) {
        }

        @Override
        public void onConnectFailed(String host, InetSocketAddress address, java.net.Proxy proxy, String error, java.io.IOException e) {
            connectFailures.incrementAndGet();
        }
    }
}
