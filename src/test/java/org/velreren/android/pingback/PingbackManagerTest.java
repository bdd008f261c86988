/*
 * Runs pingbacks through the real HTTP stack to a MockWebServer. setUp starts the server,
 * initialises HttpManager, makes the server's /act the default pingback URL and installs an
 * appender that adds iqid. The tests cover the three send policies, keeping failed pingbacks in
 * the storage provider for retry, and sending rows an earlier run left there. storedTypes reads
 * the provider rows back as serialised Pingback objects, so storage checks work on the t
 * parameter.
 */
package org.velreren.android.pingback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.velreren.net.core.HttpManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velreren.android.pingback.params.BaseCommonParameterAppender;
import org.velreren.net.DnsLookupRequest;
import org.velreren.net.NetworkAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PingbackManagerTest {
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Answers 200 when no other response is queued.
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        server.start();
        app = RuntimeEnvironment.getApplication();
        DnsLookupRequest.Factory factory = new DnsLookupRequest.Factory();
        factory.setCacheDir(new File(app.getCacheDir(), "http_cache")).setExecuteConcurrency(2, 16).setCompleteConcurrency(2, 8);
        HttpManager.getInstance().setAdapter(new NetworkAdapter()).setConfig(factory.create()).init(app);
        // Pingbacks without a URL of their own are sent to /act on this server.
        PingbackParameterRegistry.getInstance().setDefaultPingbackUrl(server.url("/act").toString());
        new PingbackInitializer(app).setP1CommonParameters(new BaseCommonParameterAppender() {
            @Override
            public boolean appendParameter(Pingback pingback) {
                // Adds iqid only where it is absent, so every request is expected to carry
                // device-1.
                pingback.addParamIfNotContains("iqid", "device-1");
                return true;
            }
        }).init();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Uri storage() {
        // Content URI of the storage table, with the package name plus .pingback.provider as
        // authority.
        return Uri.parse("content://" + app.getPackageName() + ".pingback.provider/pingback_storage");
    }

    /** The "t" values of the pingbacks kept in the provider (other tests' leftovers included). */
    private List<String> storedTypes() throws Exception {
        List<String> types = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(storage(), new String[]{"data"}, null, null, null)) {
            while (c.moveToNext()) {
                // Each data blob is a Java-serialised Pingback; its parameter map gives t.
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)))) {
                    types.add(((Pingback) in.readObject()).getParams().get("t"));
                }
            }
        }
        return types;
    }

    @Test
    public void sendPolicies() throws Exception {
        // IMMEDIATELY: one GET at once, with the common parameters and stime added.
        Pingback.instantPingback().addParam("t", "21").send();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("21", request.getRequestUrl().queryParameter("t"));
        assertEquals("device-1", request.getRequestUrl().queryParameter("iqid"));
        assertTrue(request.getRequestUrl().queryParameter("stime").length() > 0);

        // DELAY: not before its delay is up.
        long start = System.currentTimeMillis();
        Pingback.delayPingback(1500).addParam("t", "delayed").send();
        request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("delayed", request.getRequestUrl().queryParameter("t"));
        // Timed from before send, so the elapsed time bounds the delay from below.
        assertTrue(System.currentTimeMillis() - start >= 1500);

        // ACCUMULATE: nothing until BATCH_SIZE wait, then one POST carrying all of them.
        for (int i = 0; i < PingbackManagerInternal.BATCH_SIZE - 1; i++) {
            Pingback.accumulatePingback().addParam("i", String.valueOf(i)).send();
        }
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        Pingback.accumulatePingback().addParam("i", "last").send();
        request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        String body = request.getBody().readUtf8();
        assertTrue(body.startsWith("msg="));
        // The form value is URL-encoded and is decoded before parsing. Pingbacks keep send order,
        // so index 9 is the last one only while BATCH_SIZE is 10.
        JSONArray batch = new JSONArray(URLDecoder.decode(body.substring(4), "UTF-8"));
        assertEquals(PingbackManagerInternal.BATCH_SIZE, batch.length());
        assertEquals("last", batch.getJSONObject(9).getString("i"));
        assertEquals("device-1", batch.getJSONObject(0).getString("iqid"));
    }

    @Test
    public void failedPingbackIsKeptForRetryUntilRetriesRunOut() throws Exception {
        // One retry left after the first failure: kept in storage with its retry count.
        server.enqueue(new MockResponse().setResponseCode(503));
        Pingback kept = Pingback.instantPingback().addParam("t", "kept").enableRetry(2);
        kept.send();
        assertEquals("kept", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("t"));
        // The sleep gives the failure handling time to write the row before the provider is
        // queried.
        Thread.sleep(300);
        assertTrue(storedTypes().contains("kept"));
        assertEquals("1", kept.getParams().get("retry_times"));
        assertEquals(PbSendPolicy.DELAY, kept.getSendPolicy());

        // The retry, 10 s later, gets through and the stored copy is removed.
        server.enqueue(new MockResponse());
        // The 15 s wait covers a retry due about 10 s after the failure; the queued 200 lets it
        // succeed.
        RecordedRequest retry = server.takeRequest(15, TimeUnit.SECONDS);
        assertEquals("1", retry.getRequestUrl().queryParameter("retry_times"));
        Thread.sleep(300);
        assertFalse(storedTypes().contains("kept"));

        // No retry left: a failure discards it, nothing stays stored and nothing is resent.
        server.enqueue(new MockResponse().setResponseCode(500));
        Pingback.instantPingback().addParam("t", "dropped").enableRetry(1).send();
        // The request is taken only to know the failure has happened before storage is checked.
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertFalse(storedTypes().contains("dropped"));
    }

    @Test
    public void pingbacksAnEarlierRunLeftStoredAreSentAtStart() throws Exception {
        // Serialises a guaranteed pingback as the provider stores them and inserts the row
        // directly, as an earlier run would have left it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Pingback.instantPingback().addParam("t", "earlier").setGuaranteed(true));
        }
        ContentValues row = new ContentValues();
        row.put("data", bytes.toByteArray());
        app.getContentResolver().insert(storage(), row);

        // This second init, after the one in setUp, is expected to send the row and delete it once
        // sent.
        new PingbackInitializer(app).init();
        assertEquals("earlier", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("t"));
        Thread.sleep(300);
        assertFalse(storedTypes().contains("earlier"));
    }
}
