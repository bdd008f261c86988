/*
 * Wraps a native player library behind a small control API for one SurfaceView. play rebuilds the
 * native player for each request through prepareDecoder, which loads the native library and
 * logging once, then prepares the movie, attaches the surface and sizes the video to it. Native
 * callbacks record state on the current PlayRequest and post states and errors as Messages to an
 * EventHandler, which relays them to the listener. release tears down both the player and the
 * library state.
 */
package com.iqiyi.amoeba.player;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.dorbenia.player.kakuplayer.IKakuPlayer;
import com.dorbenia.player.kakuplayer.IKakuPlayerHandler;
import com.dorbenia.player.kakuplayer.KakuPlayer;
import com.dorbenia.player.kakuplayer.KakuPlayerAppInfo;
import com.dorbenia.player.kakuplayer.KakuPlayerInitParams;
import com.dorbenia.player.kakuplayer.KakuPlayerMovieParams;
import com.dorbenia.player.kakuplayer.KakuPlayerSettings;
import com.dorbenia.player.kakuplayer.KakuPlayerStreamIndex;
import com.dorbenia.player.kakuplayer.KakuPlayerStreamInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

public class PlayerController implements IKakuPlayerHandler {

    private IKakuPlayer player = null;
    /**
     * Static, so each constructor call replaces the listener that every controller's EventHandler
     * relays to.
     */
    private static PlayerListener listener;
    private SurfaceView surfaceView;
    private boolean initialized = false;
    private Handler handler;
    private PlayRequest currentRequest = null;


    /**
     * The EventHandler binds to the calling thread's Looper, so the controller must be built on a
     * thread that has one, and listener messages arrive on that thread.
     */
    public PlayerController(SurfaceView surfaceView, PlayerListener listener) {
        this.surfaceView = surfaceView;
        this.listener = listener;
        this.handler = new EventHandler(this);
    }

    //prepare decoder
    private boolean prepareDecoder(int codecType) {
        // codecType 0 selects codec 7 and any other value selects 0; for example, a request with
        // codecType 0 runs with codec_type 7.
        int KAKU_CODEC_AUTO = 0;
        int KAKU_CODEC_FFMPEG = 7;

        // Library loading and log setup happen once, until release clears the flag.
        if (!initialized) {
            loadNativeLibrary();
        }

        // Any earlier player is stopped and released first, so each play call gets a fresh
        // instance.
        if (player != null) {
            player.Stop();
            player.Release();
            player = null;
        }
        player = new KakuPlayer();
        KakuPlayerSettings kakuPlayerSettings = new KakuPlayerSettings();
        if (codecType == KAKU_CODEC_AUTO) {
            kakuPlayerSettings.codec_type = KAKU_CODEC_FFMPEG;
        } else {
            kakuPlayerSettings.codec_type = KAKU_CODEC_AUTO;
        }

        KakuPlayerAppInfo kakuPlayerAppInfo = new KakuPlayerAppInfo();
        // Registering this object as the handler routes native callbacks to the On* methods below.
        kakuPlayerAppInfo.handler = this;
        kakuPlayerAppInfo.settings = kakuPlayerSettings;
        // The listener is cast to Context here, so it must be one or the cast throws
        // ClassCastException; on failure player stays set and play returns early.
        if (!player.Initialize(kakuPlayerAppInfo, (Context) listener))
            return false;

        return true;
    }

    /**
     * A load failure is only logged; the logging setup below still runs.
     */
    private void loadNativeLibrary() {
        try {
            System.loadLibrary("kaku_media_player");
        } catch (Throwable e) {
            StringWriter str = new StringWriter();
            e.printStackTrace(new PrintWriter(str));
            Log.e("ContentValues", str.toString());
        }

        // Creates the directory that kaku.log is written into; mkdir creates only the last level
        // of the path.
        File file = new File("/sdcard/amoebalog/");
        if (!file.exists()) {
            file.mkdir();
        }
        KakuPlayerInitParams initParams = new KakuPlayerInitParams();
        initParams.print_in_console = false;
        initParams.log_path_file = "/sdcard/amoebalog/kaku.log";
        KakuPlayer.InitializeIQiyiLocalPlayer(initParams);
        // Set even when loading failed, so later prepareDecoder calls skip these steps.
        initialized = true;
    }

    @Override
    public void OnDecodeOpened(int i) {

    }

    @Override
    public void OnRenderCreated(String s) {

    }

    /**
     * Runs on whatever thread the native player calls from; the request is updated directly, while
     * the listener only hears of the change through the handler.
     */
    @Override
    public void OnPlayerStateChanged(int i) {
        if (currentRequest != null) {
            currentRequest.state = i;
        }
        switch (i) {
            case 2:
                break;
            case 4:
                // once opened, read the duration and start from the requested position
                currentRequest.duration = player.GetDuration();
                player.Start(currentRequest.startTime);
                break;
            default:
                break;
        }
        // The raw state code travels in arg1 and reaches listener.onPlayerState unchanged.
        Message msg = new Message();
        msg.arg1 = i;
        msg.what = EventHandler.MSG_PLAYER_STATE;
        handler.sendMessage(msg);
    }

    @Override
    public void OnVideoSizeChanged(int i, int i1) {

    }

    @Override
    public void OnVideoRenderAreaChanged(int i, int i1, int i2, int i3) {

    }

    @Override
    public void OnSeekSuccess(int i) {

    }

    @Override
    public void OnCacheStateChanged(int i) {

    }

    @Override
    public void OnCodecLack(String s) {

    }

    /**
     * Error details travel in a Bundle under the keys errorcode, path and info, which EventHandler
     * reads back by the same names.
     */
    @Override
    public void OnError(int errorCode, String s, String errorInfo) {
        Message msg = new Message();
        msg.what = EventHandler.MSG_ON_ERROR;
        Bundle bundle = new Bundle();
        bundle.putInt("errorcode", errorCode);
        bundle.putString("path", s);
        bundle.putString("info", errorInfo);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }


    /**
     * Returns a default-constructed index rather than null when there is no player.
     */
    public KakuPlayerStreamIndex getStreamIndex(boolean forUser) {
        KakuPlayerStreamIndex index = new KakuPlayerStreamIndex();
        if (player != null) {
            index = player.GetCurrentStreamIndex(forUser);
        }
        return index;
    }


    /**
     * Like seekTo, resume and setVideoRect, this does nothing until play has created a player.
     */
    public void pause() {
        if (player == null) {
            return;
        }
        player.Pause();
    }

    public void seekTo(int startTime) {
        if (player != null) {
            player.SeekTo(startTime);
        }
    }

    /**
     * Converts the Rect to left, top, width and height; for example, Rect(0,0,1080,607) sends 0,
     * 0, 1080, 607.
     */
    public void setVideoRect(Rect rect) {
        if (player == null) {
            return;
        }
        player.SetVideoRect(rect.left, rect.top, rect.width(), rect.height());
    }

    public void play(PlayRequest requestPara) {
        if (!prepareDecoder(requestPara.codecType)) {
            return;
        }
        if (player == null) {
            return;
        }
        // Stored before PrepareMovie so that the state callbacks that follow can find the request.
        this.currentRequest = requestPara;
        KakuPlayerMovieParams moviePara = new KakuPlayerMovieParams();
        moviePara.filename = requestPara.path;
        moviePara.start_time = requestPara.startTime;
        player.PrepareMovie(moviePara);
        player.SetSurface(surfaceView.getHolder().getSurface());
        // leftTop stays {0,0}, so the video fills the surface from its origin at its current size;
        // for example, a 1080x607 surface gives Rect(0,0,1080,607).
        int[] leftTop = new int[2];
        setVideoRect(new Rect(leftTop[0], leftTop[1],
                leftTop[0] + surfaceView.getWidth(), leftTop[1] + surfaceView.getHeight()));
        player.SetVideoScale(3);
    }

    public void resume() {
        if (player == null) {
            return;
        }
        player.Resume();
    }

    public String getVersion() {
        if (player != null) {
            return player.GetVersion();
        }
        return "";
    }


    /**
     * Clears surfaceView, so play must not be called on this controller afterwards because it
     * reads the surface holder; the native library state is also uninitialized.
     */
    public void release() {
        surfaceView = null;
        if (player != null) {
            player.Stop();
            player.Release();
            player = null;
        }
        if (initialized) {
            KakuPlayer.UninitializeIQiyiLocalPlayer();
            initialized = false;
        }
    }

    /**
     * Like getCurrentTime, this returns 0 when there is no player.
     */
    public int getDuration() {
        if (player != null) {
            return player.GetDuration();
        }
        return 0;
    }

    public int getCurrentTime() {
        if (player != null) {
            return player.GetTime();
        }
        return 0;
    }

    /**
     * Uses the video_index of the non-user stream index; with no player, it returns a
     * default-constructed info.
     */
    public KakuPlayerStreamInfo getStreamInfo() {
        KakuPlayerStreamIndex index = getStreamIndex(false);
        KakuPlayerStreamInfo streamInfo = new KakuPlayerStreamInfo();
        if (player != null) {
            streamInfo = player.GetStreamInfo(index.video_index, false);
        }
        return streamInfo;
    }


    // forwards player state changes and errors to the listener
    private static class EventHandler extends Handler {

        /**
         * Message codes that only need to differ from each other within this handler.
         */
        private static final int MSG_PLAYER_STATE = 1002;
        private static final int MSG_ON_ERROR = 1001;

        /**
         * A weak reference, so queued messages don't keep the controller alive.
         */
        WeakReference<PlayerController> ref;

        public EventHandler(PlayerController outer) {
            ref = new WeakReference<PlayerController>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message once the controller has been collected or when no listener is set.
            PlayerController outer = ref.get();
            if (outer == null || outer.handler == null || listener == null) {
                return;
            }
            switch (msg.what) {
                case MSG_PLAYER_STATE:
                    listener.onPlayerState(msg.arg1);
                    break;
                case MSG_ON_ERROR:
                    listener.onPlayerError(msg.getData().getInt("errorcode"),
                            msg.getData().getString("path"),
                            msg.getData().getString("info"));
                default:
                    break;
            }
        }


    }

    /**
     * Returns the same object passed to play, which carries the updated state and duration.
     */
    public PlayRequest getCurrentRequest() {
        return currentRequest;
    }
}
