/*
 * Orders files by last-modified time, newest first: for times 200 and 100, the file at 200 returns
 * -1 and sorts earlier.
 */
package com.iqiyi.amoeba.filepicker.sort.comparator;

import com.iqiyi.amoeba.file.FileInfo;

import java.util.Comparator;

public class ItemCountComparator implements Comparator<FileInfo> {

	public int compareCounts(FileInfo f1, FileInfo f2) {
		if (f1.getLastModified() == f2.getLastModified()) {
			return 0;
		} else {
			return f2.getLastModified() < f1.getLastModified() ? -1 : 1;
		}
	}

	@Override
	public int compare(FileInfo lhs, FileInfo rhs) {
		return compareCounts(lhs, rhs);
	}
}
