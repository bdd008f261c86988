/*
 * Runs the crash reporter against one MockWebServer that takes both crash reports and pingbacks.
 * An exception thrown on a named thread must send one crash report and one exit pingback, call the
 * stop callback once and leave java_crash_last with no .xc log. While the server drops
 * connections, the crash log stays as a .xc file with the report's url and section parts added.
 * sendPendingReports later sends it, marked by crst 2, and deletes it.
 */
package com.iqiyi.amoeba.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.PingbackSenderTest;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.qualafen.crashreporter.core.CrashHandler;
import com.qualafen.crashreporter.d.ReportUtils;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.android.pingback.PingbackParameterRegistry;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /** While down is set, every request gets no answer: the connection is dropped, as by a server that is down. */
    private final AtomicBoolean down = new AtomicBoolean();

    /**
     * join returns after the thread's uncaught exception handler has run, so the reporter has
     * finished its work when this method returns.
     */
    private static void crashOnWorker(String message) throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        worker.start();
        worker.join();
    }

    /** Takes n requests, keyed by path. */
    private static Map<String, RecordedRequest> take(MockWebServer server, int n) throws Exception {
        Map<String, RecordedRequest> byPath = new HashMap<>();
        // Requests may arrive in any order, so they are keyed by path; a path seen twice keeps the
        // later one. takeRequest gives null after 10 s, which fails here with a
        // NullPointerException.
        for (int i = 0; i < n; i++) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            byPath.put(request.getRequestUrl().encodedPath(), request);
        }
        return byPath;
    }

    private static JSONObject report(RecordedRequest request) throws Exception {
        String body = request.getBody().readUtf8();
        // The body has the form msg=<url-encoded JSON>; substring(4) drops the four characters of
        // "msg=".
        assertTrue(body.startsWith("msg="));
        return new JSONObject(URLDecoder.decode(body.substring(4), "UTF-8"));
    }

    @Test
    public void uncaughtExceptionIsLoggedReportedAndKeptWhileTheServerIsDown() throws Exception {
        MockWebServer server = PingbackSenderTest.startServer(down);
        Application app = RuntimeEnvironment.getApplication();
        PingbackParameterRegistry.getInstance().setDefaultPingbackUrl(server.url("/act").toString());
        ReportUtils.sReportUrl = server.url("/crash").toString();
        AtomicInteger stops = new AtomicInteger();
        // The callback only counts its calls, so the test can assert it ran exactly once.
        CrashReporter.getInstance().init(app, stops::incrementAndGet);

        crashOnWorker("boom");
        // The crash report and the exit stats event.
        Map<String, RecordedRequest> requests = take(server, 2);
        RecordedRequest crash = requests.get("/crash");
        assertEquals("22_2_113", crash.getRequestUrl().queryParameter("p1"));
        assertEquals("0", crash.getRequestUrl().queryParameter("crtp"));
        assertEquals(PingbackSender.getInstance().getIqid(), crash.getRequestUrl().queryParameter("u"));
        JSONObject report = report(crash);
        assertTrue(report.getString("CrashMsg").contains("IllegalStateException: boom"));
        assertEquals("worker", report.getString("Tname"));
        assertEquals(app.getPackageName(), report.getString("Pname"));
        assertTrue(report.has("TotalDisk"));
        assertEquals("14", requests.get("/act").getRequestUrl().queryParameter("t"));
        assertEquals("4", requests.get("/act").getRequestUrl().queryParameter("exittp"));
        assertEquals(1, stops.get());
        File crashDir = new File(app.getFilesDir(), "app/crash");
        assertTrue(new File(crashDir, "java_crash_last").exists());
        // After a successful send no .xc log remains, only java_crash_last.
        assertEquals(0, crashDir.listFiles((d, name) -> name.endsWith(".xc")).length);

        // Server down: the log stays, with the report's url / section parts appended.
        down.set(true);
        crashOnWorker("offline");
        // Listed right after join, so the log must already be written during crash handling,
        // before the thread ends.
        File[] kept = crashDir.listFiles((d, name) -> name.endsWith(".xc"));
        assertEquals(1, kept.length);
        String log = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("url__crpo:\n0"));
        assertTrue(log.contains("section__TotalDisk:"));

        down.set(false);
        CrashHandler.getInstance().sendPendingReports();
        RecordedRequest late = server.takeRequest(10, TimeUnit.SECONDS);
        // Skips other requests until the one whose crst parameter is 2.
        while (!"2".equals(late.getRequestUrl().queryParameter("crst"))) {
            late = server.takeRequest(10, TimeUnit.SECONDS);
        }
        JSONObject lateReport = report(late);
        assertTrue(lateReport.getString("CrashMsg").contains("offline"));
        assertTrue(lateReport.has("TotalDisk"));
        // Sending the pending report also deletes its kept log.
        assertFalse(kept[0].exists());
        server.shutdown();
    }
}
