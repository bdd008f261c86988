/*
 * Plain data holder for a media file summary, as returned by KakuMediaInfoReader. The constructor
 * starts every field at zero or false.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerMediaInfo {

	public int type;
	public long duration;
	public long size;
	
	public boolean has_video;
	public boolean has_audio;
	public boolean has_subtitle;
	public int bit_rate;
	
	
	public KakuPlayerMediaInfo() {
		type = 0;
		duration = 0;
		size = 0;
		
		has_video = false;
		has_audio = false;
		has_subtitle = false;
		bit_rate = 0;
    }
}
