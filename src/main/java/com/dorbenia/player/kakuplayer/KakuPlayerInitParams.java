/*
 * Plain holder: a console-logging switch and a log file path.
 */
package com.dorbenia.player.kakuplayer;

/**
 * Process-wide setup passed to InitializeIQiyiLocalPlayer.
 */
public class KakuPlayerInitParams {
	public boolean print_in_console;
	public String log_path_file;
}
