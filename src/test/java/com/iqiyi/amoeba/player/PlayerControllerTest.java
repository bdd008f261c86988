package com.iqiyi.amoeba.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerControllerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** PlayerController casts its listener to a Context. */
    static class Listener extends ContextWrapper implements PlayerListener {
        final List<String> events = new ArrayList<>();
        Listener() { super(RuntimeEnvironment.getApplication()); }
        @Override public void onPlayerError(int code, String path, String info) { events.add("error " + code + " " + path); }
        @Override public void onPlayerState(int state) { events.add("state " + state); }
    }

    private final Listener listener = new Listener();
    private final PlayerController controller = new PlayerController(new SurfaceView(listener), listener);

    private PlayRequest request(String content, int codecType, int startTime) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), content.getBytes());
        PlayRequest r = new PlayRequest();
        r.path = f.getPath();
        r.codecType = codecType;
        r.startTime = startTime;
        return r;
    }

    @Test
    public void playStartsAtRequestedTimeAndForwardsStates() throws Exception {
        PlayRequest r = request("duration=5000 width=640 height=360", 0, 1000);
        controller.play(r);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[state 4, state 8]", listener.events.toString());
        assertEquals(5000, r.duration);
        assertEquals(8, r.state);
        assertEquals(640, controller.getStreamInfo().width);
        Thread.sleep(150);
        int t = controller.getCurrentTime();
        assertTrue(t + "", t >= 1100 && t < 5000);

        controller.pause();
        controller.resume();
        controller.seekTo(4990);
        Thread.sleep(50);
        assertEquals(5000, controller.getCurrentTime());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[state 4, state 8, state 16, state 8, state 32]", listener.events.toString());
    }

    @Test
    public void decodeErrorOnlyInPowerModeAndOpenErrorReachListener() throws Exception {
        // codecType 0 (power) asks native for codec 7; the stand-in fails decoding (10) there only.
        PlayRequest r = request("error=10", 0, 0);
        controller.play(r);
        controller.play(request("error=10", 1, 0));
        PlayRequest missing = new PlayRequest();
        missing.path = "/no/such.mp4";
        controller.play(missing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 10 " + r.path + ", state 4, state 8, error 1 /no/such.mp4]", listener.events.toString());
    }
}
