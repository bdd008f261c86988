/*
 * Merges two file lists, sorts them newest date-added first, and buckets them into FileGroup
 * objects keyed by category. The groups are then ordered by title, with ties kept in id order. The
 * starting offset of each group in a three-column grid is stored in the FileManager singleton
 * under the group id.
 */
package com.iqiyi.amoeba.filepicker.group;

import android.content.Context;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.model.FileGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaGrouper {
	private static int compareByCount(FileInfo lhs, FileInfo rhs) {
		if (lhs.getDateAdded() > rhs.getDateAdded()) return -1;
		if (lhs.getDateAdded() < rhs.getDateAdded()) return 1;
		return 0;
	}
	
	private static int compareByName(FileGroup lhs, FileGroup rhs) {
		return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
	}
	
	public static List<FileGroup> groupItems(Context context, List<FileInfo> filesList) {
		return groupItems(context, filesList, null);
	}
	
	/**
	 * Either list may be null; if both are null the result is an empty list and no offsets are
	 * stored.
	 */
	public static List<FileGroup> groupItems(Context context, List<FileInfo> filesList, List<FileInfo> extraList) {
		Map<Integer, FileGroup> groupMap = new HashMap<Integer, FileGroup>();

		List<FileInfo> infoList = new ArrayList<FileInfo>();
		if (filesList != null) {
			infoList.addAll(filesList);
		}
		if (extraList != null) {
			infoList.addAll(extraList);
		}

		// Sorting first means the newest file of each category creates its group and supplies the
		// group's album title and first path.
		Collections.sort(infoList, (lhs, rhs) -> compareByCount(lhs, rhs));

		int len;
		if (!infoList.isEmpty()) {
			len = infoList.size();
			for (int i = 0; i < len; i++) {
				FileInfo info = infoList.get(i);
				Integer groupId = info.getCategory();

				FileGroup group = groupMap.get(groupId);
				if (group == null) {
					group = new FileGroup(groupId, info.getAlbum(), info.getFilePath());
				} else {
					// The mode grows by one for each file after the one that created the group;
					// that first file does not increment it.
					group.setMode(group.getMode() + 1);
				}
				group.addPath(info.getFilePath());
				groupMap.put(groupId, group);
			}
		}

		List<FileGroup> groups = new ArrayList<FileGroup>();
		Iterator<Integer> iterator = groupMap.keySet().iterator();
		while (iterator.hasNext()) {
			Integer key = iterator.next();
			groups.add(groupMap.get(key));
		}
		// Collections.sort is stable, so this id order survives as the tiebreaker for titles that
		// compare equal ignoring case.
		Collections.sort(groups, (lhs, rhs) -> compareById(lhs, rhs));
		Collections.sort(groups, (lhs, rhs) -> compareByName(lhs, rhs));

		// Each group starts on a row boundary of a three-column grid
		int row = 0;
		for (FileGroup group : groups) {
			FileManager.getInstance().putCount(group.getId(), row);
			// Example: mode 4 gives tmp 1 and adds (1+1+1)*3 = 9; mode 3 gives tmp 0 and adds
			// (1+1+0)*3 = 6.
			int tmp = group.getMode() % 3 == 0 ? 0 : 1;
			row += (group.getMode() / 3 + 1 + tmp) * 3;
		}
		return groups;
	}
	
	private static int compareById(FileGroup lhs, FileGroup rhs) {
		return lhs.getId().compareTo(rhs.getId());
	}
}
