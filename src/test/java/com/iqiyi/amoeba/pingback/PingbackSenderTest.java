/*
 * End-to-end test of stats delivery against a local MockWebServer. The default pingback URL points
 * at the server before the app is launched. Opening Help must then send requests of types 3, 21
 * and 20 that carry the session's ce and the device fields. The test next sets the shared down
 * flag so the server drops connections, sends a block click, and reads the library's content
 * provider to see the record kept. Once the flag is cleared, the retry must deliver it with
 * retry_times 1 and remove it from storage. The flag is read on the server's dispatcher thread and
 * written on the test thread.
 */
package com.iqiyi.amoeba.pingback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.iqiyi.amoeba.StartApp;
import com.iqiyi.shareeasy.R;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackParameterRegistry;

@RunWith(RobolectricTestRunner.class)
public class PingbackSenderTest {

    /** While down is set, every request gets no answer: the connection is dropped, as by a server that is down. */
    private final AtomicBoolean down = new AtomicBoolean();

    /** A local server that answers every request, or drops it while down is set. */
    public static MockWebServer startServer(AtomicBoolean down) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // DISCONNECT_AFTER_REQUEST reads the request and closes the socket without a
                // reply, so the sender sees a failed delivery, not an error status.
                return down.get() ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : new MockResponse();
            }
        });
        server.start();
        return server;
    }

    /** The event types and blocks ("t:block") of the records kept in the provider. */
    private static List<String> storedTypes(Context context) throws Exception {
        // The authority is built from the package name, so it matches the application id the test
        // build runs under.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".pingback.provider/pingback_storage");
        List<String> types = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"data"}, null, null, null)) {
            while (c.moveToNext()) {
                // Each row's data column holds a Java-serialized Pingback. Reading it back yields
                // its params, whose t and block make entries such as "22:wn_sy_lb".
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)))) {
                    Map<String, String> params = ((Pingback) in.readObject()).getParams();
                    types.add(params.get("t") + ":" + params.get("block"));
                }
            }
        }
        return types;
    }

    @Test
    public void screenEventsReachTheStatsServerAndOutlastAnOutage() throws Exception {
        MockWebServer server = startServer(down);
        Application app = RuntimeEnvironment.getApplication();
        // This must be set before launching, or the first screen events would go to the library's
        // default URL rather than the local server.
        PingbackParameterRegistry.getInstance().setDefaultPingbackUrl(server.url("/act").toString());

        // The app started through its launcher (AppContext sets the stats going); the user opens Help.
        StartApp.launch().findViewById(R.id.btn_help).performClick();
        Map<String, HttpUrl> byType = new HashMap<>();
        // Requests arrive in any order and may repeat types, so the last URL per t is kept until
        // all three are seen. takeRequest returns null after 5 s, and the next call on it then
        // throws, so the test fails rather than hangs.
        while (!byType.keySet().containsAll(Arrays.asList("3", "21", "20"))) {
            HttpUrl url = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
            byType.put(url.queryParameter("t"), url);
        }
        assertEquals("1", byType.get("3").queryParameter("sttype"));
        HttpUrl show = byType.get("21");
        assertEquals("wn_sy", show.queryParameter("rpage"));
        // ce is read from SessionStore after the events were sent. Matching it in both the screen
        // and the click request shows that both belong to one session.
        String ce = SessionStore.getInstance().getCe();
        assertEquals(ce, show.queryParameter("ce"));
        // Device fields: the app's common parameters and the library's context fields.
        String iqid = PingbackSender.getInstance().getIqid();
        assertFalse(iqid.isEmpty());
        assertEquals(iqid, show.queryParameter("iqid"));
        assertEquals(Build.MODEL, show.queryParameter("model"));
        assertEquals("YOUR_PARAM_KEY_PHONE", show.queryParameter("mkey"));
        assertEquals("2_22_113", show.queryParameter("p1"));
        assertEquals(iqid, show.queryParameter("u"));
        HttpUrl click = byType.get("20");
        assertEquals("wn_zcd_bz", click.queryParameter("rseat"));
        assertEquals(ce, click.queryParameter("ce"));

        // Server down: the record stays in the provider, and the retry delivers it once it is up.
        down.set(true);
        // Sent while the server drops every connection, so delivery fails and the record has to
        // stay in the provider.
        PingbackSender.getInstance().sendBlockClick("wn_sy", "wn_sy_lb", "");
        // The sleep gives the failed send time to finish and the record time to be written before
        // the provider is queried directly.
        Thread.sleep(1500);
        assertTrue(storedTypes(app).contains("22:wn_sy_lb"));
        down.set(false);
        // The retry runs on the library's own schedule, hence the 20 s wait. The first request
        // seen may be a fresh send or a retry of another record, which the loop below skips.
        HttpUrl late = server.takeRequest(20, TimeUnit.SECONDS).getRequestUrl();
        // Records of the screens may be retried too; this one is the block click sent while down.
        while (late.queryParameter("retry_times") == null || !"wn_sy_lb".equals(late.queryParameter("block"))) {
            late = server.takeRequest(20, TimeUnit.SECONDS).getRequestUrl();
        }
        assertEquals("22", late.queryParameter("t"));
        assertEquals("1", late.queryParameter("retry_times"));
        // The short wait lets the delivered row be deleted before the provider is read again. Its
        // absence shows a successful retry removes the stored record.
        Thread.sleep(500);
        assertFalse(storedTypes(app).contains("22:wn_sy_lb"));
        // The shutdown is reached only when every assertion has passed.
        server.shutdown();
    }
}
