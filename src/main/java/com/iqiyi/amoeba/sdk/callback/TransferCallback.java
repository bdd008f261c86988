/*
 * Listener for transfer-task, peer, device and live-session events, reported with resource lists,
 * per-file progress and outcome enums. Every method has an empty default, so an implementer
 * overrides only the events it needs. AmoebaConnection registers and removes these listeners
 * through WifiDirectManager.
 */
package com.iqiyi.amoeba.sdk.callback;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ResourceList;

public interface TransferCallback {

    /**
     * Outcome passed with a finished task or resource; SUCCESS is the only value that is not a
     * failure.
     */
    enum ResourceResult {
        RESOURCE_RESULT_SUCCESS,
        RESOURCE_RESULT_USER_REJECT,
        RESOURCE_RESULT_TRASMIT_REJECT,
        RESOURCE_RESULT_USER_CANCEL,
        RESOURCE_RESULT_FAIL_FREE_SPACE,
        RESOURCE_RESULT_FAIL_FILE,
        RESOURCE_RESULT_FAIL_NETWORK
    }

    enum LiveError {
        LIVE_ERROR_TIMEOUT,
        LIVE_ERROR_USING
    }

    default void onTaskAdded(CommonDevice device) {}

    default void onTaskUpdated(ResourceList resources) {}

    default void onPeerAdded(ResourceData data) {}

    default void onPeerMessage(ResourceData data, String message) {}

    default void onLiveError(LiveError errorCode) {}

    /**
     * Reports progress for a whole resource list: the raw byte counts come together with a
     * ready-made percent.
     */
    default void onProgress(Object tag, ResourceList resources, long currentBytes, long totalBytes, int percent) {}

    default void onTaskFinished(Object tag, ResourceList resources, ResourceResult result) {}

    /**
     * Per-file counterpart of onProgress, keyed by file path instead of by a resource list.
     */
    default void onDataProgress(Object tag, String path, long currentBytes, long totalBytes) {}

    default void onResourceFinished(Object tag, String error, String path, ResourceResult result) {}

    default void onTaskRemoved(CommonDevice device) {}

    default void onPeerRemoved(ResourceData data) {}

    default void onTaskCancelled(CommonDevice device) {}

    default void onDeviceChanged(AmoebaDevice device) {}

    default void onDeviceRequested(AmoebaDevice device) {}

    default void onDeviceConfirmed(AmoebaDevice device) {}
}
