/*
 * Callback interface through which the player reports events to the app: cache progress, missing
 * codecs, decoder opening, errors, state changes, render creation, seek completion, and video area
 * or size changes.
 */
package com.dorbenia.player.kakuplayer;

public interface IKakuPlayerHandler {
	
	public void OnCacheStateChanged(int percent);
	
	public void OnCodecLack(String codec_name_list);
	
	public void OnDecodeOpened(int time_ms);
	
	public void OnError(int err_code, String module, String err);
	
	public void OnPlayerStateChanged(int state);
	
	public void OnRenderCreated(String render_info);
	
	public void OnSeekSuccess(int time_ms);
	
	public void OnVideoRenderAreaChanged(int left, int top, int right, int bottom);
	
	public void OnVideoSizeChanged(int width, int height);
	
}
