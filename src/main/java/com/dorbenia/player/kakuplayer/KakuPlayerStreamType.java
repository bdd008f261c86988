/*
 * Integer codes for the kinds of stream, where 0 means no stream.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerStreamType {
	public static final int STREAM_TYPE_NONE = 0;
	public static final int STREAM_TYPE_VIDEO = 1;
	public static final int STREAM_TYPE_AUDIIO = 2;
	public static final int STREAM_TYPE_SUBTITLE = 3;
}
