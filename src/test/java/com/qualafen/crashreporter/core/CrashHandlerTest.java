/*
 * Checks crash handling end to end under Robolectric. An uncaught exception on a worker thread
 * should send one report to a local MockWebServer and raise the launch crash counts. Once today's
 * count in the crash_reporter preferences reaches the daily cap, a crash should be neither sent
 * nor kept. Pending .xc logs in the app's crash folder are filtered by age and spacing before
 * sending. setUp runs before each test to point the report URL at the server and initialise
 * ReporterManager, and both tests read the same crash folder.
 */
package com.qualafen.crashreporter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.qualafen.crashreporter.ReporterManager;
import com.qualafen.crashreporter.config.ReportConfigBuilder;
import com.qualafen.crashreporter.d.ReportUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private File crashDir;

    @Before
    public void setUp() throws Exception {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // With fail-fast set, the dispatcher answers an empty 200 whenever nothing is queued, so
        // every upload succeeds without queueing responses.
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        server.start();
        // Every report goes to this server's /crash path, which the first test matches the request
        // path against.
        ReportUtils.sReportUrl = server.url("/crash").toString();
        app = RuntimeEnvironment.getApplication();
        ReporterManager.getInstance().init(app, new ReportConfigBuilder(app).setAppVersion("1.0").setUploadEnabled(false).build());
        crashDir = new File(app.getFilesDir(), "app/crash");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Throwing on a separate thread sends the exception to the uncaught-exception path rather than
     * failing the test itself; join returns only after that thread, and so its handler, has
     * finished.
     */
    private static void crashOnWorker() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join();
    }

    /**
     * listFiles returns null rather than an empty array if crashDir does not exist.
     */
    private File[] logs() {
        return crashDir.listFiles((d, name) -> name.endsWith(".xc"));
    }

    @Test
    public void launchCrashesAreCountedAndTheDailyCapStopsUploads() throws Exception {
        crashOnWorker();
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/crash"));
        assertEquals(1, CrashHandler.getInstance().getLaunchCounts().end);
        assertEquals(0, CrashHandler.getInstance().getLaunchCounts().start);

        // Today's uploads at the cap: the next crash is neither sent nor kept.
        app.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE).edit()
                .putString("jdate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .putInt("jcount", ReporterManager.MAX_REPORTS_PER_DAY).commit();
        crashOnWorker();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        assertEquals(0, logs().length);
        // The capped crash still raises end from 1 to 2, so launch counting happens whether or not
        // the report is sent.
        assertEquals(2, CrashHandler.getInstance().getLaunchCounts().end);
    }

    @Test
    public void pendingLogsOlderThanTwoDaysOrWithin15sOfThePreviousAreDropped() throws Exception {
        long now = System.currentTimeMillis();
        // The logs are 3 days, 60 s and 55 s old; the newest is 5 s after the second, inside the
        // 15 s window. Only the 60 s log is expected to be sent, with crst=2.
        File old = writeLog("tombstone_1_java.xc", now - 3L * 24 * 3600 * 1000);
        File sent = writeLog("tombstone_2_java.xc", now - 60_000);
        File close = writeLog("tombstone_3_java.xc", now - 55_000);

        CrashHandler.getInstance().sendPendingReports();
        assertEquals("2", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("crst"));
        // Half a second with no second request shows the other two logs were dropped, not just
        // delayed.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        assertEquals(0, logs().length);
        assertTrue(!old.exists() && !sent.exists() && !close.exists());
    }

    /**
     * Writes a log with a java stacktrace section and a pname section holding this package, then
     * back-dates it, since the age and spacing checks use the modification time.
     */
    private File writeLog(String name, long modified) throws Exception {
        File log = new File(crashDir, name);
        Files.write(log.toPath(), ("java stacktrace:\njava.lang.IllegalStateException: boom\n\npname:\n"
                + app.getPackageName() + "\n\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(log.setLastModified(modified));
        return log;
    }
}
