/*
 * Extends the base player so it sits between native code and the app's handler. Initialize swaps
 * the caller's handler for this object, and each callback is then relayed to the saved handler.
 * Release clears the saved handler, so later callbacks are dropped.
 */
package com.dorbenia.player.kakuplayer;

import android.content.Context;

public class KakuPlayer extends KakuBaseMediaPlayer implements IKakuPlayerHandler {

	private IKakuPlayerHandler mHd = null;
	
	@Override
	public boolean Initialize(KakuPlayerAppInfo info, Context context) {
		// Saves the app handler before replacing it. This changes the caller's info object, so
		// after the call info.handler refers to this player and not to the original handler.
		mHd = info.handler;
		info.handler = this;
		return super.Initialize(info, context);
	}

	@Override
	public void OnCacheStateChanged(int percent) {
		if (mHd != null) {
			mHd.OnCacheStateChanged(percent);
		}
	}

	@Override
	public void OnCodecLack(String codec_name_list) {
		if (mHd != null) {
			mHd.OnCodecLack(codec_name_list);
		}
	}

	@Override
	public void OnDecodeOpened(int time_ms) {
		if (mHd != null) {
			mHd.OnDecodeOpened(time_ms);
		}
	}

	@Override
	public void OnError(int err_code, String module, String err) {
		if (mHd != null) {
			mHd.OnError(err_code, module, err);
		}
	}

	@Override
	public void OnPlayerStateChanged(int state) {
		if (mHd != null) {
			mHd.OnPlayerStateChanged(state);
		}
	}

	@Override
	public void OnRenderCreated(String render_info) {
		if (mHd != null) {
			mHd.OnRenderCreated(render_info);
		}
	}

	@Override
	public void OnSeekSuccess(int time_ms) {
		if (mHd != null) {
			mHd.OnSeekSuccess(time_ms);
		}
	}

	@Override
	public void OnVideoRenderAreaChanged(int left, int top, int right,
			int bottom) {
		if (mHd != null) {
			mHd.OnVideoRenderAreaChanged(left, top, right, bottom);
		}
	}

	@Override
	public void OnVideoSizeChanged(int width, int height) {
		if (mHd != null) {
			mHd.OnVideoSizeChanged(width, height);
		}
	}

	
	@Override
	public void Release() {
		super.Release();
		
		// Cleared after the native release, so any callback arriving later fails the null check
		// and is not relayed.
		mHd = null;
	}
	
	@Override
	public void Sleep() {
		// Detaches output by passing a null window before the native sleep. Wakeup does not pass a
		// surface back, so the caller has to set the window again.
		super.SetWindow(null);
		super.Sleep();
	}
}
