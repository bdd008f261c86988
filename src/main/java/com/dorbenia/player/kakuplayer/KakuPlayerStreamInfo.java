/*
 * Width and height as public ints, both 0 until written.
 */
package com.dorbenia.player.kakuplayer;

/**
 * Size of one stream, filled by native code.
 */
public class KakuPlayerStreamInfo {
	public int width;
	public int height;
}
