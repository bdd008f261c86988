/*
 * Returns the KakuPlayerMediaInfo that native code builds for a file path, with no Java-side
 * checks.
 */
package com.dorbenia.player.kakuplayer;

public class KakuMediaInfoReader {

	private native KakuPlayerMediaInfo native_GetMediaInfo(String file_path);

	public KakuPlayerMediaInfo GetMediaInfo(String file_path) {
		return native_GetMediaInfo(file_path);
	}
}
