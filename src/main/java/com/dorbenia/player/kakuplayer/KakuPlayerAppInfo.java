/*
 * Plain holder whose two public fields are filled by the caller; nothing is checked.
 */
package com.dorbenia.player.kakuplayer;

/**
 * What one player instance is given at Initialize: the handler its events go to and its settings.
 */
public class KakuPlayerAppInfo {
	public IKakuPlayerHandler handler;
	public KakuPlayerSettings settings;
}
