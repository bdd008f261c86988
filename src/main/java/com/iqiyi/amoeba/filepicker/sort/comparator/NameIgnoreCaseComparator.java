/*
 * Orders files alphabetically by album, ignoring case, so "Camera" and "camera" compare equal and
 * "apps" comes before "Camera".
 */
package com.iqiyi.amoeba.filepicker.sort.comparator;

import com.iqiyi.amoeba.file.FileInfo;

import java.util.Comparator;

public class NameIgnoreCaseComparator implements Comparator<FileInfo> {

	public int compareNamesIgnoreCase(FileInfo f1, FileInfo f2) {
		return f1.getAlbum().compareToIgnoreCase(f2.getAlbum());
	}

	@Override
	public int compare(FileInfo lhs, FileInfo rhs) {
		return compareNamesIgnoreCase(lhs, rhs);
	}

}
