/*
 * Holds one public int, codec_type, which is 0 until set.
 */
package com.dorbenia.player.kakuplayer;

/**
 * Per-player settings read by native code at Initialize.
 */
public class KakuPlayerSettings {
	public int codec_type;
}
