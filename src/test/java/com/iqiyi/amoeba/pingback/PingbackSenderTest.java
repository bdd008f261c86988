package com.iqiyi.amoeba.pingback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.android.pingback.PingbackParameterRegistry;

@RunWith(RobolectricTestRunner.class)
public class PingbackSenderTest {

    private static MockWebServer startServer(int port) throws Exception {
        MockWebServer server = new MockWebServer();
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        server.start(port);
        return server;
    }

    private static int storedRows(Context context) {
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".pingback.provider/pingback_storage");
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void screenEventsReachTheStatsServerAndOutlastAnOutage() throws Exception {
        MockWebServer server = startServer(0);
        int port = server.getPort();
        Application app = RuntimeEnvironment.getApplication();
        // What AppContext.onCreate does.
        SessionStore.getInstance().setPreferences(app.getSharedPreferences("pingback_session", Context.MODE_PRIVATE));
        PingbackSender.getInstance().init2(app);
        PingbackParameterRegistry.getInstance().setDefaultPingbackUrl(server.url("/act").toString());

        SessionStore.getInstance().generateCe();
        String ce = SessionStore.getInstance().getCe();
        PingbackSender.getInstance().sendPageShow("wn_sy", "", "wn_sy_lb");
        HttpUrl show = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("21", show.queryParameter("t"));
        assertEquals("wn_sy", show.queryParameter("rpage"));
        assertEquals(ce, show.queryParameter("ce"));
        // Device fields: the app's common parameters and the library's context fields.
        String iqid = PingbackSender.getInstance().getIqid();
        assertFalse(iqid.isEmpty());
        assertEquals(iqid, show.queryParameter("iqid"));
        assertEquals(Build.MODEL, show.queryParameter("model"));
        assertEquals("YOUR_PARAM_KEY_PHONE", show.queryParameter("mkey"));
        assertEquals("2_22_113", show.queryParameter("p1"));
        assertEquals(iqid, show.queryParameter("u"));

        PingbackSender.getInstance().sendRseatClick("wn_sy", "", "wn_sy_lb", "wn_fsan");
        HttpUrl click = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("20", click.queryParameter("t"));
        assertEquals("wn_fsan", click.queryParameter("rseat"));
        assertEquals(ce, click.queryParameter("ce"));

        // Server down: the record stays in the provider, and the retry delivers it once it is up.
        server.shutdown();
        PingbackSender.getInstance().sendBlockClick("wn_sy", "wn_sy_lb", "");
        Thread.sleep(1500);
        assertEquals(1, storedRows(app));
        server = startServer(port);
        HttpUrl late = server.takeRequest(20, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("22", late.queryParameter("t"));
        assertEquals("1", late.queryParameter("retry_times"));
        Thread.sleep(500);
        assertEquals(0, storedRows(app));
        server.shutdown();
    }
}
