/*
 * Plays local video and audio files from lists kept by FileManager, choosing the list from the
 * "from" and "videomode" intent extras, and steps through that list with the previous/next buttons
 * or automatically when an item ends. A PlayerController bound to the SurfaceView does the
 * playback and reports state codes through onPlayerState, which are handled on the UI thread to
 * set up the seek bars, a Timer that refreshes them, start/end reports and auto-advance. Touches
 * become bar show/hide (auto-hidden after timeToHide by hideBarsRunnable), pause/resume on double
 * tap, and drag-to-seek, volume or brightness. Static fields keep the index, path, saved position
 * and replay flags across activity recreation. A shared map holds the parameters of each
 * PingbackSender event: addParams fills it before a send and clearParams removes the per-item keys
 * afterwards.
 */
package com.iqiyi.amoeba.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.provider.Settings;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.AppInfoUtils;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.dorbenia.player.kakuplayer.KakuPlayerStreamInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity implements SurfaceHolder.Callback, Animation.AnimationListener, PlayerListener {

    /**
     * Index into the active FileManager list, -1 when none is chosen. onCreate reads the "pos"
     * extra only while it is -1, so a recreated activity keeps the index the previous instance
     * reached; exitPlayer and onBackPressed put it back to -1.
     */
    private static int currIndex = -1;
    /**
     * Playback position saved on pause, surface loss and screen toggles, in getCurrentTime units
     * (which formatTime treats as milliseconds). playFile starts from it and onResume seeks to it;
     * item changes, errors, back and destroy set it to 0.
     */
    private static int savedCurrentTime;
    /**
     * Set by onPause when it paused a live controller, so onResume knows there is something to
     * resume and seek.
     */
    private static boolean isPause;
    /**
     * Set by surfaceChanged when it had to build a new controller while doNotReplay was true,
     * which forces a replay anyway; cleared after that replay.
     */
    private static boolean doSurfaceRestore;
    /**
     * Set by in-app orientation switches (tiggleScreen and the back button in full screen) so the
     * following onConfigurationChanged consumes the flag and skips the bar and stat handling those
     * callers already did.
     */
    private static boolean doChangePlause;
    /**
     * While true, a surfaceChanged that keeps the existing controller does not restart playback
     * and only clears the flag. Set by screen switches and onConfigurationChanged; cleared by
     * surfaceDestroyed, back and destroy.
     */
    private static boolean doNotReplay;
    /**
     * Delay in milliseconds before hideBarsRunnable hides the bars. Every path that shows the bars
     * re-posts it, so the 3 s count starts from the last interaction.
     */
    private static long timeToHide = 3000L;
    /**
     * Delay before hideToastRunnable hides the mode-switch bubble, re-posted on each switch
     * attempt.
     */
    private static long toastHideTime = 5000L;
    /**
     * Path of the item being played, "" when none; the prev/next helpers update it and addParams
     * reports it.
     */
    private static String currPath = "";
    /**
     * Last state code seen from onPlayerState, or the request state captured by onPause and
     * surfaceDestroyed; surfaceChanged checks it to decide whether to replay.
     */
    private static int lastState;

    private SeekBar seekBar;
    private SeekBar seekBarFull;
    private String[] playSpeeds;
    private ListView mListView;
    private View mSpeedLayout;
    private View mSetLayout;
    private TextView playSpeedBtn;
    private TextView playSetBtn;
    private SpeedListAdapter speedAdapter;
    private List<PlayerSpeedInfo> speedList;
    private ImageView lockbutton;
    private LinearLayout topBar;
    private LinearLayout controlBar;
    private LinearLayout controlBarFull;
    private LinearLayout musicDetailLayout;
    private RelativeLayout appVideoBox;
    private AudioManager mAudioManager;
    private ProgressBar volumeProgress;
    private OrientationEventListener mOrientationEventListener;
    private Animation animIn;
    private Animation animOut;
    private Animation animFullIn;
    private Animation animFullOut;
    private int mAudioMaxVolume;
    private FrameLayout mTouchLayout;
    private FrameLayout mToastLayout;
    private TextView mVolumeTV;
    private TextView mBrightnessTV;
    private TextView mCurrentPositionTV;
    private TextView mEndPositionTV;
    private TextView musicTitle;
    private TextView musicAuthor;
    private ImageView mFastForwardRewindIv;
    private LinearLayout mFastForwardRewindLayout;
    private TextView mToastBubble;
    private GestureDetector gestureDetector;
    private SeekBar voiceSeekbar;
    private SeekBar lightSeekbar;
    /**
     * Chosen on the first scroll step of a gesture: true means horizontal seek mode, false means
     * vertical volume/brightness mode. dealTouchUp commits seekTo only when it is true.
     */
    private boolean isProgressing;
    private ImageView musicGifImg;
    private Handler mHandler;
    private String fileCategory;
    private ProgressBar brightnessProgress;
    private ImageView playImg;
    private ImageView playPreImg;
    private ImageView playNextImg;
    private ImageView playImgFull;
    private ImageView playPreImgFull;
    private ImageView playNextImgFull;
    private ImageView backImg;
    private ImageView audioBgImg;
    private GestureDetector gestureDetectorMain;
    private SeekBar progressSeekBar;
    private ImageView fullscreenImg;
    private ImageView fullscreenFullImg;
    private Timer myTimer;
    /**
     * True in landscape. Decides which bottom bar (controlBar or controlBarFull) and which set of
     * play/prev/next images the helpers touch.
     */
    private boolean isFullScreen;
    private SurfaceView mSurfaceView = null;
    private PlayerController mPlayerController = null;
    private List<FileInfo> mFiles = null;
    /**
     * True while the user wants playback: playFile and playFileFrom set it and startOrStop toggles
     * it. It gates the play-time accounting in dealTouchUp and reportEndPlay.
     */
    private boolean playing = false;
    /**
     * Target position computed by seekByScroll during a horizontal drag, -1 before the first one;
     * dealTouchUp seeks to it on release.
     */
    private long seekTo = -1L;
    private int progressOfSeekBar = -1;
    private boolean isSpeedLayoutOut = false;
    private boolean isSetLayoutOut = false;
    /**
     * Whether the bars count as shown. changeBarsVisibility flips it and hideBars(false) clears
     * it.
     */
    private boolean isInNonLock = true;
    /**
     * While true, scroll gestures, play/pause and sensor-driven rotation are ignored, and a tap
     * only shows the lock button.
     */
    private boolean isLocked = false;
    /**
     * Stream volume cached at the first vertical move of a drag, -1 outside a drag. adjustVolume
     * adds each move's percentage to this start value, so the changes do not compound.
     */
    private int currVolume = -1;
    /**
     * Stream volume at the gesture's onDown, compared on release to report "volumeup" or
     * "volumedown".
     */
    private int startVolume = -1;
    /**
     * Window brightness cached at the first brightness move of a drag, -1 outside a drag, in the
     * 0.01–1 range used by adjustBrightness.
     */
    private float currentBrightness = -1.0F;
    /**
     * Set on each release: true only if the touch lasted over 50 ms and travelled more than 10 px
     * on some axis.
     */
    private boolean isScrolling = false;
    /**
     * True for video files, false for audio. It picks the pending or deleted list outside list
     * 101, the codec type on replay, and which views are shown.
     */
    private boolean videoMode = true;
    private FileInfo currItemInfo = null;
    private String lastPath = "";
    private TextView playModeTV = null;
    /**
     * Value of the "from" extra. 101 selects FileManager's displayed list; any other value uses
     * the pending list in video mode and the deleted list otherwise.
     */
    private int fromWhere = -1;
    /**
     * Reset to -1 by nextVideo. nextFilePath sets 2 when it is already at the last item, and
     * preFilePath sets 1 when it reaches or stays at the first item.
     */
    private int finishType = -1;
    private LinearLayout errorLayout = null;
    private TextView errorText = null;
    /**
     * Set once the state logged as movie playing (8) arrives. The end-of-item state acts only
     * while it is true, audio artwork is restored only after it, and onPlayerError clears it.
     */
    private boolean isFirstStart = false;
    private ImageView guidImg = null;
    /**
     * True while the first-fullscreen gesture guide is shown; the next single tap dismisses the
     * guide instead of toggling the bars.
     */
    private boolean showGuid = false;
    /**
     * This activity, stored at the end of onCreate and handed to OrientationHelper.
     */
    private Activity this2 = null;
    private TimerTask timerTask = null;
    /**
     * Last sensor angle snapped to 0, 90, 180 or 270, or -1 when the device reports no
     * orientation.
     */
    private int screenOrientation = -1;

    /**
     * Video size from the stream info on the prepared state; addParams reports it for video only.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    /**
     * Seconds of playback accumulated for the current item, reported as "tm" by reportEndPlay.
     */
    long countTime = 0L;
    /**
     * Epoch seconds at which the current stretch of playback began; countTime gains now minus this
     * value.
     */
    long startTime = 0L;
    String ce = "";
    /**
     * When false, the next prepared state skips the start-play report. switchPlayMode clears it so
     * a codec restart is not reported as a new start, and the prepared state sets it back to true.
     */
    boolean startFlag = true;
    /**
     * Event parameters shared by all reports. onCreate seeds session keys; addParams overwrites
     * the per-item keys and clearParams removes them, while keys set by callers ("a", "drgfr",
     * "drgto", "endtp", "tm", "fa") and "fsize" stay until overwritten.
     */
    Map<String, String> mapParams = new HashMap<>();

    /**
     * Posted with timeToHide delay; passing false to hideBars also hides the lock button and marks
     * the bars as hidden.
     */
    private Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("", "controller hide");
            PlayerActivity.this.hideBars(false);
        }
    };

    /**
     * Hides the toast layout; posted with toastHideTime delay after a play-mode switch attempt.
     */
    private Runnable hideToastRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("", "controller hide");
            PlayerActivity.this.hideToast(false);
        }
    };

    /**
     * Shared by the video box and the surface. It measures how far each touch travels to classify
     * it as a scroll, feeds every event to gestureDetector, and calls dealTouchUp on a release the
     * detector does not consume.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        private float downX;
        private float downY;
        private int moveX;
        private int moveY;
        private long downTime;
        // Reset to 1 on every press; events are forwarded to gestureDetector while it is 1.
        private int touchMode = 1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // A new gesture starts: clear the travel totals and remember where and when it
                // began.
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    this.downY = event.getY();
                    moveX = 0;
                    moveY = 0;
                    downTime = System.currentTimeMillis();
                    touchMode = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    // a touch that lasted over 50 ms and moved over 10 px counts as a scroll
                    if (System.currentTimeMillis() - downTime > 50L && (moveX > 10 || moveY > 10))
                        isScrolling = true;
                    else
                        isScrolling = false;
                    break;
                // Adds the absolute travel since the previous event and moves the reference point,
                // so the totals count path length, not net displacement: 8 px right then 8 px back
                // gives 16.
                case MotionEvent.ACTION_MOVE:
                    moveX += Math.abs(event.getX() - this.downX);
                    moveY += Math.abs(event.getY() - this.downY);
                    this.downX = event.getX();
                    this.downY = event.getY();
                    break;
                default:
                    break;
            }

            // A release the detector reports as handled skips dealTouchUp, so no pending seek or
            // volume/brightness report is processed for it.
            if (touchMode == 1) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                    dealTouchUp();
                }
            }
            return false;
        }
    };

    /**
     * Turns gestures on the video into actions. firstScroll and rightSide are fixed at the start
     * of each gesture and stay fixed until the next onDown.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private boolean firstScroll;
        private boolean rightSide;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.e("", "Double Tap");
            if (mPlayerController != null) {
                startOrStop();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Records the starting volume for the release-time comparison and arms the mode choice
            // for the next scroll; returning true lets the detector go on to report scrolls and
            // taps for this gesture.
            startVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            firstScroll = true;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isLocked) {
                float oldX = e1.getX();
                float deltaY = e1.getY() - e2.getY();
                float deltaX = oldX - e2.getX();
                if (firstScroll) {
                    // horizontal scrolls seek, vertical ones change volume (right half) or brightness (left half)
                    isProgressing = Math.abs(distanceX) >= Math.abs(distanceY);
                    // The side is judged against half the display width, not the box width; a drag
                    // that starts at x 700 on a 1080 px display controls volume.
                    rightSide = oldX > PlayerActivity.this.getResources().getDisplayMetrics().widthPixels * 0.5F;
                    firstScroll = false;
                }
                // Example: dragging right by 270 px in a 1080 px box gives deltaX -270 and a
                // factor of 0.25, i.e. a quarter of seekByScroll's maximum jump forward.
                if (isProgressing) {
                    seekByScroll(-deltaX / appVideoBox.getWidth());
                } else {
                    // deltaY is positive when the finger moves up, so dragging up raises the
                    // level; the extra 50 px slightly reduces the gain, e.g. 285 px up in a 520 px
                    // box gives 0.5.
                    float percent = deltaY / (appVideoBox.getHeight() + 50);
                    if (rightSide) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (showGuid) {
                showGuid = false;
                guidImg.setVisibility(View.GONE);
                if (videoMode && isFullScreen) {
                    settingToast();
                }
            } else {
                int x = (int) e.getX();
                int y = (int) e.getY();
                // Taps outside the bars toggle them; taps on a bar leave them shown and only
                // restart the hide countdown.
                if (!isTouchOnBars(x, y)) {
                    changeBarsVisibility();
                } else {
                    mHandler.removeCallbacks(hideBarsRunnable);
                    mHandler.postDelayed(hideBarsRunnable, timeToHide);
                }
            }
            return true;
        }
    };

    /**
     * Leaves the player after the last item ends. It clears the static index and path, stops the
     * hide callbacks and the progress Timer, and drops the lock before leaving.
     */
    private void exitPlayer() {
        currPath = "";
        currIndex = -1;

        mHandler.removeCallbacks(hideBarsRunnable);
        mHandler.removeCallbacks(hideToastRunnable);
        lockbutton.setSelected(false);

        // Cancelling the Timer stops its thread; the task is cancelled too so a new Timer cannot
        // run it again.
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        TimerTask timerTask = this.timerTask;

        if (timerTask != null) {
            timerTask.cancel();
            this.timerTask = null;
        }

        // Unlocking here lets setLockVisibility restore the bottom bar state instead of only the
        // lock button.
        if (isLocked) {
            isLocked = false;
            doNotReplay = false;
            lockbutton.setSelected(false);
            setLockVisibility(isInNonLock);
        }

        // Calls Activity's back handling directly, bypassing this class's onBackPressed, so the
        // "back" end report is not sent on top of the one the caller already sent.
        super.onBackPressed();
    }

    /**
     * Runs at the end of a gesture. It commits a pending drag seek with a report, reports and
     * stores a brightness change, banks play time, hides the overlays, reports volume direction,
     * and clears the drag caches so the next drag starts fresh.
     */
    private void dealTouchUp() {
        if (mPlayerController == null) {
            return;
        }
        // Seeks only after a real horizontal scroll whose target differs from the current
        // position; the report gives from/to in seconds by dividing by 1000.
        if (seekTo >= 0 && seekTo != mPlayerController.getCurrentTime() && isScrolling && isProgressing) {
            mapParams.put("a", "drag");
            mapParams.put("drgfr", Integer.toString(mPlayerController.getCurrentTime() / 1000));
            mapParams.put("drgto", Long.toString(seekTo / 1000));
            addParams();
            PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
            clearParams();

            mPlayerController.seekTo((int) seekTo);
        }

        // A "setlight" report is sent whenever the window brightness differs from the value saved
        // at the previous release.
        float light = getWindow().getAttributes().screenBrightness;

        SharedPreferences settings = getSharedPreferences("brightness", 0);
        float storedLight = settings.getFloat("value", 0);
        if (light != storedLight) {
            mapParams.put("a", "setlight");
            addParams();
            PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
            clearParams();
        }

        // Saving the value on each release lets initBrightness restore it when the player is next
        // opened.
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("value", light);
        editor.apply();

        // Banks the seconds played and restarts the play-time count used by reportEndPlay.
        if (playing) {
            countTime += System.currentTimeMillis() / 1000 - startTime;
        }
        startTime = System.currentTimeMillis() / 1000;

        // Banking time before hiding matches startOrStop's accounting: time from startTime to now
        // is added once and the clock restarts.
        hideTouchViews();

        // Compares the volume at the gesture's onDown with the volume now; equal values send
        // nothing.
        if (startVolume < mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            mapParams.put("a", "volumeup");
            addParams();
            PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
            clearParams();
        } else if (startVolume > mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            mapParams.put("a", "volumedown");
            addParams();
            PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
            clearParams();
        }

        // -1 makes the next adjustVolume and adjustBrightness re-read the real current levels.
        currVolume = -1;
        currentBrightness = -1;
        brightnessProgress.setVisibility(View.GONE);
        volumeProgress.setVisibility(View.GONE);
    }

    /**
     * Hides the seek/volume/brightness overlay and the toast layout, touching each only when it is
     * showing.
     */
    private void hideTouchViews() {
        if (mTouchLayout.getVisibility() == View.VISIBLE) {
            mCurrentPositionTV.setVisibility(View.GONE);
            mEndPositionTV.setVisibility(View.GONE);
            mFastForwardRewindLayout.setVisibility(View.GONE);
            mFastForwardRewindIv.setVisibility(View.GONE);
            mVolumeTV.setVisibility(View.GONE);
            mBrightnessTV.setVisibility(View.GONE);
            mTouchLayout.setVisibility(View.GONE);
            brightnessProgress.setVisibility(View.GONE);
            volumeProgress.setVisibility(View.VISIBLE);
        }

        if (mToastLayout.getVisibility() == View.VISIBLE) {
            mToastLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes only the keys addParams writes (except "fsize"), so keys a caller sets for one event
     * can stay in the map for later ones until overwritten.
     */
    private void clearParams() {
        mapParams.remove("r");
        mapParams.remove("pt");
        mapParams.remove("filetype");
        mapParams.remove("vre_w");
        mapParams.remove("vre_h");
        mapParams.remove("ftm");
        mapParams.remove("fext");
        mapParams.remove("s2");
        mapParams.remove("s3");
        mapParams.remove("s4");
        mapParams.remove("pumav");
    }

    /**
     * Fills the per-item keys from the current controller and path: position and duration, media
     * type, video size (blank for audio), lower-cased extension, index as "s4" and the player
     * version. With no controller nothing is added.
     */
    private void addParams() {
        if (mPlayerController == null) {
            return;
        }
        mapParams.put("r", currPath);
        mapParams.put("pt", Integer.toString(mPlayerController.getCurrentTime()));
        mapParams.put("filetype", videoMode ? "Video" : "Audio");
        mapParams.put("vre_w", videoMode ? Integer.toString(videoWidth) : "");
        mapParams.put("vre_h", videoMode ? Integer.toString(videoHeight) : "");
        mapParams.put("ftm", Integer.toString(mPlayerController.getDuration()));
        // Example: "/sdcard/Movies/Clip.MP4" becomes "mp4", assuming getFileExtension returns the
        // part after the last dot.
        mapParams.put("fext", AppInfoUtils.getFileExtension(currPath).toLowerCase());
        mapParams.put("s2", StatConstants.bfqTag);
        mapParams.put("s3", StatConstants.bfqTag);
        mapParams.put("s4", Integer.toString(currIndex));
        mapParams.put("pumav", mPlayerController.getVersion());
        // "fsize" is written only when the path exists on disk, so a value from an earlier item
        // stays in the map otherwise.
        File file = new File(currPath);
        if (file.exists()) {
            mapParams.put("fsize", Long.toString(file.length()));
        }
    }

    /**
     * Sets the music stream volume from the start-of-drag level plus a fraction of the maximum,
     * clamped to the valid range, and shows it.
     */
    private void adjustVolume(float percent) {
        if (currVolume == -1) {
            currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currVolume < 0)
                currVolume = 0;
        }

        // Example: max 15, start 5, percent 0.2 gives (int)3.0 + 5 = 8; percent -0.5 gives -7 + 5
        // = -2, clamped to 0. Flags 0 change the volume without the system volume panel.
        int index = (int) (percent * mAudioMaxVolume) + currVolume;
        if (index > mAudioMaxVolume) {
            index = mAudioMaxVolume;
        } else if (index < 0) {
            index = 0;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        showVolume(index);
    }

    /**
     * The argument is a category string compared with "video" and "audio"; any other value keeps
     * the music area INVISIBLE, which still takes layout space.
     */
    private void showDifflayout(String path) {
        if (path.equals("video")) {
            musicDetailLayout.setVisibility(View.GONE);
            musicGifImg.setVisibility(View.GONE);
            audioBgImg.setVisibility(View.GONE);
            fullscreenImg.setVisibility(View.VISIBLE);
            fullscreenFullImg.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
            audioBgImg.setVisibility(View.GONE);
        } else if (path.equals("audio")) {
            musicDetailLayout.setVisibility(View.VISIBLE);
            musicGifImg.setVisibility(View.VISIBLE);
            fullscreenImg.setVisibility(View.VISIBLE);
            fullscreenFullImg.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
            // Audio returns early in both orientations, before playModeTV is made visible: full
            // screen hides it and shows the background art, portrait leaves it as it was.
            if (isFullScreen) {
                musicDetailLayout.setVisibility(View.GONE);
                musicGifImg.setVisibility(View.GONE);
                audioBgImg.setVisibility(View.VISIBLE);
                playModeTV.setVisibility(View.GONE);
                return;
            }
            audioBgImg.setVisibility(View.GONE);
            return;
        } else {
            musicDetailLayout.setVisibility(View.INVISIBLE);
            musicGifImg.setVisibility(View.GONE);
            audioBgImg.setVisibility(View.GONE);
            fullscreenImg.setVisibility(View.VISIBLE);
            fullscreenFullImg.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
        }
        playModeTV.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the given file from savedCurrentTime. The controller is created lazily because
     * surfaceDestroyed releases it. codecType comes from the caller: 0 from nextVideo, preVideo
     * and video replay, 1 for audio replay. A null or empty path does nothing beyond that lazy
     * creation.
     */
    private void playFile(String path, int type) {
        if (mPlayerController == null) {
            mPlayerController = new PlayerController(mSurfaceView, this);
        }

        if (path != null && !path.isEmpty()) {
            PlayRequest request = new PlayRequest();
            request.codecType = type;
            request.path = path;

            // Computed only while ce is empty: a hash via AppInfoUtils.getMd5 of user id, path,
            // epoch seconds and a random number from 100000 to 999999. Later plays in the same
            // instance keep it.
            if (TextUtils.isEmpty(ce)) {
                ce = AppInfoUtils.getMd5(SessionStore.getInstance().getUserId() +
                        path +
                        Long.toString(System.currentTimeMillis() / 1000) +
                        Long.toString((int) ((Math.random() * 9 + 1) * 100000)));
            }

            request.startTime = (savedCurrentTime == 0) ? 0 : savedCurrentTime;

            // playing is set before the UI refresh so changePlayImg and setMusinfo2 see the new
            // state.
            if (mPlayerController != null) {
                mPlayerController.play(request);
            }
            playing = true;

            changePlayImg(playing);
            setMusinfo2(currIndex);
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Like playFile but with an explicit start position and without touching ce; used to restart
     * the current file with another codec type at the position it had reached.
     */
    private void playFileFrom(String path, int type, int startPosition) {
        if (mPlayerController == null) {
            mPlayerController = new PlayerController(mSurfaceView, this);
        }

        if (path != null && !path.isEmpty()) {
            PlayRequest request = new PlayRequest();

            request.codecType = type;
            request.path = path;
            request.startTime = startPosition;

            if (mPlayerController != null) {
                mPlayerController.play(request);
            }
            playing = true;

            changePlayImg(playing);
            setMusinfo2(currIndex);
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inclusive rectangle test first against the top bar, then against the bottom bar that matches
     * the current screen mode.
     */
    private boolean isTouchOnBars(int x, int y) {
        int[] location = new int[2];
        topBar.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = topBar.getWidth() + left;
        int bottom = topBar.getHeight() + top;
        if (x < left || x > right || y < top || y > bottom) {
            if (isFullScreen) {
                controlBarFull.getLocationOnScreen(location);
                int barLeft = location[0];
                int barTop = location[1];
                int barRight = controlBarFull.getWidth() + barLeft;
                int barBottom = controlBarFull.getHeight() + barTop;
                if (x >= barLeft && x <= barRight && y >= barTop && y <= barBottom) {
                    return true;
                }
            } else {
                controlBar.getLocationOnScreen(location);
                int barLeft = location[0];
                int barTop = location[1];
                int barRight = controlBar.getWidth() + barLeft;
                int barBottom = controlBar.getHeight() + barTop;
                if (x >= barLeft && x <= barRight && y >= barTop && y <= barBottom) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Sets this window's brightness to the start-of-drag level plus the drag fraction, kept
     * between 0.01 and 1, and shows it.
     */
    private void adjustBrightness(float percent) {
        // A negative window brightness means the window follows the system setting, so 0.5 is used
        // as the start; 0.01 is the floor so the screen never goes fully dark.
        if (currentBrightness < 0) {
            currentBrightness = getWindow().getAttributes().screenBrightness;
            if (currentBrightness < 0) {
                currentBrightness = 0.5f;
            } else if (currentBrightness < 0.01f) {
                currentBrightness = 0.01f;
            }
        }

        // Example: start 0.4, percent 0.3 gives 0.7; percent -0.6 gives -0.2, raised to 0.01.
        // Setting screenBrightness in the window attributes affects only this window.
        final WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
        windowManagerParams.screenBrightness = currentBrightness + percent;
        if (windowManagerParams.screenBrightness > 1)
            windowManagerParams.screenBrightness = 1;
        else if (windowManagerParams.screenBrightness < 0.01f)
            windowManagerParams.screenBrightness = 0.01f;

        showBrightness(windowManagerParams.screenBrightness);

        getWindow().setAttributes(windowManagerParams);
    }

    /**
     * Shows the seek overlay with the target time.
     */
    private void showFastForward(String text) {
        if (mTouchLayout.getVisibility() == View.GONE) {
            mTouchLayout.setVisibility(View.VISIBLE);
        }

        // The icon is chosen only when the overlay first appears, so it keeps the direction the
        // drag started with until hideTouchViews hides the overlay.
        if (mFastForwardRewindLayout.getVisibility() == View.GONE) {
            mFastForwardRewindLayout.setVisibility(View.VISIBLE);
            mFastForwardRewindIv.setImageResource(R.drawable.fast_forward);
            mFastForwardRewindIv.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_fast_forward_rewind).setVisibility(View.VISIBLE);
            mCurrentPositionTV.setVisibility(View.VISIBLE);
            mEndPositionTV.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.app_currentTime_left_fast)).setText(text);
    }

    /**
     * Shows the brightness level as text and on the bar.
     */
    private void showBrightness(float value) {
        if (brightnessProgress.getVisibility() == View.GONE)
            brightnessProgress.setVisibility(View.VISIBLE);
        // Math.ceil returns a double, so the text carries a decimal: 0.695 shows "70.0%" while the
        // bar gets (int)69.5 = 69.
        mBrightnessTV.setText(Math.ceil(value * 100) + "%");
        int vol = (int) (value * 100);
        if (vol >= 100) {
            vol = 100;
        } else if (vol <= 0) {
            vol = 0;
        }
        brightnessProgress.setProgress(vol);
    }

    /**
     * Recomputes videoMode, picks the list and its size, updates the prev/next images and fills
     * the title and artist views for the current item. Index -1 does nothing.
     */
    private void setMusinfo2(int i) {
        if (i != -1) {
            FileInfo f;
            int total;

            // file type 4 is video
            if (fromWhere == 101) {
                f = FileManager.getInstance().getDisplayedFile(currIndex);
                videoMode = (MediaFileUtils.getFileType(f.getFilePath()) != 4) ? false : true;
                total = FileManager.getInstance().getDisplayedCount();
            } else {
                // Outside list 101 the type comes from currItemInfo, which onCreate sets once, so
                // the list chosen at start is kept while stepping.
                videoMode = (MediaFileUtils.getFileType(currItemInfo.getFilePath()) != 4) ? false : true;

                if (videoMode) {
                    f = FileManager.getInstance().getPendingFile(currIndex);
                    total = FileManager.getInstance().getPendingCount();
                } else {
                    f = FileManager.getInstance().getDeletedFile(currIndex);
                    total = FileManager.getInstance().getDeletedCount();
                }
            }

            // Runs before the null check, so the buttons are updated even when the list has no
            // file at this index.
            updatePrevNextImg(total);

            if (f != null) {
                TextView musicname = findViewById(R.id.app_music_name);
                musicname.setText(f.getFileName());
                String maostr = f.getFileName();
                TextView musicauthor = findViewById(R.id.app_music_author);
                String authorstr = f.getTitle();
                // The artist line falls back to the non_Artist string when the title is null or
                // empty.
                musicauthor.setText(authorstr == null || authorstr.isEmpty() ? getString(R.string.non_Artist) : authorstr);
                TextView tvTitle = findViewById(R.id.tv_title);
                tvTitle.setText(f.getFileName());
            }
        }
    }

    private void showFastRewind(String text) {
        if (mTouchLayout.getVisibility() == View.GONE) {
            mTouchLayout.setVisibility(View.VISIBLE);
        }

        if (mFastForwardRewindLayout.getVisibility() == View.GONE) {
            mFastForwardRewindLayout.setVisibility(View.VISIBLE);
            mFastForwardRewindIv.setImageResource(R.drawable.fast_rewind);
            mFastForwardRewindIv.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_fast_forward_rewind).setVisibility(View.VISIBLE);
            mCurrentPositionTV.setVisibility(View.VISIBLE);
            mEndPositionTV.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.app_currentTime_left_fast)).setText(text);
    }

    /**
     * Picks the drawable pair for the portrait and full-screen play buttons from the playing flag;
     * nothing changes while no controller exists.
     */
    private void changePlayImg(boolean enabled) {
        if (mPlayerController != null) {
            if (enabled) {
                playImg.setImageResource(R.drawable.video_play_h);
                playImgFull.setImageResource(R.drawable.video_play);
            } else {
                playImg.setImageResource(R.drawable.video_pause_h);
                playImgFull.setImageResource(R.drawable.video_pause);
            }
        }
    }

    /**
     * Takes the category from the static currPath, stores it in fileCategory and returns it; every
     * caller passes currPath.
     */
    private String updateFileCategory(String path) {
        String category = "";
        String current = currPath;
        if (current != null) {
            category = FileInfo.getFileCategory(current);
        }
        fileCategory = category;
        return category;
    }

    /**
     * Turns a drag fraction into a target position and shows it. The full box width maps to the
     * smaller of 100 000 units and half the duration.
     */
    private void seekByScroll(float seekFactor) {
        if (mPlayerController == null) {
            return;
        }

        int currentTime = mPlayerController.getCurrentTime();

        long total = mPlayerController.getDuration();

        // Example: duration 600 000 and position 120 000 with factor 0.25 give maxSeek 100 000 and
        // seekTo 145 000; a 60 000 clip caps maxSeek at 30 000.
        long maxSeek = 100 * 1000 < total / 2 ? 100 * 1000 : total / 2;

        seekTo = (long) (maxSeek * seekFactor) + currentTime;
        if (seekTo > total) {
            seekTo = total;
        } else if (seekTo <= 0) {
            seekTo = 0;
        }

        long duration = (seekTo - currentTime) / 1000;

        mEndPositionTV.setText(formatTime((int) total));

        // A target equal to the current position counts as rewind.
        if (seekTo > currentTime) {
            showFastForward(formatTime((int) seekTo));
        } else {
            showFastRewind(formatTime((int) seekTo));
        }
    }

    /**
     * Greys the previous button at index 0 and the next button at the last index, otherwise shows
     * both as active; only the button set for the current screen mode changes.
     */
    private void updatePrevNextImg(int total) {
        int index = currIndex;
        // Index 0 is checked first, so a one-item list greys only the previous button.
        if (index == 0) {
            if (isFullScreen) {
                playPreImgFull.setImageResource(R.drawable.player_last_inva);
                playNextImgFull.setImageResource(R.drawable.player_next);
            } else {
                playPreImg.setImageResource(R.drawable.player_last_inva);
                playNextImg.setImageResource(R.drawable.player_next);
            }
        } else if (total > 0 && index == total - 1) {
            if (!isFullScreen) {
                playNextImg.setImageResource(R.drawable.player_next_inva);
                playPreImg.setImageResource(R.drawable.player_last);
            } else {
                playNextImgFull.setImageResource(R.drawable.player_next_inva);
                playPreImgFull.setImageResource(R.drawable.player_last);
            }
        } else {
            if (!isFullScreen) {
                playNextImg.setImageResource(R.drawable.player_next);
                playPreImg.setImageResource(R.drawable.player_last);
            } else {
                playNextImgFull.setImageResource(R.drawable.player_next);
                playPreImgFull.setImageResource(R.drawable.player_last);
            }
        }
    }

    /**
     * Hides the bars and overlays. The argument says whether the lock is on: when false the lock
     * button is hidden as well and the bars are marked hidden.
     */
    private void hideBars(boolean isLocked) {
        mTouchLayout.setVisibility(View.GONE);
        mToastLayout.setVisibility(View.GONE);

        hideTouchViews();

        // In audio mode the bottom bar becomes INVISIBLE rather than GONE, so the layout around it
        // does not move.
        if (videoMode) {
            findViewById(R.id.player_top_bar_layout).setVisibility(View.GONE);
            findViewById(R.id.player_bottom_bar_layout).setVisibility(View.GONE);
            controlBarFull.setVisibility(View.GONE);
        } else {
            findViewById(R.id.player_top_bar_layout).setVisibility(View.GONE);
            controlBar.setVisibility(View.INVISIBLE);
            controlBarFull.setVisibility(View.GONE);
            // Audio art comes back only after playback has started, and only in portrait.
            if (isFirstStart) {
                if (!isFullScreen) {
                    musicGifImg.setVisibility(View.VISIBLE);
                    musicDetailLayout.setVisibility(View.VISIBLE);
                } else {
                    musicGifImg.setVisibility(View.GONE);
                    musicDetailLayout.setVisibility(View.GONE);
                }
            }
        }
        brightnessProgress.setVisibility(View.GONE);
        volumeProgress.setVisibility(View.GONE);
        // Locking calls this with true so the lock button stays available for unlocking.
        if (!isLocked) {
            lockbutton.setVisibility(View.GONE);
            isInNonLock = false;
        }

        ToastUtils.cancelToast(this);
    }

    /**
     * Finds the views and wires their listeners. It needs setContentView and mSurfaceView from
     * onCreate; mHandler is created after it, which works because the listeners that post to it
     * run only on later user input.
     */
    private void initView() {
        initSpeedLayout();
        initSetLayout();

        musicTitle = findViewById(R.id.app_music_name);
        musicAuthor = findViewById(R.id.app_music_author);

        playImg = findViewById(R.id.app_video_play);
        playPreImg = findViewById(R.id.video_play_pre);
        playNextImg = findViewById(R.id.video_play_next);

        playImgFull = findViewById(R.id.app_video_play_full);
        playPreImgFull = findViewById(R.id.video_play_pre_full);
        playNextImgFull = findViewById(R.id.video_play_next_full);

        backImg = findViewById(R.id.iv_back);

        progressSeekBar = findViewById(R.id.app_video_seekBar);

        fullscreenImg = findViewById(R.id.app_video_fullscreen);
        fullscreenFullImg = findViewById(R.id.app_video_fullscreen_full);

        lockbutton = findViewById(R.id.iv_player_lock);

        topBar = findViewById(R.id.player_top_bar_layout);
        controlBar = findViewById(R.id.player_bottom_bar_layout);
        controlBarFull = findViewById(R.id.player_bottom_bar_layout_full);

        mVolumeTV = findViewById(R.id.tv_volume);
        mBrightnessTV = findViewById(R.id.tv_brightness);
        mTouchLayout = findViewById(R.id.fl_touch_layout);
        mToastLayout = findViewById(R.id.fl_toast_layout);
        mCurrentPositionTV = findViewById(R.id.app_currentTime_left_fast);
        mEndPositionTV = findViewById(R.id.app_endTime_left_fast);
        mFastForwardRewindLayout = findViewById(R.id.ll_video_fast_rewind);
        mFastForwardRewindIv = findViewById(R.id.iv_fast_forward_rewind);
        mToastBubble = findViewById(R.id.tv_toast);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mAudioMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);

        seekBar = findViewById(R.id.app_video_seekBar);
        seekBarFull = findViewById(R.id.app_video_seekBar_full);

        appVideoBox = findViewById(R.id.app_video_box);
        musicGifImg = findViewById(R.id.music_gif);
        musicDetailLayout = findViewById(R.id.ll_music_info);

        brightnessProgress = findViewById(R.id.pbLight);
        volumeProgress = findViewById(R.id.pbVoice);

        playModeTV = findViewById(R.id.tv_play_mode);
        audioBgImg = findViewById(R.id.iv_audio_bg);
        errorLayout = findViewById(R.id.ll_player_error_layout);
        errorText = findViewById(R.id.tv_error_text);
        // currPath is already resolved by onCreate, so the first layout matches the file's
        // category.
        fileCategory = updateFileCategory(currPath);
        guidImg = findViewById(R.id.iv_video_guide);
        // The English gesture guide is used unless the locale tag contains "zh-cn".
        if (!isChineseLocale())
            guidImg.setImageResource(R.drawable.gesture_guide_en);
        showDifflayout(fileCategory);

        fullscreenImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportScreenStat(true);
                tiggleScreen();
            }
        });
        fullscreenFullImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportScreenStat(false);
                tiggleScreen();
            }
        });
        // progressSeekBar and seekBar are found by the same id, so this listener drives the
        // portrait seek bar the Timer updates.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the Timer's setProgress calls arrive with fromUser false
                // and do not loop back into seekTo.
                if (fromUser && mPlayerController != null) {
                    mPlayerController.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v("onStartTrackingTouch()", String.valueOf(seekBar.getProgress()));
                // Banks the playing time and records the start position; here "drgfr" is the raw
                // getCurrentTime value, while dealTouchUp divides by 1000.
                if (mPlayerController != null) {
                    countTime += System.currentTimeMillis() / 1000 - startTime;

                    mapParams.put("a", "drag");
                    mapParams.put("drgfr", Integer.toString(mPlayerController.getCurrentTime()));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("onStopTrackingTouch()", String.valueOf(seekBar.getProgress()));
                // Restarts the play clock and sends the drag event once the thumb is released.
                if (mPlayerController != null) {
                    startTime = System.currentTimeMillis() / 1000;
                    addParams();
                    mapParams.put("drgto", Integer.toString(mPlayerController.getCurrentTime()));
                    addParams();
                    PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
                }
            }
        });

        // The full-screen bar seeks on user drags but sends no reports.
        seekBarFull.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayerController != null) {
                    mPlayerController.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.v("onStartTrackingTouch()", String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("onStopTrackingTouch()", String.valueOf(seekBar.getProgress()));
            }
        });

        // In full screen the back arrow only leaves full screen; in portrait it leaves the player.
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the position and sets both flags before asking for portrait, so the
                // resulting configuration change is not handled twice and a surviving surface
                // keeps playing.
                if (isFullScreen) {
                    if (mPlayerController != null) {
                        savedCurrentTime = mPlayerController.getCurrentTime();
                    }
                    if (isFullScreen) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        fullscreenFullImg.setImageResource(R.drawable.fullscreen_exit);
                        isFullScreen = false;
                    }
                    doChangePlause = true;
                    doNotReplay = true;
                    reportScreenStat(false);

                    mHandler.removeCallbacks(hideBarsRunnable);
                    mHandler.postDelayed(hideBarsRunnable, timeToHide);
                } else {
                    PlayerActivity.this.onBackPressed();
                    PlayerActivity.super.onBackPressed();
                }
                // The session tag is set in both branches.
                SessionStore.getInstance().setS4(StatConstants.playerBackTag);
            }
        });

        // Portrait and full-screen bars have separate play, previous and next buttons wired to the
        // same actions; next passes true to mark a user switch.
        playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrStop();
            }
        });
        playPreImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preVideo();
            }
        });
        playNextImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextVideo(true);
            }
        });

        playImgFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrStop();
            }
        });
        playPreImgFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preVideo();
            }
        });
        playNextImgFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextVideo(true);
            }
        });

        lockbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLockModel();
            }
        });
        playModeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPlayMode();
            }
        });

        gestureDetectorMain = new GestureDetector(this, new PlayerGestureListener());
        new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showBarsForPerSecond();
                return gestureDetector.onTouchEvent(event);
            }
        };

        ((RelativeLayout) findViewById(R.id.app_video_box)).setOnTouchListener(mOnTouchListener);
        // Both views share mOnTouchListener, so its per-gesture fields are shared between them
        // too.
        mSurfaceView.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Handles player state codes on the UI thread: prepared (4) records the video size and sends
     * the start report, playing (8) sets up the seek bars and the progress Timer, 32 ends the
     * item. Other codes, and any call while no controller exists, do nothing.
     */
    private void onPlayerStateChanged(int state) {
        if (mPlayerController == null)
            return;
        switch (state) {
            case 2:
                break;
            case 4:
                if (isFullScreen) {
                    if (videoMode) {
                    }
                }
                mSurfaceView.requestFocus();
                Log.v("CLog", "MediaPlayerState.MPS_Prepared");
                // Stream info may be null; the previous size is then kept for reports.
                KakuPlayerStreamInfo streamInfo = mPlayerController.getStreamInfo();
                if (streamInfo != null) {
                    videoWidth = streamInfo.width;
                    videoHeight = streamInfo.height;
                }
                // The play clock restarts for each prepared item, so countTime covers only this
                // item.
                startTime = System.currentTimeMillis() / 1000;
                countTime = 0;
                // Skipped after a codec switch, where switchPlayMode cleared startFlag.
                if (startFlag) {
                    addParams();
                    PingbackSender.getInstance().sendEvent(PingbackSender.EventType.STARTPLAY, mapParams);
                    clearParams();
                }

                startFlag = true;
                break;
            // Seek bar maximum is the duration, so progress uses the same units as getCurrentTime.
            case 8:
                isFirstStart = true;
                Log.v("CLog", "MediaPlayerState.MPS_MoviePlaying");

                final TextView startTimeTV = findViewById(R.id.app_video_currentTime_l);
                final TextView endTimeTV = findViewById(R.id.app_video_endTime_r);
                final TextView startTimeTV_Full = findViewById(R.id.app_video_currentTime_left_full);
                final TextView endTimeTV_Full = findViewById(R.id.app_video_endTime_left_full);
                int total = mPlayerController.getDuration();
                final String endTime = formatTime(mPlayerController.getDuration());
                seekBar.setMax(total);
                seekBarFull.setMax(total);
                startTimeTV.setText("00:00:00");
                endTimeTV.setText(endTime);
                startTimeTV_Full.setText("00:00:00");
                endTimeTV_Full.setText(endTime);
                // The Timer is reused across items; only the task is replaced.
                if (myTimer == null) {
                    myTimer = new Timer();
                }
                // Cancels the previous item's task so only one task updates the bars.
                TimerTask timerTask = this.timerTask;

                if (timerTask != null) {
                    timerTask.cancel();
                }

                this.timerTask = new TimerTask() {
                    private long countM = 0L;

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The Timer thread cannot touch views, so each tick posts to the
                                // UI thread; the controller may have been released between the
                                // tick and the post.
                                if (mPlayerController == null)
                                    return;
                                int current = mPlayerController.getCurrentTime();
                                seekBar.setProgress(current);
                                seekBar.setSecondaryProgress(current);
                                seekBarFull.setProgress(current);
                                seekBarFull.setSecondaryProgress(current);
                                startTimeTV.setText(formatTime(current));
                                endTimeTV.setText(endTime);
                                startTimeTV_Full.setText(formatTime(current));
                                endTimeTV_Full.setText(endTime);
                            }
                        });
                    }
                };

                // First update after 100 ms, then every 500 ms until the task or the Timer is
                // cancelled.
                myTimer.schedule(this.timerTask, 100L, 500L);
                break;
            // Zeroes the counters and saved position so the next item starts from the beginning.
            case 32:
                countTime = 0;
                startTime = 0;
                savedCurrentTime = 0;
                // Acts only after the playing state has been seen: the last item reports "last"
                // and leaves, any other reports "auto" and moves on.
                if (isLastItem()) {
                    if (isFirstStart) {
                        reportEndPlay(StatConstants.endTypeLast);
                        exitPlayer();
                    }
                } else if (isFirstStart) {
                    reportEndPlay(StatConstants.endTypeAuto);
                    nextVideo(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the ENDPLAY event with the end type and the seconds played; "endtp" and "tm" stay in
     * the map afterwards.
     */
    private void reportEndPlay(String endType) {
        // Example: startTime 1000, now 1090, countTime 30 gives "tm" 120; while paused, the time
        // was already banked by startOrStop.
        if (playing) {
            countTime += System.currentTimeMillis() / 1000 - startTime;
        }
        mapParams.put("endtp", endType);
        mapParams.put("tm", Long.toString(countTime));
        addParams();
        PingbackSender.getInstance().sendEvent(PingbackSender.EventType.ENDPLAY, mapParams);
        clearParams();
    }

    /**
     * Hides the toast layout at once, whatever the argument.
     */
    private void hideToast(boolean withAnim) {
        mToastLayout.setVisibility(View.GONE);
    }

    /**
     * Formats a position as HH:MM:SS: 3 725 000 gives 1 h, 2 min, 5 s, i.e. "01:02:05". Hours are
     * not capped, so 100 hours prints "100".
     */
    private String formatTime(int time) {
        int hours = time / (3600 * 1000);
        int minutes = (time % (3600 * 1000)) / (60 * 1000);
        int seconds = ((time % (3600 * 1000))) % (60 * 1000) / 1000;

        return new StringBuilder()
                .append(padTime(hours))
                .append(":")
                .append(padTime(minutes))
                .append(":")
                .append(padTime(seconds))
                .toString();
    }

    /**
     * Slide animations of 300 ms: the top bar moves 100 px from above, the bottom bars 360 px from
     * below.
     */
    private void initAnimation() {
        this.animIn = new TranslateAnimation(0.0f, 0.0f, -100.0f, 0.0f);
        this.animIn.setDuration(300L);
        this.animOut = new TranslateAnimation(0.0f, 0.0f, 0.0f, -100.0f);
        this.animOut.setDuration(300L);
        this.animOut.setAnimationListener(this);
        // The "out" animations register this activity as listener; its callbacks are empty.
        this.animFullIn = new TranslateAnimation(0.0f, 0.0f, 360.0f, 0.0f);
        this.animFullIn.setDuration(300L);
        this.animFullOut = new TranslateAnimation(0.0f, 0.0f, 0.0f, 360.0f);
        this.animFullOut.setDuration(300L);
        this.animFullOut.setAnimationListener(this);
    }

    /**
     * The argument means show (true) or hide (false) for the lock button, the top bar and the
     * bottom bar of the current mode, each with its slide animation.
     */
    private void showBars(boolean withLock) {
        findViewById(R.id.cover_show).setVisibility(View.GONE);
        findViewById(R.id.app_video_reload).setVisibility(View.GONE);
        findViewById(R.id.iv_player_lock).setVisibility((withLock) ? View.VISIBLE : View.GONE);
        findViewById(R.id.player_top_bar_layout).startAnimation((withLock) ? animIn : animOut);
        // Hiding uses INVISIBLE, so the bars keep their layout space.
        findViewById(R.id.player_top_bar_layout).setVisibility((withLock) ? View.VISIBLE : View.INVISIBLE);
        if (isFullScreen) {
            controlBarFull.startAnimation((withLock) ? animFullIn : animFullOut);
            controlBarFull.setVisibility((withLock) ? View.VISIBLE : View.INVISIBLE);
        } else {
            findViewById(R.id.player_bottom_bar_layout).startAnimation((withLock) ? animFullIn : animFullOut);
            findViewById(R.id.player_bottom_bar_layout).setVisibility((withLock) ? View.VISIBLE : View.INVISIBLE);
        }
        ToastUtils.cancelToast(getApplicationContext());
    }

    /**
     * Pads to at least two digits: 7 gives "07", 123 stays "123".
     */
    private String padTime(int time) {
        StringBuilder stringBuilder = new StringBuilder();
        if (time < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(time);
        return stringBuilder.toString();
    }

    /**
     * Watches the device angle and, when it crosses into a new quarter, hands rotation back to the
     * system so it can follow the sensor.
     */
    private void initOrientationEventListener() {
        this.mOrientationEventListener = new OrientationEventListener(this, 3) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (!PlayerActivity.this.isFinishing()) {
                    int lastOrientation = PlayerActivity.this.screenOrientation;
                    // -1 means the device cannot tell its orientation, e.g. lying flat; the stored
                    // value is cleared and nothing else happens.
                    if (orientation == -1) {
                        PlayerActivity.this.screenOrientation = -1;
                        return;
                    }
                    // Angles within 10° of a quarter snap to it; others keep the previous value,
                    // e.g. 85 gives 90 while 45 leaves it unchanged.
                    if (orientation > 350 || orientation < 10) {
                        PlayerActivity.this.screenOrientation = 0;
                    } else if (orientation > 80 && orientation < 100) {
                        PlayerActivity.this.screenOrientation = 90;
                    } else if (orientation > 170 && orientation < 190) {
                        PlayerActivity.this.screenOrientation = 180;
                    } else if (orientation > 260 && orientation < 280) {
                        PlayerActivity.this.screenOrientation = 270;
                    }
                    // Locking freezes the rotation handling.
                    if (!PlayerActivity.this.isLocked) {

                        try {
                            // A value of 0 means system auto-rotate is off, so the requested
                            // orientation is kept; if the setting is missing the error is logged
                            // and handling goes on.
                            if (Settings.System.getInt(PlayerActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0) {
                                return;
                            }
                        } catch (Settings.SettingNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        // Releasing to UNSPECIFIED undoes a portrait or landscape request from
                        // tiggleScreen once the device actually turns.
                        if (lastOrientation != PlayerActivity.this.screenOrientation) {
                            PlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                        Log.v("Constraints", "Orientation changed to " + orientation);
                    }
                }
            }
        };
        // Devices without a usable sensor keep the listener disabled.
        if (this.mOrientationEventListener.canDetectOrientation()) {
            Log.v("Constraints", "Can detect orientation");
            this.mOrientationEventListener.enable();
            return;
        }
        Log.v("Constraints", "Cannot detect orientation");
        this.mOrientationEventListener.disable();
    }

    /**
     * Moves to the next item. isUsr marks a button press, which first reports the old item ended
     * by switching and afterwards sends a "next" action and restarts the hide countdown; automatic
     * advances send play event "fa" 7.
     */
    private void nextVideo(boolean isUsr) {
        savedCurrentTime = 0;

        if (isUsr) {
            reportEndPlay(StatConstants.endTypeSwitch);
        }
        // Cleared before nextFilePath so 2 reflects only this call.
        finishType = -1;
        String path = nextFilePath();

        if (!path.equals("")) {
            currPath = path;

            // In the deleted list, a call at the last item sets finishType 2 and returns the
            // current path, which must not restart; the other lists return "".
            if (finishType != 2) {
                playFile(path, 0);
            }

            playPreImg.setImageDrawable(getResources().getDrawable(R.drawable.player_last));
        } else {
            playNextImg.setImageDrawable(getResources().getDrawable(R.drawable.player_next_inva));
        }

        // The user branch re-arms the hide countdown because the tap showed the bars.
        if (isUsr) {
            mapParams.put("a", "next");
            addParams();
            PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
            clearParams();
            mHandler.removeCallbacks(hideBarsRunnable);
            mHandler.postDelayed(hideBarsRunnable, timeToHide);
        } else {
            mapParams.put("fa", "7");
            addParams();
            PingbackSender.getInstance().sendEvent(PingbackSender.EventType.PLAYEVENT, mapParams);
            clearParams();
        }

        fileCategory = updateFileCategory(currPath);
        showDifflayout(fileCategory);
    }

    /**
     * Switches between portrait and landscape on request, swapping the bottom bars and updating
     * OrientationHelper when it is enabled.
     */
    private void tiggleScreen() {
        doChangePlause = true;
        doNotReplay = true;
        // The position is saved in case the rotation recreates the surface and playback restarts
        // from it.
        if (mPlayerController != null) {
            savedCurrentTime = mPlayerController.getCurrentTime();
        }
        // The flags set above make onConfigurationChanged skip its own handling and keep a
        // surviving surface from replaying.
        if (isFullScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            fullscreenFullImg.setImageResource(R.drawable.fullscreen_exit);
            controlBar.setVisibility(View.VISIBLE);
            controlBarFull.setVisibility(View.INVISIBLE);
            isFullScreen = false;
            if (OrientationHelper.isEnabled(getApplicationContext())) {
                OrientationHelper.restoreOrientation(this2);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            fullscreenImg.setImageResource(R.drawable.fullscreen);
            controlBar.setVisibility(View.INVISIBLE);
            controlBarFull.setVisibility(View.VISIBLE);
            isFullScreen = true;
            if (OrientationHelper.isEnabled(getApplicationContext())) {
                OrientationHelper.lockLandscape(this2);
            }
        }
        ToastUtils.cancelToast(this);
    }

    /**
     * Shows volume as a whole percentage: max 15 and index 8 give 800 / 15 = 53%.
     */
    private void showVolume(int index) {
        if (volumeProgress.getVisibility() == View.GONE)
            volumeProgress.setVisibility(View.VISIBLE);
        mVolumeTV.setText((index * 100 / mAudioMaxVolume) + "%");
        int vol = (index * 100 / mAudioMaxVolume);
        if (vol >= 100) {
            vol = 100;
        } else if (vol <= 0) {
            vol = 0;
        }
        volumeProgress.setProgress(vol);
    }

    /**
     * When locked only the lock button is shown or hidden; otherwise the bottom bar for the
     * current mode, using GONE.
     */
    private void setLockVisibility(boolean show) {
        if (isLocked) {
            lockbutton.setVisibility((show) ? View.VISIBLE : View.GONE);
        } else {
            if (isFullScreen) {
                controlBarFull.setVisibility((show) ? View.VISIBLE : View.GONE);
            } else {
                controlBar.setVisibility((show) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Sends a "fullscreen" or "exitfull" user action for the current item.
     */
    private void reportScreenStat(boolean fullScreen) {
        if (fullScreen) {
            mapParams.put("a", "fullscreen");
        } else {
            mapParams.put("a", "exitfull");
        }
        addParams();
        PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
        clearParams();
    }

    /**
     * Returns true only on the first call for this app's data, flipping the stored flag as it
     * does; settingToast uses it so the bubble appears once.
     */
    private boolean isFirstRun() {
        SharedPreferences preferences = this.getSharedPreferences("FirstRun", 0);
        boolean firstRun = preferences.getBoolean("First", true);
        if (Boolean.valueOf(firstRun)) {
            preferences.edit().putBoolean("First", false).apply();
            return true;
        }
        return false;
    }

    /**
     * Same one-time flag, kept separately, for the first full-screen view; surfaceChanged uses it
     * to show the gesture guide once.
     */
    private boolean isFirstFullscreen() {
        SharedPreferences preferences = this.getSharedPreferences("FirstFullscreen", 0);
        boolean firstRun = preferences.getBoolean("FirstFull", true);
        if (Boolean.valueOf(firstRun)) {
            preferences.edit().putBoolean("FirstFull", false).apply();
            return true;
        }
        return false;
    }

    /**
     * Restores the brightness saved by dealTouchUp. A missing or non-positive stored value falls
     * back to the window's value, with 0.5 for "follow system" and 0.01 as the floor.
     */
    private void initBrightness() {
        SharedPreferences settings = getSharedPreferences("brightness", 0);
        currentBrightness = settings.getFloat("value", 0);
        // Only this window's brightness changes; the system setting is left alone.
        if (currentBrightness <= 0) {
            currentBrightness = getWindow().getAttributes().screenBrightness;
            if (currentBrightness < 0) {
                currentBrightness = 0.5f;
            } else if (currentBrightness < 0.01f) {
                currentBrightness = 0.01f;
            }
        }

        final WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
        windowManagerParams.screenBrightness = currentBrightness;
        if (windowManagerParams.screenBrightness > 1)
            windowManagerParams.screenBrightness = 1;
        else if (windowManagerParams.screenBrightness < 0.01f)
            windowManagerParams.screenBrightness = 0.01f;

        getWindow().setAttributes(windowManagerParams);
    }

    /**
     * Shows the mode-switch hint bubble, once per app data because of isFirstRun.
     */
    private void settingToast() {
        if (isFirstRun()) {
            int[] location = new int[2];
            playModeTV.getLocationOnScreen(location);

            Point point = new Point();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getSize(point);

            ToastUtils.showBubbleToast(this, getString(R.string.toast_switch_mode), point.x + 200, point.y);
        }
    }

    /**
     * Toggles the lock. Locking hides the bars but keeps the lock button; unlocking shows the top
     * bar and the current mode's bottom bar.
     */
    private void changeLockModel() {
        isLocked = !isLocked;
        lockbutton.setSelected(isLocked);
        if (isLocked) {
            hideBars(true);
        } else {
            topBar.setVisibility(View.VISIBLE);
            if (isFullScreen) {
                controlBarFull.setVisibility(View.VISIBLE);
                controlBar.setVisibility(View.GONE);
            } else {
                controlBar.setVisibility(View.VISIBLE);
                controlBarFull.setVisibility(View.GONE);
            }
        }
        // The countdown is re-armed in both cases; when it fires it also hides the lock button.
        mHandler.removeCallbacks(hideBarsRunnable);
        mHandler.postDelayed(hideBarsRunnable, timeToHide);
    }

    /**
     * Restarts the current file at its current position with the other codec type and shows a
     * bubble naming the new mode. When not playing it only shows the failure bubble.
     */
    private void switchPlayMode() {
        // The failure bubble has its own hide timer and no report.
        if (!playing) {
            mToastBubble.setText(getString(R.string.trans_fail));
            mToastBubble.setVisibility(View.VISIBLE);
            mToastLayout.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(hideToastRunnable);
            mHandler.postDelayed(hideToastRunnable, toastHideTime);
            return;
        }
        // The label text holds the current mode: if it shows mode_power, switch to type 1
        // (compat), otherwise to type 0.
        if (playModeTV.getText().toString().contains(getString(R.string.mode_power))) {
            if (mPlayerController != null) {
                // Cleared so the restart's prepared state does not send a new start report.
                startFlag = false;
                int currentTime = mPlayerController.getCurrentTime();
                playFileFrom(currPath, 1, currentTime);
                playModeTV.setText(getString(R.string.mode_compat));
                mToastBubble.setText(getString(R.string.mode_compat_trans));
                mToastBubble.setVisibility(View.VISIBLE);
                mToastLayout.setVisibility(View.VISIBLE);
                mapParams.put("a", "savmode");
            }
        } else {
            if (mPlayerController != null) {
                startFlag = false;
                int currentTime = mPlayerController.getCurrentTime();
                playFileFrom(currPath, 0, currentTime);
                playModeTV.setText(getString(R.string.mode_power));
                mToastBubble.setText(getString(R.string.mode_power_trans));
                mToastBubble.setVisibility(View.VISIBLE);
                mToastLayout.setVisibility(View.VISIBLE);
                mapParams.put("a", "cmpmode");
            }
        }
        mHandler.removeCallbacks(hideToastRunnable);
        mHandler.postDelayed(hideToastRunnable, toastHideTime);
        addParams();
        PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
        clearParams();
    }

    /**
     * Builds the speed list from the player_speed array; tapping an item or the speed button
     * slides the panel in or out.
     */
    private void initSpeedLayout() {
        playSpeeds = getResources().getStringArray(R.array.player_speed);
        mSpeedLayout = findViewById(R.id.fl_player_speed);
        playSpeedBtn = findViewById(R.id.app_video_speed);
        mListView = findViewById(R.id.player_speed);
        speedAdapter = new SpeedListAdapter(this);
        mListView.setAdapter(speedAdapter);
        getSpeedList();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                toggleSpeedLayout();
            }
        });

        playSpeedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSpeedLayout();
            }
        });
    }

    /**
     * Wires the settings panel: its button slides the panel, and the light seek bar starts from
     * the system brightness setting.
     */
    private void initSetLayout() {
        mSetLayout = findViewById(R.id.player_setting);
        playSetBtn = findViewById(R.id.tv_settings);
        voiceSeekbar = findViewById(R.id.set_seekbar_voice);
        lightSeekbar = findViewById(R.id.set_seekbar_light);
        playSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSetLayout();
            }
        });
        // If the setting is missing the error is logged and the bar keeps its default.
        try {
            lightSeekbar.setProgress(Settings.System.getInt(getContentResolver(), "screen_brightness"));
        } catch (Settings.SettingNotFoundException e4) {
            e4.printStackTrace();
        }
        // Writes the global system brightness setting, unlike the drag gesture, which changes only
        // this window.
        lightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Settings.System.putInt(getApplicationContext().getContentResolver(), "screen_brightness", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Slides the speed panel out by its own width or back to 0 over 300 ms; isSpeedLayoutOut
     * records which way it went last.
     */
    private void toggleSpeedLayout() {
        if (mSpeedLayout.getVisibility() == View.GONE) {
            mSpeedLayout.setVisibility(View.VISIBLE);
        }

        // The panel is made VISIBLE first so the slide can be seen.
        if (isSpeedLayoutOut) {
            ViewCompat.animate(mSpeedLayout).translationX((float) mSpeedLayout.getWidth()).setDuration(300L);
            isSpeedLayoutOut = false;
            return;
        }
        ViewCompat.animate(mSpeedLayout).translationX(0.0F).setDuration(300L);
        isSpeedLayoutOut = true;
    }

    private void toggleSetLayout() {
        if (mSetLayout.getVisibility() == View.GONE) {
            mSetLayout.setVisibility(View.VISIBLE);
        }

        if (isSetLayoutOut) {
            ViewCompat.animate(mSetLayout).translationX((float) mSetLayout.getWidth()).setDuration(300L);
            isSetLayoutOut = false;
            return;
        }
        ViewCompat.animate(mSetLayout).translationX(0.0F).setDuration(300L);
        isSetLayoutOut = true;
    }

    /**
     * Toggles the bars on a tap; when locked it only shows the lock button for the countdown.
     */
    private void changeBarsVisibility() {
        if (isLocked) {
            findViewById(R.id.iv_player_lock).setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(hideBarsRunnable);
            mHandler.postDelayed(hideBarsRunnable, timeToHide);
            return;
        }

        // The countdown is re-armed only when the bars were just shown.
        isInNonLock = !isInNonLock;
        showBars(isInNonLock);
        if (isInNonLock) {
            mHandler.removeCallbacks(hideBarsRunnable);
            mHandler.postDelayed(hideBarsRunnable, timeToHide);
        }
    }

    /**
     * Shows the lock button and, when unlocked, the top bar and the bottom bar of the current
     * mode, then restarts the hide countdown.
     */
    private void showBarsForPerSecond() {
        Log.e("", "controller show");
        lockbutton.setVisibility(View.VISIBLE);
        if (!isLocked) {
            findViewById(R.id.player_top_bar_layout).setVisibility(View.VISIBLE);
            if (isFullScreen) {
                findViewById(R.id.player_bottom_bar_layout).setVisibility(View.GONE);
                controlBarFull.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.player_bottom_bar_layout).setVisibility(View.VISIBLE);
                controlBarFull.setVisibility(View.GONE);
            }
        }
        mHandler.removeCallbacks(hideBarsRunnable);
        mHandler.postDelayed(hideBarsRunnable, timeToHide);
    }

    /**
     * Pauses or resumes, sends the matching user action, and refreshes the bars and play icon.
     * Does nothing while locked.
     */
    private void startOrStop() {
        if (isLocked) {
            return;
        }

        if (playing) {
            playing = false;
            if (mPlayerController != null) {
                mPlayerController.pause();
            }

            // Banks the seconds since startTime so the paused period is not counted.
            countTime += System.currentTimeMillis() / 1000 - startTime;
            mapParams.put("a", "pause");
            addParams();
            PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
            clearParams();
        } else {
            // The play clock restarts only when there is a controller to resume.
            if (mPlayerController != null) {
                mPlayerController.resume();
                startTime = System.currentTimeMillis() / 1000;
            }
            mapParams.put("a", "resumeply");
            addParams();
            PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
            clearParams();
            playing = true;
        }
        showBarsForPerSecond();
        changePlayImg(playing);
    }

    /**
     * Moves to the previous item. The old item is reported as ended by switching first, and the
     * "previous" action is sent even when already at the first item.
     */
    private void preVideo() {
        savedCurrentTime = 0;

        reportEndPlay(StatConstants.endTypeSwitch);
        String path = preFilePath();

        // An empty path means there is no earlier item, so only the previous button is greyed.
        if (!path.equals("")) {
            currPath = path;
            playFile(path, 0);
            playNextImg.setImageDrawable(getResources().getDrawable(R.drawable.player_next));
        } else {
            playPreImg.setImageDrawable(getResources().getDrawable(R.drawable.player_last_inva));
        }
        // The action is sent after the switch, so addParams reports the new index and path.
        mapParams.put("a", "previous");
        addParams();
        PingbackSender.getInstance().sendEvent(PingbackSender.EventType.USERACTION, mapParams);
        clearParams();

        fileCategory = updateFileCategory(currPath);
        showDifflayout(fileCategory);

        mHandler.removeCallbacks(hideBarsRunnable);
        mHandler.postDelayed(hideBarsRunnable, timeToHide);
    }

    /**
     * Uses the same list choice as nextFilePath; an empty list never counts as last.
     */
    private boolean isLastItem() {
        int total;
        boolean lastItem = false;

        if (fromWhere == 101) {
            total = FileManager.getInstance().getDisplayedCount();
            if (total > 0) {
                if (currIndex == (total - 1))
                    lastItem = true;
            }
        } else if (videoMode) {
            total = FileManager.getInstance().getPendingCount();
            if (total > 0) {
                if (currIndex == (total - 1))
                    lastItem = true;
            }
        } else {
            total = FileManager.getInstance().getDeletedCount();
            if (total > 0) {
                if (currIndex == (total - 1))
                    lastItem = true;
            }
        }

        return lastItem;
    }

    /**
     * Advances currIndex in the active list and returns the new path, or "" when there is none.
     * Example with 5 items: index 3 becomes 4 and the next button is greyed; at index 4,
     * finishType becomes 2 with no advance.
     */
    private String nextFilePath() {
        int total;

        if (fromWhere == 101) {
            total = FileManager.getInstance().getDisplayedCount();
            // With an empty list the index is not advanced and the lookup below uses the current
            // index.
            if (total > 0) {
                if (currIndex >= (total - 1)) {
                    finishType = 2;
                    updatePrevNextImg(total);
                    return "";
                }
                currIndex++;
            }

            if (currIndex != -1) {
                FileInfo fi = FileManager.getInstance().getDisplayedFile(currIndex);
                if (fi == null) {
                    return "";
                }
                updatePrevNextImg(total);
                currPath = fi.getFilePath();
            }
        } else if (videoMode) {
            total = FileManager.getInstance().getPendingCount();
            // Unlike the displayed list, the pending list updates the buttons only when the new
            // index is the last one.
            if (total > 0) {
                if (currIndex >= (total - 1)) {
                    finishType = 2;
                    updatePrevNextImg(total);
                    return "";
                }
                currIndex++;
                if (currIndex == (total - 1))
                    updatePrevNextImg(total);
            }

            if (currIndex != -1) {
                FileInfo fi = FileManager.getInstance().getPendingFile(currIndex);
                if (fi == null) {
                    return "";
                }
                currPath = fi.getFilePath();
            }
        } else {
            total = FileManager.getInstance().getDeletedCount();
            // At the last deleted item the index stays and the code below returns that item's
            // path.
            if (total > 0) {
                if (currIndex >= (total - 1)) {
                    finishType = 2;
                    updatePrevNextImg(total);
                } else {
                    currIndex++;
                    if (currIndex == (total - 1))
                        updatePrevNextImg(total);
                }
            }

            if (currIndex != -1) {
                FileInfo fi = FileManager.getInstance().getDeletedFile(currIndex);
                if (fi == null) {
                    return "";
                }
                currPath = fi.getFilePath();
            }
        }

        return currPath;
    }

    /**
     * Steps currIndex back and returns the new path. Reaching index 0 greys the previous button
     * and sets finishType 1. Example: index 1 becomes 0 and item 0's path is returned.
     */
    private String preFilePath() {
        if (fromWhere == 101) {
            // Below, the index is at least 1 before the decrement, so the -1 checks always pass.
            if (currIndex > 0) {
                currIndex--;
                if (currIndex == 0) {
                    updatePrevNextImg(0);
                    finishType = 1;
                }
                if (currIndex != -1) {
                    FileInfo fi = FileManager.getInstance().getDisplayedFile(currIndex);
                    if (fi == null) {
                        return "";
                    }
                    currPath = fi.getFilePath();
                }
                return currPath;
            }
        } else {
            if (currIndex > 0) {
                currIndex--;
                if (currIndex == 0) {
                    updatePrevNextImg(0);
                    finishType = 1;
                }
                if (videoMode) {
                    if (currIndex != -1) {
                        FileInfo fi = FileManager.getInstance().getPendingFile(currIndex);
                        if (fi == null) {
                            return "";
                        }
                        currPath = fi.getFilePath();
                    }
                } else if (currIndex != -1) {
                    FileInfo fi = FileManager.getInstance().getDeletedFile(currIndex);
                    if (fi == null) {
                        return "";
                    }
                    currPath = fi.getFilePath();
                }
                return currPath;
            }
        }

        // Already at the first item (or no index): pin to 0, grey the previous button and return
        // "".
        currIndex = 0;
        updatePrevNextImg(0);
        finishType = 1;
        return "";
    }

    /**
     * Builds one unselected entry per speed string, with its array position as index, and hands
     * the list to the adapter.
     */
    private void getSpeedList() {
        String[] items = getResources().getStringArray(R.array.player_speed);

        speedList = new ArrayList<>();
        int j = 0;
        for (String item : items) {
            PlayerSpeedInfo info = new PlayerSpeedInfo();
            info.setDesc(item);
            info.setIndex(j);
            info.setSelected(false);
            j = j + 1;
            if (speedList != null) {
                speedList.add(info);
            }
        }

        if (speedAdapter != null) {
            speedAdapter.setItems(speedList);
        }
    }

    /**
     * Lower-cased "language-country" tag of the first user locale (LocaleList on API 24+, the
     * default locale before).
     */
    public String getLocaleTag() {
        Locale locale;
        String tag = "";

        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = LocaleList.getDefault();
            locale = localeList.get(0);
        } else {
            locale = Locale.getDefault();
        }

        // getCountry returns an empty string rather than null when there is no country, so English
        // without a region gives "en-".
        if ((locale.getLanguage() != null) && (locale.getCountry() != null)) {
            tag = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();
        }

        return tag;
    }

    /**
     * May be called off the UI thread; lastState is recorded at once and the handling is posted to
     * the UI thread.
     */
    @Override
    public void onPlayerState(final int state) {
        lastState = state;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPlayerStateChanged(state);
            }
        });
    }

    /**
     * Maps codes 1 to 11 to localized messages; unknown codes keep the player's own message. Code
     * 10 retries in compat mode instead of showing an error, and every code clears the saved
     * position.
     */
    @Override
    public void onPlayerError(int code, String detail, String message) {
        savedCurrentTime = 0;
        boolean showLowPowerModel = false;

        switch (code) {
            case 1:
                message = getString(R.string.error_open_local_file);
                break;
            case 2:
                message = getString(R.string.error_need_data);
                break;
            case 3:
                message = getString(R.string.error_audio_nsync);
                break;
            case 4:
                message = getString(R.string.error_video_nsync);
                break;
            case 5:
                message = getString(R.string.error_video_engine_init_failed);
                break;
            case 6:
                message = getString(R.string.error_audio_engine_init_failed);
                break;
            case 7:
                message = getString(R.string.error_audio_sink_init_failed);
                break;
            case 8:
                message = getString(R.string.error_video_dxva_decoder_init_failed);
                break;
            case 9:
                message = getString(R.string.error_video_dxva_processor_init_failed);
                break;
            case 10:
                // decoding failed: retry in compatible mode instead of showing an error
                message = getString(R.string.error_video_decode_failed);
                showLowPowerModel = true;
                break;
            case 11:
                message = getString(R.string.error_player_unknown);
                break;
            default:
                break;
        }

        // The retry restarts from the current position with codec type 1, sends play event "fa" 14
        // and relabels the mode button.
        if (showLowPowerModel) {
            if (mPlayerController != null) {
                int currentTime = mPlayerController.getCurrentTime();
                playFileFrom(currPath, 1, currentTime);
                addParams();
                mapParams.put("fa", "14");
                addParams();
                PingbackSender.getInstance().sendEvent(PingbackSender.EventType.PLAYEVENT, mapParams);
                clearParams();
                playModeTV.setText(getString(R.string.mode_compat));
            }
        } else {
            // bringToFront keeps the error above the video and the bars.
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText(message);
            errorLayout.bringToFront();

            hideBars(false);
            musicDetailLayout.setVisibility(View.GONE);
            musicGifImg.setVisibility(View.GONE);
            audioBgImg.setVisibility(View.GONE);
            // Cleared so a later end-of-item state does not auto-advance from an item that failed.
            isFirstStart = false;
        }
    }

    /**
     * True only when the locale tag contains "zh-cn".
     */
    public boolean isChineseLocale() {
        boolean result = true;

        String str = getLocaleTag();
        str.toLowerCase();
        if (str.contains("zh-cn"))
            result = true;
        else
            result = false;

        return result;
    }

    /**
     * The animation callbacks are required by the interface and do nothing.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Same cleanup as exitPlayer, plus the "back" end report, the session tag and a reset of the
     * saved position and replay flag so the next opening starts fresh.
     */
    @Override
    public void onBackPressed() {
        currPath = "";
        currIndex = -1;
        mHandler.removeCallbacks(hideBarsRunnable);
        mHandler.removeCallbacks(hideToastRunnable);

        lockbutton.setSelected(false);

        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }

        TimerTask timerTask = this.timerTask;

        if (timerTask != null) {
            timerTask.cancel();
            this.timerTask = null;
        }

        if (isLocked) {
            isLocked = false;
            lockbutton.setSelected(false);
            setLockVisibility(isInNonLock);
        }

        // Sent after the timers stop but while the controller still exists, so the report carries
        // the current position and duration.
        reportEndPlay(StatConstants.endTypeBack);

        SessionStore.getInstance().setS4(StatConstants.xthtanTag);

        // Cleared so the next opening starts at the beginning.
        savedCurrentTime = 0;
        doNotReplay = false;

        super.onBackPressed();
    }

    /**
     * Runs when the activity handles a rotation itself. Rotations requested in-app only consume
     * doChangePlause; other rotations set full-screen mode from the new orientation, swap the
     * bars, report the change and update OrientationHelper.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The caller that set the flag already did the bar and report work for this change.
        if (doChangePlause) {
            doChangePlause = false;
        } else {
            if (mPlayerController != null) {
                savedCurrentTime = mPlayerController.getCurrentTime();
            }
            // Reads the resources' current configuration to decide the mode.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                isFullScreen = false;
                topBar.setVisibility(View.VISIBLE);
                controlBar.setVisibility(View.VISIBLE);
                controlBarFull.setVisibility(View.INVISIBLE);
                reportScreenStat(false);
                if (OrientationHelper.isEnabled(getApplicationContext())) {
                    OrientationHelper.restoreOrientation(this2);
                }
            } else {
                isFullScreen = true;
                topBar.setVisibility(View.VISIBLE);
                controlBar.setVisibility(View.INVISIBLE);
                controlBarFull.setVisibility(View.VISIBLE);
                reportScreenStat(true);
                if (OrientationHelper.isEnabled(getApplicationContext())) {
                    OrientationHelper.lockLandscape(this2);
                }
            }
            ToastUtils.cancelToast(this);
            mHandler.removeCallbacks(hideBarsRunnable);
            mHandler.postDelayed(hideBarsRunnable, timeToHide);
        }
        super.onConfigurationChanged(configuration);
        // Set on every change so a surface that survives the rotation keeps playing instead of
        // restarting.
        doNotReplay = true;
    }

    /**
     * Sets up the window and views, picks the item from the intent and static state, resets the
     * per-instance flags, and starts the hide countdown. Playback itself starts later in
     * surfaceChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while the player is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must come before setContentView, so the window setup precedes the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_player);

        mSurfaceView = findViewById(R.id.surfacePlayer);
        mPlayerController = new PlayerController(mSurfaceView, this);

        // Defaults to 1 when the extra is missing, which selects the pending or deleted lists.
        fromWhere = getIntent().getIntExtra("from", 1);

        if (currIndex == -1)
            currIndex = getIntent().getIntExtra("pos", 0);

        // Seeds the session keys; "ps2"–"ps4" stay for all reports, while "s2"–"s4" are replaced
        // by addParams.
        mapParams.put("s2", SessionStore.getInstance().getS2());
        mapParams.put("s3", SessionStore.getInstance().getS3());
        mapParams.put("s4", Integer.toString(currIndex));
        mapParams.put("ps2", SessionStore.getInstance().getS2());
        mapParams.put("ps3", SessionStore.getInstance().getS3());
        mapParams.put("ps4", Integer.toString(currIndex));

        // List 101 derives video mode from the file type; the other lists take it from the
        // "videomode" extra.
        if (fromWhere == 101) {
            if (currIndex != -1) {
                FileInfo fi = FileManager.getInstance().getDisplayedFile(currIndex);

                if (fi != null) {
                    currPath = fi.getFilePath();
                    currItemInfo = fi;
                    videoMode = MediaFileUtils.getFileType(fi.getFilePath()) == 4;
                }
            }
        } else {
            // Without the extra, audio mode and the deleted list are used.
            videoMode = getIntent().getBooleanExtra("videomode", false);
            if (videoMode) {
                if (currIndex != -1) {
                    FileInfo fi = FileManager.getInstance().getPendingFile(currIndex);

                    if (fi != null) {
                        currPath = fi.getFilePath();
                        currItemInfo = fi;
                    }
                }
            } else {
                if (currIndex != -1) {
                    FileInfo fi = FileManager.getInstance().getDeletedFile(currIndex);
                    if (fi != null) {
                        currPath = fi.getFilePath();
                        currItemInfo = fi;
                    }
                }
            }
        }

        // Full screen follows the orientation the activity starts in.
        isFullScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mSurfaceView.getHolder().addCallback(this);
        // Starting from state 0 and doNotReplay false makes the first surfaceChanged start
        // playback.
        lastState = 0;
        myTimer = null;
        playing = false;
        isProgressing = false;
        isInNonLock = true;
        doChangePlause = false;
        doNotReplay = false;
        isPause = false;
        doSurfaceRestore = false;

        // initView runs before initBrightness, so the first layout uses the default brightness
        // until the stored value is applied.
        initView();
        initAnimation();
        initBrightness();
        initOrientationEventListener();

        mHandler = new Handler(getMainLooper());
        // mHandler must exist before any path that posts hideBarsRunnable or hideToastRunnable.
        mHandler.postDelayed(hideBarsRunnable, timeToHide);

        // A transparent surface background keeps the surface from covering the video with a solid
        // colour.
        mSurfaceView.setBackgroundColor(0x00000000);

        // Set last, so OrientationHelper calls made during setup receive null.
        this2 = this;
    }

    /**
     * Stops the Timer and its task, releases the controller and the orientation listener, and
     * resets the static position and replay flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }

        TimerTask timerTask = this.timerTask;

        if (timerTask != null) {
            timerTask.cancel();
            this.timerTask = null;
        }

        PlayerController mediaPlayer = mPlayerController;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mPlayerController = null;
        }

        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }

        // Cleared so a later instance does not resume at this position.
        savedCurrentTime = 0;
        fromWhere = -1;
        doNotReplay = false;
    }

    /**
     * Reports the page duration, sets the session tags, saves the position and request state, and
     * pauses playback.
     */
    @Override
    protected void onPause() {
        SessionStore.getInstance().setS2(StatConstants.bfqTag);
        SessionStore.getInstance().setS3(StatConstants.bfqTag);
        PingbackSender.getInstance().sendPageDuration(StatConstants.bfqTag, StatConstants.bfqTag, "");

        // The state saved here lets surfaceChanged decide whether to replay if the surface is
        // recreated on return.
        if (mPlayerController != null) {
            savedCurrentTime = mPlayerController.getCurrentTime();
            PlayRequest playRequest = mPlayerController.getCurrentRequest();
            if (playRequest != null) {
                lastState = playRequest.state;
            }
            mPlayerController.pause();
            isPause = true;
        }

        super.onPause();
    }

    /**
     * Resumes only if onPause paused a controller that still exists and the user was playing, then
     * seeks back to the saved position.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isPause) {
            PlayerController mediaPlayer = mPlayerController;
            if (mediaPlayer != null) {
                if (playing) {
                    mediaPlayer.resume();
                }
                // Seeks to the saved position even when playback stays paused.
                mPlayerController.seekTo(savedCurrentTime);
                isPause = false;
            }
        }
    }

    /**
     * Starts a new session id and the activity start time, then sends the block-click report
     * before the framework's onStart.
     */
    @Override
    public void onStart() {
        SessionStore.getInstance().generateCe();

        SessionStore.getInstance().setActivityStartTime(System.currentTimeMillis());
        PingbackSender.getInstance().sendBlockClick(StatConstants.bfqTag, StatConstants.bfqTag, "");

        super.onStart();
    }

    /**
     * Gives the controller the video rectangle, starts or skips playback, and lays out the bars
     * for the current orientation.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The array is not filled, so the rectangle starts at 0,0 and spans the surface size.
        int[] location = new int[2];
        Rect rect = new Rect(location[0], location[1],
                location[0] + mSurfaceView.getWidth(),
                location[1] + mSurfaceView.getHeight());

        // A released controller is rebuilt here; whether it must replay is carried over from
        // doNotReplay.
        if (mPlayerController == null) {
            mPlayerController = new PlayerController(mSurfaceView, this);

            if (doNotReplay) {
                doSurfaceRestore = true;
            } else {
                doSurfaceRestore = false;
            }
        }

        mPlayerController.setVideoRect(rect);

        // Replays when the surface was rebuilt or no rotation asked to keep playback; otherwise
        // only clears doNotReplay.
        if (doSurfaceRestore || (!doNotReplay)) {
            // restart playback unless the player was in a state that must not be replayed
            if (lastState == 0 || lastState == 4 || lastState == 8 || lastState == 64 || lastState == 1 || lastState == 16) {
                if (videoMode) {
                    playFile(currPath, 0);
                } else {
                    playFile(currPath, 1);
                }

                // playFile just set playing, so startOrStop pauses the new playback again for
                // saved state 16.
                if (lastState == 16 && mPlayerController != null) {
                    startOrStop();
                }
            }

            if (doSurfaceRestore)
                doSurfaceRestore = false;
        } else {
            doNotReplay = false;
        }

        // In full screen the guide is shown on the first visit, otherwise the mode hint (video
        // only); the full-screen bar replaces the portrait one.
        if (isFullScreen) {
            // isFirstFullscreen flips its flag on this call, so the guide appears only once.
            if (isFirstFullscreen()) {
                showGuid = true;
                guidImg.setVisibility(View.VISIBLE);
            } else {
                showGuid = false;
                guidImg.setVisibility(View.GONE);
                if (videoMode) {
                    settingToast();
                }
            }

            setMusinfo2(currIndex);
            controlBar.setVisibility(View.GONE);
            controlBarFull.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            if (!videoMode) {
                musicDetailLayout.setVisibility(View.GONE);
                if (isFirstStart) {
                    audioBgImg.setVisibility(View.VISIBLE);
                }
                playModeTV.setVisibility(View.GONE);
            } else {
                audioBgImg.setVisibility(View.GONE);
                playModeTV.setVisibility(View.VISIBLE);
                controlBarFull.setVisibility(View.VISIBLE);
            }
        } else {
            // Portrait shows the portrait bar and, for audio after playback has started, the music
            // art; any visible guide is removed.
            setMusinfo2(currIndex);
            topBar.setVisibility(View.VISIBLE);
            controlBar.setVisibility(View.VISIBLE);
            controlBarFull.setVisibility(View.INVISIBLE);

            audioBgImg.setVisibility(View.INVISIBLE);
            if (!videoMode) {
                if (isFirstStart) {
                    musicGifImg.setVisibility(View.VISIBLE);
                    musicDetailLayout.setVisibility(View.VISIBLE);
                }
            } else {
                musicGifImg.setVisibility(View.INVISIBLE);
                musicDetailLayout.setVisibility(View.INVISIBLE);
            }
            if (guidImg.getVisibility() == View.VISIBLE) {
                guidImg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    /**
     * Saves the position and request state and releases the controller, because playback cannot
     * continue without the surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (mPlayerController != null) {
            savedCurrentTime = mPlayerController.getCurrentTime();
            PlayRequest playRequest = mPlayerController.getCurrentRequest();
            if (playRequest != null) {
                lastState = playRequest.state;
            }
            // Leaving the controller null makes the next surfaceChanged build a new one.
            mPlayerController.release();
            mPlayerController = null;
        }

        // Cleared so the next surfaceChanged replays from the saved position.
        doNotReplay = false;
    }

    /**
     * Gesture listener that toggles playback on double tap.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.e("", "Double Tap");
            if (mPlayerController != null) {
                PlayerActivity.this.startOrStop();
            }
            return true;
        }

        /**
         * Returning true lets the detector keep following the gesture so it can report the double
         * tap.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
