/*
 * Broadcast receiver base class that logs and then calls the subclass's onFileListChanged, only
 * when the intent action is ACTION_CHOOSE_FILE_LIST_CHANGED; other actions are ignored.
 */
package com.iqiyi.amoeba.filepicker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class FileChangeReceiver extends BroadcastReceiver{
	public static final String TAG = "a";
	
	public abstract void onFileListChanged();

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("ACTION_CHOOSE_FILE_LIST_CHANGED")) {
			Log.i(TAG, "ACTION_CHOOSE_FILE_LIST_CHANGED--->>>");
			onFileListChanged();
		}
	}


}
