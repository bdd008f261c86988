/*
 * Plain holder with public fields and no validation; unset fields keep their defaults.
 */
package com.dorbenia.player.kakuplayer;

/**
 * The file to open and the position in milliseconds to start from.
 */
public class KakuPlayerMovieParams {
	public String filename;
	public int start_time;
}
