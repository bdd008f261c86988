/*
 * Callback told whether there is currently no data to show.
 */
package com.iqiyi.amoeba.filepicker.listener;

public interface NoDataListener {
	public void onNoData(boolean noData);
}
