/*
 * Holds one public int, video_index, which is 0 until written.
 */
package com.dorbenia.player.kakuplayer;

/**
 * Indexes of the streams in use, filled by native code.
 */
public class KakuPlayerStreamIndex {
	public int video_index;
}
