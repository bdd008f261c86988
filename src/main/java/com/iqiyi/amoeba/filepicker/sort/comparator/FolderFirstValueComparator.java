/*
 * Orders files with checked items first, then by the position field in descending order. Example:
 * among unchecked files, position 5 comes before position 2; equal positions compare as 0, so a
 * stable sort keeps them in input order.
 */
package com.iqiyi.amoeba.filepicker.sort.comparator;

import com.iqiyi.amoeba.file.FileInfo;

import java.util.Comparator;

public class FolderFirstValueComparator implements Comparator<FileInfo> {
	
	private int compareValues(FileInfo fi1, FileInfo fi2) {
		if (fi1.position > fi2.position) {
			return -1;
		} else if (fi2.position == fi1.position) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public int compareItems(FileInfo lhs, FileInfo rhs) {
		if (lhs.checked && !rhs.checked) return -1;
		if (!lhs.checked && rhs.checked) return 1;
		return compareValues(lhs, rhs);
	}

	@Override
	public int compare(FileInfo lhs, FileInfo rhs) {
		return compareItems(lhs, rhs);
	}
	
}
