/*
 * Orders files with checked items first, then by file name lowercased in the default locale.
 * Example: a checked "b.txt" comes before an unchecked "a.txt", and two unchecked files sort
 * alphabetically.
 */
package com.iqiyi.amoeba.filepicker.sort.comparator;

import com.iqiyi.amoeba.file.FileInfo;

import java.util.Comparator;
import java.util.Locale;

public class FolderFirstNameComparator implements Comparator<FileInfo> {
	
	private int compareNames(FileInfo f1, FileInfo f2) {
		return f1.getFileName().toLowerCase(Locale.getDefault()).compareTo(f2.getFileName().toLowerCase(Locale.getDefault()));
	}
	
	public int compareItems(FileInfo lhs, FileInfo rhs) {
		if (lhs.checked && !rhs.checked) return -1;
		if (!lhs.checked && rhs.checked) return 1;
		return compareNames(lhs, rhs);
	}

	@Override
	public int compare(FileInfo lhs, FileInfo rhs) {
		return compareItems(lhs, rhs);
	}
	

}
