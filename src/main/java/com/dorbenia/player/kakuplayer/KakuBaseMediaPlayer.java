/*
 * Implements IKakuPlayer as a thin Java layer over a native player. The constructor asks native
 * code for a player handle, and most methods pass that handle and their arguments straight to a
 * matching native method. Two static methods set up and tear down library-wide native state shared
 * by every instance. Besides the handle, the only Java-side state is the current Surface and
 * SurfaceHolder, which SetWindow and SetSurface keep in step before handing the surface down.
 * Apart from Initialize, results from native calls are returned or dropped unchecked.
 */
package com.dorbenia.player.kakuplayer;

import android.content.Context;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

public class KakuBaseMediaPlayer implements IKakuPlayer {

	/**
	 * Process-wide setup, not tied to one instance; the native int result is returned to the
	 * caller as is.
	 */
	public static int InitializeIQiyiLocalPlayer(KakuPlayerInitParams init_params) {
		return native_InitializeIQiyiLocalPlayer(init_params);
	}
	
	/**
	 * Resets the static parsed flag to false before the native teardown runs.
	 */
	public static void UninitializeIQiyiLocalPlayer() {
		parsed = false;
		native_UninitializeIQiyiLocalPlayer();
    }
	/**
	 * surface and surfaceHolder are kept consistent. SetWindow derives surface from the holder,
	 * and SetSurface sets surface directly and clears the holder.
	 */
	private Surface surface = null;
	private SurfaceHolder surfaceHolder;
	private Object handler_lock = new Object();
	/**
	 * Handle from the native create call, passed as the first argument to each per-player native
	 * method and exposed by GetNativePlayerID; protected so subclasses can reach it.
	 */
	protected long native_media_player;
	
	public KakuBaseMediaPlayer() {
		// The native player is created here, so every other method can assume a handle exists; the
		// handle is logged at verbose level under the tag CLog.
		native_media_player = native_CreateQiyiLocalPlayer();
		Log.v("CLog", "KakuBaseMediaPlayer:" + native_media_player);
	}

	@Override
	public KakuPlayerStreamIndex GetCurrentStreamIndex(boolean on_change) {
		return native_GetCurrentStreamIndex(native_media_player, on_change);
	}

	@Override
	public int GetDuration() {
		return native_GetDuration(native_media_player);
	}

	@Override
	public long GetNativePlayerID() {
		return native_media_player;
	}

	@Override
	public KakuPlayerStreamInfo GetStreamInfo(int stream_index,
			boolean on_change) {
		return native_GetStreamInfo(native_media_player, stream_index, on_change);
	}

	@Override
	public int GetTime() {
		return native_GetCurrentPlayerTime(native_media_player);
	}

	@Override
	public String GetVersion() {
		return native_GetVersion(native_media_player);
	}

	@Override
	public int GetVideoScale() {
		return 0;
	}
	
	/**
	 * Returns the holder last given to SetWindow, or null after SetWindow(null) or after any
	 * SetSurface call.
	 */
	public SurfaceHolder GetWindow() {
        return surfaceHolder;
    }

	@Override
	public boolean Initialize(KakuPlayerAppInfo app_info,Context mContext) {
		boolean ret = true;
		// Both native calls always run, so the context is set even when native initialization
		// fails. The result is true only if both succeed; for example, init true and context false
		// gives false.
		boolean init_ret = native_Initialize(native_media_player, app_info.settings, app_info.handler);
		boolean context_ret = native_SetContext(native_media_player, mContext);
		if(!init_ret || !context_ret) {
			ret = false;
		}
		return ret;
	}

	@Override
	public void Pause() {
		native_Pause(native_media_player);


	}

	@Override
	public void PrepareMovie(KakuPlayerMovieParams moving_params) {
		// A null params object is ignored with no native call and no error reported, so the movie
		// stays unprepared.
		if (moving_params == null) {

		} else {
			native_PrepareMovie(native_media_player, moving_params);
		}

	}

	@Override
	public void Release() {
		native_Release(native_media_player);

	}

	@Override
	public void Resume() {
		native_Resume(native_media_player);

	}
	@Override
	public void SeekTo(int position) {
		native_SeekTo(native_media_player, position);

	}

	@Override
	public void SetMute(boolean mute) {
		 native_SetMute(native_media_player, mute);

	}

	@Override
	public void SetSpeed(float value) {
		 native_SetSpeed(native_media_player, value);
	}

	@Override
	public void SetSurface(Surface surface) {
        // Clears the holder so GetWindow does not report a stale one, then sends the raw surface
        // through the same native window call that SetWindow uses.
        surfaceHolder = null;
        this.surface = surface;
		native_SetWindow(native_media_player, surface);


	}

	@Override
	public void SetVideoRect(int left, int top, int right, int bottom) {
		 native_SetVideoRect(native_media_player, left, top, right, bottom);

	}

	@Override
	public void SetVideoScale(int videoScale) {
	}

	@Override
	public void SetVolume(int lv, int rv) {
		native_SetVolume(native_media_player, lv, rv);

	}

	@Override
	public void SetWindow(SurfaceHolder surfaceHolder1) {
		this.surfaceHolder = surfaceHolder1;
        // A null holder becomes a null surface, which is still passed to native code;
        // KakuPlayer.Sleep takes this path to detach output.
        if (this.surfaceHolder == null) {
            surface = null;
        } else {
            surface = this.surfaceHolder.getSurface();
        }
        native_SetWindow(native_media_player, this.surface);


	}

	@Override
	public void Sleep() {
		native_Sleep(native_media_player);

	}

	@Override
	public void Start(int position) {
		native_Start(native_media_player, position);

	}

	@Override
	public void Stop() {
		native_Stop(native_media_player);

	}

	@Override
	public void Wakeup() {
		native_WakeUp(native_media_player);

	}

	@Override
	public void Zoom(int value) {
		native_Zoom(native_media_player, value);


	}

	private native void native_DestoryQiyiLocalPlayer(long native_player);

	private native int native_GetCurrentPlayerTime(long native_player);

	private native KakuPlayerStreamIndex native_GetCurrentStreamIndex(
			long native_player, boolean selectable);

	private native int native_GetDuration(long native_player);

	private native KakuPlayerStreamInfo native_GetStreamInfo(
			long native_player, int stream_index, boolean selectable);

	private native String native_GetVersion(long native_player);

	private native boolean native_SelectRender(long native_player);

	private static native int native_InitializeIQiyiLocalPlayer(KakuPlayerInitParams init_params);

	private native void native_LoadSubtitle (long native_player,String path, String code);

	private native void native_SetLogLevel(int level);

	private native void native_Pause(long native_player);

	private native void native_Resume(long native_player);

	private native long native_CreateQiyiLocalPlayer();

	private native boolean native_Initialize(long native_player,
			KakuPlayerSettings settings, IKakuPlayerHandler handler);

	private native void native_PrepareMovie(long native_player,
			KakuPlayerMovieParams moving_params);

	private native void native_Release(long native_player);

	private native void native_SeekTo(long native_player, int position);

	private native void native_SetBrightness(long native_player, int value);

	private native void native_SetContrast(long native_player, int value);

	private native void native_SetHue(long native_player, int value);

	private native void native_SetSaturation(long native_player, int value);

	private native void native_SetMute(long native_player, boolean mute);

	private native void native_SetSpeed(long native_player, float value);

	private native void native_SetVideoRect(long native_player, int left,
			int top, int right, int bottom);

	private native void native_SetVolume(long native_player, int left,
			int right);

	private native void native_SetWindow(long native_player,
			Surface native_surface);

	private native void native_Sleep(long native_player);

	private native void native_Start(long native_player, int position);

	private native void native_Stop(long native_player);

	private static native void native_UninitializeIQiyiLocalPlayer();

	private native void native_WakeUp(long native_player);

	private native void native_Zoom(long native_player, int value);
	private native boolean native_SetContext(long native_player,
			Context mAppContext);
	/**
	 * Static, so it is shared by all instances; UninitializeIQiyiLocalPlayer sets it to false.
	 */
	private static boolean parsed = false;
	protected static int platform;
	
	
	private int codec_type = 0;
	
	
}
