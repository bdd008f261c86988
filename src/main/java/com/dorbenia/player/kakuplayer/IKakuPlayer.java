/*
 * Declares the control interface a player implementation offers: Initialize and PrepareMovie for
 * setup, SetWindow or SetSurface for the output target, Start, SeekTo, Pause, Resume and Stop for
 * playback, plus queries for time, duration, version and streams.
 */
package com.dorbenia.player.kakuplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

public interface IKakuPlayer {

	public boolean Initialize(KakuPlayerAppInfo app_info, Context app_context);

	public void PrepareMovie(KakuPlayerMovieParams moving_params);

	public void SetWindow(SurfaceHolder surface_holder);

	public void SetSurface(Surface surface);

	public void SetVideoRect(int left, int top, int right, int bottom);
	
	public void SetVideoScale(int vs);

	public void Start(int pos_ms);

	public void SeekTo(int abs_ms);

	public void Pause();

	public void Resume();

	public void Stop();

	public void Release();
	
	public int GetVideoScale();

	public int GetDuration();

	public int GetTime();

	public void Zoom(int level);

	public String GetVersion();

	public void Sleep();

	public void Wakeup();

	public void SetVolume(int left, int right);

	public void SetMute(boolean enable);

	public KakuPlayerStreamIndex GetCurrentStreamIndex(boolean selectable);

	public KakuPlayerStreamInfo GetStreamInfo(int stream_index,
			boolean selectable);

	/**
	 * KakuBaseMediaPlayer returns the long handle it got from its native create call, without
	 * making a copy of the player.
	 */
	public long GetNativePlayerID();
	
	public void SetSpeed(float speed);

}
