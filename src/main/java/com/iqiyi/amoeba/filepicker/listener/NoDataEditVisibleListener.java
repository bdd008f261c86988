/*
 * Callback told whether the no-data edit control should be visible.
 */
package com.iqiyi.amoeba.filepicker.listener;

public interface NoDataEditVisibleListener {
	public void onNoDataEidtVisible(boolean visible);
}
