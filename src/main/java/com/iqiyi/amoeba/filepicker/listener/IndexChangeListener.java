/*
 * Callback that receives an int position when an index changes.
 */
package com.iqiyi.amoeba.filepicker.listener;

public interface IndexChangeListener {
	public void onChange(int pos);
}
