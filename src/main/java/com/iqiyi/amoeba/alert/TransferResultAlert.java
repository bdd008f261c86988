/*
 * Turns the outcome of a finished transfer into feedback for the user. Most results get a toast,
 * failures the switches do not handle get a dialog that cannot be cancelled, and a successful
 * receive gets a summary dialog whose positive button opens the receive page. showResultAlert
 * forwards to showTransferResult, which branches first on direction and then on result, and asks
 * AppTransState whether a cancel came from this device. On the summary path, showReceiveResult
 * hands the click to onPositiveClick and then openReceivePage, which reaches preferences and the
 * activity held by ActivityHolder.
 */
package com.iqiyi.amoeba.alert;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.iqiyi.amoeba.AppTransState;
import com.iqiyi.amoeba.activity.ActivityHolder;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.util.TextFormatUtil;
import com.iqiyi.amoeba.util.ToastUtils;
import com.iqiyi.amoeba.prefs.AppPreferences;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.sdk.callback.TransferCallback;
import com.iqiyi.shareeasy.R;

public class TransferResultAlert {
    private static final String TAG = "a";

    /**
     * Passes a null sender name and a total size of 0, so a successful receive reported through
     * here builds its summary from those values.
     */
    public static void showResultAlert(Context context, boolean isReceive, TransferCallback.ResourceResult result, int fileCount) {
        showTransferResult(context, isReceive, result, null, fileCount, 0);
    }

    public static void showTransferResult(Context context, boolean isReceive, TransferCallback.ResourceResult result,
                                          String senderName, int fileCount, long totalSize) {
        // Every case that breaks out of a switch sets content, and the dialog cases return early,
        // so the toast at the end never gets a null message.
        String content = null;
        if (isReceive) {
            // result must not be null, because a switch on a null enum throws
            // NullPointerException.
            switch (result) {
                case RESOURCE_RESULT_SUCCESS:
                    showReceiveResult(context, senderName, fileCount, totalSize);
                    return;
                case RESOURCE_RESULT_USER_CANCEL:
                    // The two messages differ only in who cancelled, and both fill in the
                    // file-count text.
                    if (AppTransState.getInstance().consumeSelfCancelled()) {
                        content = context.getString(
                                R.string.receive_cancelled_by_self_toast,
                                TextFormatUtil.getFileCountText(context, fileCount));
                    } else {
                        content = context.getString(
                                R.string.receive_cancelled_by_peer_toast,
                                TextFormatUtil.getFileCountText(context, fileCount));
                    }
                    break;
                // Here USER_REJECT means this user declined; RESOURCE_RESULT_TRASMIT_REJECT has no
                // receive case and goes to the default dialog.
                case RESOURCE_RESULT_USER_REJECT:
                    content = context.getString(R.string.receive_rejected_by_self_toast);
                    break;
                case RESOURCE_RESULT_FAIL_FREE_SPACE:
                    content = context.getString(R.string.receive_fail_free_space);
                    break;
                // Any other result is logged and shown in a dialog that only its OK button, which
                // has no click listener, can close.
                default:
                    Log.e(TAG, "result is " + result);
                    new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.receive_fail_default))
                            .setNegativeButton(context.getString(R.string.confirm_ok), null)
                            .setCancelable(false)
                            .show();
                    return;
            }
        } else {
            switch (result) {
                case RESOURCE_RESULT_SUCCESS:
                    content = context.getString(R.string.send_success_toast);
                    break;
                case RESOURCE_RESULT_USER_CANCEL:
                    if (AppTransState.getInstance().consumeSelfCancelled()) {
                        // Asked only after a self-cancel; when it returns true, the message leaves
                        // out the file count.
                        if (AppTransState.getInstance().consumeCancelledBeforeSending()) {
                            content = context.getString(R.string.send_cancelled_before_connected_toast);
                        } else {
                            content = context.getString(
                                    R.string.send_cancelled_by_self_toast,
                                    TextFormatUtil.getFileCountText(context, fileCount));
                        }
                    } else {
                        content = context.getString(
                                R.string.send_cancelled_by_peer_toast,
                                TextFormatUtil.getFileCountText(context, fileCount));
                    }
                    break;
                case RESOURCE_RESULT_TRASMIT_REJECT:
                    content = context.getString(R.string.send_rejected_by_transmit_toast);
                    break;
                // On the send side USER_REJECT is the peer declining, while TRASMIT_REJECT gets
                // its own message.
                case RESOURCE_RESULT_USER_REJECT:
                    content = context.getString(R.string.send_rejected_by_peer_toast);
                    break;
                case RESOURCE_RESULT_FAIL_FREE_SPACE:
                    content = context.getString(R.string.send_fail_free_space);
                    break;
                default:
                    new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.send_fail_default))
                            .setNegativeButton(context.getString(R.string.confirm_ok), null)
                            .setCancelable(false)
                            .show();
                    return;
            }
        }
        ToastUtils.showToast(context, content);
    }

    /**
     * Fills the summary with the sender name, the file-count text and the size formatted by
     * MediaFileUtils. The dialog can only be closed with its buttons: positive opens the receive
     * page and negative just dismisses.
     */
    private static void showReceiveResult(Context context, String peerName, int fileCount, long totalSize) {
        String content = context.getString(R.string.alert_receive_result,
                peerName, TextFormatUtil.getFileCountText(context, fileCount), MediaFileUtils.formatFileSize(totalSize));
        new AlertDialog.Builder(context)
                .setMessage(content)
                .setPositiveButton(context.getString(R.string.alert_receive_result_positive_button), (dialog, which) -> onPositiveClick(dialog, which))
                .setNegativeButton(context.getString(R.string.confirm_ok), null)
                .setCancelable(false)
                .show();
        Log.e(TAG, "showAlert to: " + context);
    }

    private static void onPositiveClick(DialogInterface dialog, int which) {
        openReceivePage();
    }

    /**
     * Launches from the activity ActivityHolder holds, not from the dialog's context; when none is
     * held, nothing happens and the red dot stays set.
     */
    private static void openReceivePage() {
        Activity activity = ActivityHolder.getInstance().getActivity();
        if (activity != null) {
            AppPreferences.getInstance().setShowReceiveRedDot(false);
            // The stored page position is flagged as changed only when the held activity is a
            // ReceiveActivity, and AppPreferences writes that flag only if a position of 0 or more
            // exists; startActivity runs in both cases.
            if (activity instanceof ReceiveActivity) AppPreferences.getInstance().markReceivePagePositionChanged();

            activity.startActivity(new Intent(activity, ReceiveActivity.class));
        }
    }
}
