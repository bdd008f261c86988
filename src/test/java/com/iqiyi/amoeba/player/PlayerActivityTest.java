/*
 * Robolectric tests of PlayerActivity opened the way the file picker does, through
 * MediaLauncher.startPlayer. Each media file is written to a temporary folder with a text
 * description such as "duration=600000" or "error=3" that sets how playback behaves here. open
 * builds the player from the intent and reports a surface size by hand. Tests then click controls,
 * swipe or call lifecycle methods, and let real time pass with wait so the playback clock and
 * display timer advance. They read titles, times, icons and visibilities, and some also catch
 * stats requests on a MockWebServer.
 */
package com.iqiyi.amoeba.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.filepicker.launcher.MediaLauncher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.velreren.android.pingback.PingbackParameterRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PlayerActivity player;

    @Before
    public void setUp() {
        // the player keeps its list position in a static field that only back/exit resets
        ReflectionHelpers.setStaticField(PlayerActivity.class, "currIndex", -1);
    }

    /** Each entry is "name:content"; the content is the stand-in player's media description. */
    private List<FileInfo> files(String... entries) throws Exception {
        List<FileInfo> list = new ArrayList<>();
        for (String e : entries) {
            // A limit of 2 splits only at the first colon, so any later colons stay in the
            // content.
            String[] p = e.split(":", 2);
            File f = new File(tmp.getRoot(), p[0]);
            // "missing" writes no file while the FileInfo still points at its path, for the
            // open-error case.
            if (!p[1].equals("missing")) Files.write(f.toPath(), p[1].getBytes());
            FileInfo fi = new FileInfo();
            fi.setFilePath(f.getPath());
            fi.setFileName(p[0]);
            // Only an ".mp3" suffix is typed as audio; any other name is video/mp4.
            fi.setMimeType(p[0].endsWith(".mp3") ? "audio/mpeg" : "video/mp4");
            list.add(fi);
        }
        return list;
    }

    /** Taps files[pos] in the picker (which calls MediaLauncher) and shows the player's surface. */
    private void open(List<FileInfo> files, int pos) {
        // A plain host activity is enough for startPlayer; the check below makes sure the intent
        // targets the player.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MediaLauncher.startPlayer(host, files, files.get(pos));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        SurfaceView surface = player.findViewById(R.id.surfacePlayer);
        // Reports a portrait 1080 × 1920 surface; idling afterwards runs whatever the player
        // posted during setup.
        player.surfaceChanged(surface.getHolder(), 0, 1080, 1920);
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the player's clock and its 500 ms display timer run. */
    private static void wait(int ms) throws InterruptedException {
        Thread.sleep(ms);
        idle();
    }

    private String text(int id) { return ((TextView) player.findViewById(id)).getText().toString(); }

    /**
     * The resource id the drawable was created from, so icons compare as R.drawable ids.
     */
    private int image(int id) { return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    private void click(int id) {
        player.findViewById(id).performClick();
        idle();
    }

    @Test
    public void tapOpensPlayerThatPlaysPausesGoesNextSeeksAndShowsErrors() throws Exception {
        // Durations are in milliseconds: 600000 ms shows as 00:10:00, and 1100 ms of real time
        // covers one second plus the 500 ms display ticks, giving 00:00:01.
        open(files("a.mp4:duration=600000 width=640 height=360", "b.mp4:duration=600000", "c.mp4:error=3"), 0);
        assertEquals("a.mp4", text(R.id.tv_title));
        // Playback starts by itself; video_play_h shows while playing and video_pause_h after the
        // pause click below.
        assertEquals(R.drawable.video_play_h, image(R.id.app_video_play));
        wait(1100);
        assertEquals("00:00:01", text(R.id.app_video_currentTime_l));
        assertEquals("00:10:00", text(R.id.app_video_endTime_r));

        click(R.id.app_video_play);
        assertEquals(R.drawable.video_pause_h, image(R.id.app_video_play));
        wait(1100);
        // Paused, so another 1100 ms leaves the time at one second.
        assertEquals("00:00:01", text(R.id.app_video_currentTime_l));

        click(R.id.video_play_next);
        assertEquals("b.mp4", text(R.id.tv_title));
        assertEquals(R.drawable.video_play_h, image(R.id.app_video_play));
        SeekBar bar = player.findViewById(R.id.app_video_seekBar);
        // Calls the listener directly with fromUser true, as a drag to 65000 ms would; 600 ms is
        // one display tick, giving 00:01:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        wait(600);
        assertEquals("00:01:05", text(R.id.app_video_currentTime_l));

        click(R.id.video_play_next);
        assertEquals("c.mp4", text(R.id.tv_title));
        // A file described with error=3 shows this error text.
        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_player_error_layout).getVisibility());
        assertEquals("Audio is out of sync", text(R.id.tv_error_text));
    }

    @Test
    public void endOfFilePlaysNextAndEndOfLastLeaves() throws Exception {
        // With 300 ms files, 700 ms is enough for a to end and b to start, and another 700 ms for
        // b, the last, to end and close the player.
        open(files("a.mp4:duration=300", "b.mp4:duration=300"), 0);
        wait(700);
        assertEquals("b.mp4", text(R.id.tv_title));
        assertFalse(player.isFinishing());
        wait(700);
        assertTrue(player.isFinishing());
    }

    @Test
    public void previousAndNextStopAtTheEndsOfTheListAndAudioShowsArtist() throws Exception {
        List<FileInfo> list = files("x.mp3:duration=60000", "y.mp3:duration=60000");
        list.get(0).setTitle("Band");
        // Opened at index 1; that file has no title, so the author line shows the default text.
        open(list, 1);
        assertEquals("Unknown artist", text(R.id.app_music_author));
        click(R.id.video_play_next);
        assertEquals("y.mp3", text(R.id.tv_title));
        // Next at the last file stays put and shows the disabled next icon.
        assertEquals(R.drawable.player_next_inva, image(R.id.video_play_next));
        click(R.id.video_play_pre);
        assertEquals("x.mp3", text(R.id.app_music_name));
        // The title set on x.mp3 shows as its artist.
        assertEquals("Band", text(R.id.app_music_author));
        assertEquals(R.drawable.player_last_inva, image(R.id.video_play_pre));
        click(R.id.video_play_pre);
        assertEquals("x.mp3", text(R.id.tv_title));
        // Previous at the first file stays put, and the next icon is enabled again.
        assertEquals(R.drawable.player_next, image(R.id.video_play_next));
    }

    /** The next stats request of type t (1 start, 5 user action, 12 play event, 13 end) for file r. */
    private static HttpUrl pingback(MockWebServer server, String t, String r) throws Exception {
        // Requests that don't match t and r are taken and dropped, so callers must ask for events
        // in the order they are sent; each wait lasts up to 10 seconds.
        while (true) {
            RecordedRequest req = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("no pingback t=" + t, req);
            HttpUrl u = req.getRequestUrl();
            if (t.equals(u.queryParameter("t")) && r.equals(u.queryParameter("r"))) return u;
        }
    }

    @Test
    public void decodeErrorRetriesInCompatModeAndOpenErrorShowsText() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            // Every request gets an empty default MockResponse.
            @Override public MockResponse dispatch(RecordedRequest request) { return new MockResponse(); }
        });
        server.start();
        // Stats go to this server's /act path from here on.
        PingbackParameterRegistry.getInstance().setDefaultPingbackUrl(server.url("/act").toString());

        List<FileInfo> list = files("a.mp4:error=10", "b.mp4:missing");
        open(list, 0);
        // error=10 puts the player in compat mode before this first check.
        assertEquals("Compat mode", text(R.id.tv_play_mode));
        String a = list.get(0).getFilePath();
        HttpUrl retry = pingback(server, "12", a);
        // The play-event pingback for the retry carries fa=14 and vre_w=0.
        assertEquals("14", retry.queryParameter("fa"));
        assertEquals("0", retry.queryParameter("vre_w"));
        assertEquals("Video", pingback(server, "1", a).queryParameter("filetype"));
        // Shut down once both pingbacks have been seen; the checks after this are about the screen
        // only.
        server.shutdown();
        assertEquals(View.GONE, player.findViewById(R.id.ll_player_error_layout).getVisibility());
        wait(1100);
        assertEquals("00:00:01", text(R.id.app_video_currentTime_l));

        click(R.id.video_play_next);
        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_player_error_layout).getVisibility());
        // A file that was never written shows this open error.
        assertEquals("Cannot open the file", text(R.id.tv_error_text));
    }

    @Test
    public void modeSwitchFullScreenLockAndPanels() throws Exception {
        open(files("a.mp4:duration=600000"), 0);
        // One click switches to compat mode, shows its toast text and keeps playing.
        click(R.id.tv_play_mode);
        assertEquals("Compat mode", text(R.id.tv_play_mode));
        assertEquals("Switched to compat mode", text(R.id.tv_toast));
        assertEquals(R.drawable.video_play_h, image(R.id.app_video_play));

        click(R.id.app_video_fullscreen);
        // Full screen requests landscape and shows the full-screen bottom bar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_bottom_bar_layout_full).getVisibility());

        click(R.id.iv_player_lock);
        assertTrue(player.findViewById(R.id.iv_player_lock).isSelected());
        // While locked, the play button leaves its icon unchanged; after unlocking, the same click
        // pauses.
        click(R.id.app_video_play_full);
        assertEquals(R.drawable.video_play, image(R.id.app_video_play_full));
        click(R.id.iv_player_lock);
        click(R.id.app_video_play_full);
        assertEquals(R.drawable.video_pause, image(R.id.app_video_play_full));

        click(R.id.app_video_speed);
        assertEquals(View.VISIBLE, player.findViewById(R.id.fl_player_speed).getVisibility());
        click(R.id.tv_settings);
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_setting).getVisibility());
    }

    /**
     * Plays a video full screen until the first-run mode bubble shows (the first full-screen
     * surface shows the gesture guide, the next one the bubble); gives the threads alive before it.
     */
    private Set<Thread> showModeBubble() throws Exception {
        open(files("a.mp4:duration=600000"), 0);
        click(R.id.app_video_fullscreen);
        SurfaceView surface = player.findViewById(R.id.surfacePlayer);
        player.surfaceChanged(surface.getHolder(), 0, 1920, 1080);
        // Threads are recorded between the two landscape surface calls, so a timer started by the
        // second call is not in the set.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        player.surfaceChanged(surface.getHolder(), 0, 1920, 1080);
        assertNotNull(ToastUtils.toast);
        return before;
    }

    @Test
    public void leavingFullScreenStopsTheModeBubblesTimer() throws Exception {
        Set<Thread> before = showModeBubble();
        click(R.id.app_video_fullscreen_full);
        Thread.sleep(200);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number by default; any new one
            // still alive 200 ms after leaving full screen fails the test.
            assertFalse(t.getName(), t.getName().startsWith("Timer-") && !before.contains(t));
        }
    }

    @Test
    public void tappingTheModeBubblesCloseIconDismissesIt() throws Exception {
        showModeBubble();
        ToastUtils.toast.getView().findViewById(R.id.bubble_close).performClick();
        // The close icon clears the static toast reference.
        assertNull(ToastUtils.toast);
    }

    @Test
    public void bubbleAskedForOffTheMainThreadReturnsAndShowsAPlainToast() throws Exception {
        // no bubble left from another test: this thread builds the Toast, and has no Looper for it
        ToastUtils.cancelToast(null);
        // Daemon so that a stuck thread cannot keep the JVM alive; the thread must have finished
        // within the 2-second join.
        Thread thread = new Thread(() -> ToastUtils.showBubbleToast(RuntimeEnvironment.getApplication(), "Hint", 0, 0));
        thread.setDaemon(true);
        thread.start();
        thread.join(2000);
        assertFalse(thread.isAlive());
        // Idling lets the toast reach the main looper before its text is read.
        idle();
        assertEquals("Hint", ShadowToast.getTextOfLatestToast());
    }

    /** A drag on the video from (x0, y0) to (x1, y1) lasting 100 ms. */
    private void swipe(float x0, float y0, float x1, float y1) throws InterruptedException {
        View box = player.findViewById(R.id.app_video_box);
        long t = SystemClock.uptimeMillis();
        // Down, then four moves 20 ms apart at a quarter, a half, three quarters and the whole of
        // the way, then up at 100 ms.
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            box.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        // The real sleep makes wall-clock time match the 100 ms of event time.
        Thread.sleep(100);
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    @Test
    public void horizontalSwipeSeeksVerticalSwipesSetVolumeAndBrightness() throws Exception {
        open(files("a.mp4:duration=600000"), 0);
        View box = player.findViewById(R.id.app_video_box);
        // Uses the laid-out size of the video box from open.
        int w = box.getWidth(), h = box.getHeight();
        // half the width to the right: half of the 100 s a full-width drag moves
        swipe(w * 0.2f, h * 0.5f, w * 0.7f, h * 0.5f);
        wait(600);
        assertEquals("00:00:50", text(R.id.app_video_currentTime_l));

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Upward on the right side, from 80% to 30% of the height, raises the music volume.
        swipe(w * 0.8f, h * 0.8f, w * 0.8f, h * 0.3f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);

        float light = player.getWindow().getAttributes().screenBrightness;
        // Downward on the left side lowers the window brightness.
        swipe(w * 0.2f, h * 0.3f, w * 0.2f, h * 0.8f);
        assertTrue(player.getWindow().getAttributes().screenBrightness < light);
    }

    @Test
    public void nextAfterHittingTheEndAndGoingBackPlaysTheNextFile() throws Exception {
        // Opened at the last file, c.
        open(files("a.mp4:duration=600000", "b.mp4:duration=600000", "c.mp4:duration=300000"), 2);
        // At the end, next does nothing; previous then goes to b and next back to c, so the
        // position stays correct after the next that did nothing.
        click(R.id.video_play_next);
        click(R.id.video_play_pre);
        assertEquals("b.mp4", text(R.id.tv_title));
        click(R.id.video_play_next);
        assertEquals("c.mp4", text(R.id.tv_title));
    }

    @Test
    public void pausedPlaybackStaysPausedWhenTheAppComesBack() throws Exception {
        open(files("a.mp4:duration=600000"), 0);
        // Paused right after opening, before the clock moved, so the time stays 00:00:00 across
        // pause and resume.
        click(R.id.app_video_play);
        player.onPause();
        player.onResume();
        wait(1100);
        assertEquals("00:00:00", text(R.id.app_video_currentTime_l));
    }

    @Test
    public void surfaceGoesAwayWhenNoFileWasFound() {
        // An empty path and position -1 mean no file is found; the test passes if the surface
        // calls below run without throwing.
        ReflectionHelpers.setStaticField(PlayerActivity.class, "currPath", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("pos", -1);
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        SurfaceView surface = player.findViewById(R.id.surfacePlayer);
        player.surfaceChanged(surface.getHolder(), 0, 1080, 1920);
        player.surfaceDestroyed(surface.getHolder());
    }
}
