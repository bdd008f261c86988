/*
 * Opens the player or the image pager for a chosen file by publishing the file list through
 * FileManager and passing the selected index and display options as Intent extras. The two
 * Activity-based methods put the whole list in displayedFiles and derive the position from it. The
 * Fragment-based method stores the list as pending or deleted files and takes the position from
 * the caller.
 */
package com.iqiyi.amoeba.filepicker.launcher;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.fragment.FileListFragment;
import com.iqiyi.amoeba.filepicker.fragment.FileListFragment2;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;
import com.iqiyi.amoeba.player.PlayerActivity;

import java.util.List;

public class MediaLauncher {
	public static void startPlayer(final Activity activity, final List<FileInfo> files, final FileInfo fileInfo) {
		// Any null argument makes the call a no-op and leaves displayedFiles unchanged.
		if(fileInfo == null || activity == null || files == null) {
			return;
		}
		FileManager.getInstance().displayedFiles = files;

		Intent intent = new Intent(activity, PlayerActivity.class);
		// indexOf uses equals, so a fileInfo that is not in files yields -1.
		intent.putExtra("pos", FileManager.getInstance().displayedFiles.indexOf(fileInfo));
		// videomode is true only when getFileType returns 4 for the file name.
		intent.putExtra("videomode", MediaFileUtils.getFileType(fileInfo.getFileName()) == 4);
		intent.putExtra("from", 101);
		intent.putExtra("path", fileInfo.getFilePath());

		activity.startActivity(intent);
	}
	
	public static void startImagePager(final Activity activity, final List<FileInfo> files, final FileInfo fileInfo, boolean checkboxVisuable, boolean isCheckBoxEnabled) {
		if(fileInfo == null || activity == null || files == null) {
			return;
		}
		FileManager.getInstance().displayedFiles = files;
		
		Intent intent = new Intent(activity, ImagePagerActivity.class);
		intent.putExtra("pos", FileManager.getInstance().displayedFiles.indexOf(fileInfo));
		intent.putExtra("photomode", true);
		intent.putExtra("from", 101);
		intent.putExtra("path", fileInfo.getFilePath());
		intent.putExtra("checkboxVisuable", checkboxVisuable);
		intent.putExtra("isCheckBoxEnabled", isCheckBoxEnabled);
		// Request code 0 routes the pager's result back to this activity's onActivityResult.
		activity.startActivityForResult(intent, 0);
	}
	
	public static void startPlayerFromFragment(final Fragment fragment, List<FileInfo> files, FileInfo curFile, int pos, boolean videoMode) {

		if(videoMode) {
			// The shared list is replaced before the curFile check, so even a call that returns
			// early overwrites it.
			FileManager.getInstance().setPendingFiles(files);
		}else{
			FileManager.getInstance().setDeletedFiles(files);
		}

		if(curFile == null) {
			return;
		}

		Intent intent = new Intent(fragment.getActivity(), PlayerActivity.class);
		intent.putExtra("pos", pos);
		intent.putExtra("videomode", videoMode);
		// fragment must be a FileListFragment2 or a FileListFragment, because any other type fails
		// the cast below. It must also be attached, so that getActivity() is non-null.
		if(fragment instanceof FileListFragment2) {
			FileListFragment2 fl = (FileListFragment2) fragment;
			intent.putExtra("s2", fl.isReverseOrder()? StatConstants.fswjSpTag:StatConstants.yjswjSpTag);
			intent.putExtra("s3", fl.isReverseOrder()? StatConstants.yjswjWjqTag:StatConstants.fswjWjqTag);
		}else{
			FileListFragment fl = (FileListFragment) fragment;
			intent.putExtra("s2", fl.isFlat()? StatConstants.fswjYpTag:StatConstants.yjswjYpTag);
			intent.putExtra("s3", fl.isFlat()?StatConstants.yjswjWjqTag:StatConstants.fswjWjqTag);
		}
		fragment.getActivity().startActivity(intent);
	}
}
