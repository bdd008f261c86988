/*
 * Drives the receiving side of peer file transfer. It registers itself with AmoebaConnection for
 * Wi‑Fi peer and task callbacks, asks the user to accept each incoming list, and reports progress
 * and results to the MainActivity that ActivityHolder holds. An incoming list moves AppTransState
 * from IDLE to RECEIVING. Accepting submits the task, either at once or after a peer is seen
 * connected, and the finished callback returns the state to IDLE and rebuilds the Wi‑Fi group.
 * While the app is in the background, alerts and progress are kept in fields and replayed by
 * onActivityResumed.
 */
package com.iqiyi.amoeba.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.AppTransState;
import com.iqiyi.amoeba.alert.TransferResultAlert;
import com.iqiyi.amoeba.crash.CrashReporter;
import com.iqiyi.amoeba.util.CollectionUtils;
import com.iqiyi.amoeba.util.HotspotNames;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.util.StringUtil;
import com.iqiyi.amoeba.util.TextFormatUtil;
import com.iqiyi.amoeba.util.ToastUtils;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.prefs.AppPreferences;
import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.callback.TransferCallback;
import com.iqiyi.amoeba.sdk.callback.WifiP2pListener;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.Settings2;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ResourceList;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.amoeba.sdk.util.LocalDevice;
import com.iqiyi.amoeba.selfshare.SelfShareActivity;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.ui.DeviceStatus;
import com.iqiyi.amoeba.ui.MainActivity;
import com.iqiyi.shareeasy.R;

import java.util.ArrayList;

public class FileReceiveManager implements
        CrashReporter.OnCrashListener,
        WifiP2pListener,
        TransferCallback {
    /**
     * Set by onEnterBackground and cleared by onActivityResumed. While it is true, no UI is
     * touched and an incoming list waits in pendingFileList.
     */
    private boolean inBackground = false;
    /**
     * The last accept/reject dialog, kept so onTaskFinished can close it through dismissAlert.
     */
    private AlertDialog alertDialog = null;
    private boolean receiving = false;

    /**
     * Id of the offered list, set in onTaskUpdated and cleared only by cancelTransfer, which uses
     * it to choose between sending a cancel and just resetting the UI flag.
     */
    private String pendingFileListId = null;
    /**
     * pendingFileList waits for the app to return to the foreground before its alert is shown;
     * deferredFileList waits until onPeersFound sees a connected device.
     */
    private ResourceList pendingFileList, deferredFileList;

    private Application application;

    /**
     * Last progress values, stored even in the background so onActivityResumed can repaint a
     * MainActivity that was not visible when they arrived.
     */
    private int completedFiles;
    private int totalFiles;
    private long transferredBytes;
    private long totalBytes;
    private int progressState;

    public FileReceiveManager(Application app) {
        Log.e("AmoebaRecvFileMgr", "create");
        application = app;
        // Construction runs init, so this manager is registered with AmoebaConnection before the
        // constructor returns.
        init(application);
    }

    /**
     * Called only when at least one file succeeded. The type id from onTaskFinished (0 to 4, or -2
     * for mixed) becomes the saved receive page position, and the receive red dot is turned on.
     */
    private void updateTransferStatus(int result) {
        AppPreferences.getInstance().setShowReceiveRedDot(true);
        AppPreferences.getInstance().setReceivePagePosition(result);
        if (!inBackground) {
            Activity currentActivity = ActivityHolder.getInstance().getActivity();
            if (currentActivity instanceof MainActivity) {
                ((MainActivity) currentActivity).refreshTransferStatus();
            }
        }
    }

    /**
     * Pushes the values to the visible MainActivity only in the foreground, but always stores them
     * for later replay.
     */
    private void updateProgress(final int completed, final int total, final long transferred, final long totalBytes, final int progressState) {
        if (!inBackground) {
            Activity currentActivity = ActivityHolder.getInstance().getActivity();
            if (currentActivity instanceof MainActivity) {
                ((MainActivity) currentActivity).updateProgress(completed, total,  transferred, totalBytes, progressState);
            }
        }
        this.completedFiles = completed;
        this.totalFiles = total;
        this.transferredBytes = transferred;
        this.totalBytes = totalBytes;
        this.progressState = progressState;
    }

    /**
     * Positive-button handler. Progress is zeroed first so the main screen starts from zero
     * counts. With needConnect false, startDownloadFileList submits the task at once. Otherwise
     * Wi‑Fi is reset and the sender subscribed, and the download waits for onPeersFound.
     * returnToMain runs without waiting for either subscription callback.
     */
    private void acceptFileList(ResourceList list, Activity activity, DialogInterface dialogInterface, int which) {
        updateProgress(0, 0, 0, 0, 0);
        startDownloadFileList(list);
        if (list.needConnect) {
            AmoebaConnection.getInstance().resetWifi();
            AmoebaConnection.getInstance().subscribePeer(list.fromId, new StatusListener() {
                @Override
                public void onComplete() {
                    // Only stores the list; onPeersFound later calls startDownloadFileList again
                    // with needConnect cleared, so submitTask then runs.
                    ToastUtils.showToast(activity, activity.getString(R.string.transmit_wifi_disabled_toast));
                    // download starts once the peer shows up as connected
                    deferredFileList = list;
                }

                @Override
                public void onError(int error) {
                    // The state goes back to IDLE, the sender is told the list failed for network
                    // reasons, and a new Wi‑Fi group is requested.
                    Log.e("AmoebaRecvFileMgr", "onFailure: connect device failed! Reason: " + error);
                    Activity ac = ActivityHolder.getInstance().getActivity();
                    if (ac != null) {
                        new AlertDialog.Builder(ac).setMessage(application.getString(R.string.send_connect_fail))
                                .setPositiveButton(application.getString(R.string.transmit_stop_alert_ok), (dialog, which) -> showHelp(ac, dialog, which))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    AppTransState.getInstance().setState(AppTransState.State.IDLE);
                    AmoebaConnection.getInstance().subscribeResource(list.listId, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK);
                    createNetwork();
                }

                private void showHelp(Activity ac, DialogInterface dialog, int which) {
                    Intent intent = new Intent(application, HelpActivity.class);
                    ac.startActivity(intent);
                }
            });
        }
        returnToMain(activity);
    }

    /**
     * Negative-button handler: marks the cancel as both self-made and before sending, then reports
     * a user reject for the list.
     */
    private static void rejectFileList(ResourceList list, DialogInterface dialogInterface, int which) {
        AppTransState.getInstance().setCancelFlags(true, true);
        AmoebaConnection.getInstance().subscribeResource(list.listId, ResourceResult.RESOURCE_RESULT_USER_REJECT);
    }

    /**
     * Receiving overrides the permission state; only when not receiving does permission choose
     * between ENABLED and PERMISSION_DENIED.
     */
    private void refreshMainUi(MainActivity mainActivity) {
        DeviceStatus status = receiving ? DeviceStatus.RECEIVING :
                mainActivity.isPermissionGranted() ? DeviceStatus.ENABLED : DeviceStatus.PERMISSION_DENIED;
        mainActivity.setDeviceStatus(status);
    }

    /**
     * The flag always changes; the main screen is told only in foreground, and a resumed one reads
     * the flag in onActivityResumed.
     */
    private void setReceiving(boolean receiving) {
        this.receiving = receiving;
        if (!inBackground) {
            Activity currentActivity = ActivityHolder.getInstance().getActivity();
            if (currentActivity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) currentActivity;
                mainActivity.setReceiving(receiving);
                refreshMainUi(mainActivity);
            }
        }
    }

    /**
     * Only a send or self-share screen is closed, by posting onBackPressed to that activity's UI
     * thread; other activities are left open.
     */
    private void returnToMain(final Activity activity) {
        Log.w("AmoebaRecvFileMgr", "backToMain activity from: " + activity);
        if (activity instanceof SendActivity || activity instanceof SelfShareActivity) {
            activity.runOnUiThread(activity::onBackPressed);
        }
    }

    /**
     * Sums the byte lengths of all files for the message. The dialog cannot be cancelled, so it
     * closes only through accept, reject or dismissAlert. Without a current activity, only a log
     * line is written.
     */
    private void showFileListAlert(ResourceList list) {
        String desc;
        Activity currentActivity = ActivityHolder.getInstance().getActivity();
        if (currentActivity != null) {
            long totalLenth = 0;
            for (ResourceData file : list.files) {
                totalLenth += file.length;
            }

            desc = application.getString(R.string.alert_new_filelist,
                    list.fromName,
                    TextFormatUtil.getFileCountText(application, CollectionUtils.countFiles(list.files)),
                    MediaFileUtils.formatFileSize(totalLenth));
            alertDialog = new AlertDialog.Builder(currentActivity).setMessage(desc)
                    .setPositiveButton(application.getString(R.string.receive_inquiry_accept), (dialog, which) -> acceptFileList(list, currentActivity, dialog, which))
                    .setNegativeButton(application.getString(R.string.receive_inquiry_reject), (dialog, which) -> rejectFileList(list, dialog, which))
                    .setCancelable(false)
                    .show();
            // desc is reused for the log line once the dialog text has been used.
            desc = "showAlert to: " + currentActivity;
        } else {
            desc = "showAlert no currentActivity";
        }
        Log.e("AmoebaRecvFileMgr", desc);
    }

    /**
     * A needConnect list is not submitted here; onPeersFound calls this method again after
     * clearing the flag. The receiving UI state is set only when this device is the list's target.
     */
    private void startDownloadFileList(ResourceList list) {
        if (!list.needConnect) {
            AmoebaConnection.getInstance().submitTask(list);
        }

        boolean isReceiver = StringUtil.equalsNullSafe(LocalDevice.getDeviceId(), list.toId);
        Log.i("AmoebaRecvFileMgr", "startDownloadFileList, isReceiver: " + isReceiver);
        if (isReceiver) {
            setReceiving(true);
        }
    }

    /**
     * The reference is cleared only when the dialog was still showing.
     */
    private void dismissAlert() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Resets the result to INIT before asking for a new group. onStateChanged later sets SUCCESS
     * when a non-empty SSID is reported, and onError here sets FAIL.
     */
    public void createNetwork() {
        AppTransState.getInstance().setResult(AppTransState.Result.INIT);

        Log.e("AmoebaRecvFileMgr", "createNetworkAp!");
        AmoebaConnection.getInstance().createWifiGroup(1, 2, new StatusListener() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(int error) {
                Log.e("AmoebaRecvFileMgr", "createWifiGroup onFailure! reason: " + error);

                Activity currentActivity = ActivityHolder.getInstance().getActivity();
                if (currentActivity != null) {
                    // FAIL is recorded only when there is an activity to show the alert on.
                    AppTransState.getInstance().setResult(AppTransState.Result.FAIL);
                    if (currentActivity instanceof MainActivity) {
                        refreshMainUi((MainActivity) currentActivity);
                    }
                    new AlertDialog.Builder(currentActivity)
                            .setMessage(R.string.alert_create_group_fail)
                            .setPositiveButton(R.string.transmit_stop_alert_ok, (dialog, which) -> showHelp(currentActivity, dialog, which))
                            .setNegativeButton(R.string.transmit_stop_alert_cancel, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            private void showHelp(Activity activity, DialogInterface dialog, int which) {
                Intent intent = new Intent(application, HelpActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * A MainActivity is repainted from the stored fields on every resume. The background branch
     * runs once per return to the foreground: it stops the background notification and shows any
     * list that arrived while away, then clears it so the list is not offered twice.
     */
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setReceiving(receiving);
            refreshMainUi(mainActivity);
            mainActivity.updateProgress(completedFiles, totalFiles, transferredBytes, totalBytes, progressState);
        }
        if (inBackground) {
            Log.i("AmoebaRecvFileMgr", "Hi I'm in foreground! pending file list: " + pendingFileList);
            inBackground = false;
            AmoebaConnection.getInstance().stopNotificationTransfer();
            if (pendingFileList != null) {
                AmoebaConnection.getInstance().removePropertyValue(pendingFileList.listId, "Empty");
                showFileListAlert(pendingFileList);
                pendingFileList = null;
            }
        }
    }

    /**
     * Preferences must be attached before setPeerPriority reads the device name and avatar. This
     * object is registered as both the Wi‑Fi listener and the transfer callback.
     */
    public void init(Context context) {
        AppPreferences.getInstance().setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        AmoebaConnection.getInstance().startService(context, false);
        AmoebaConnection.getInstance().registerWifiListener(this);
        AmoebaConnection.getInstance().registerCallback(this);
        AmoebaConnection.getInstance().setPeerPriority(AppPreferences.getInstance().getDeviceName(), AppPreferences.getInstance().getAvatarId());
        AmoebaConnection.getInstance().stopDiscovery();
    }

    /**
     * An offer is taken only when no transfer is running. The state becomes RECEIVING at once, so
     * a second list that arrives before the user answers is rejected with TRASMIT_REJECT. In the
     * background, the alert is deferred to onActivityResumed.
     */
    @Override
    public void onTaskUpdated(ResourceList list) {
        Log.d("AmoebaRecvFileMgr", "onFileListReceive: " + list);
        AmoebaConnection.getInstance().removePropertyValue(list.listId, "Remote");
        for (ResourceData file : list.files) {
            AmoebaConnection.getInstance().putProperty(file.resourceId, "Remote");
        }

        if (AppTransState.getInstance().getState() != AppTransState.State.SENDING &&
                AppTransState.getInstance().getState() != AppTransState.State.RECEIVING) {
            AppTransState.getInstance().setState(AppTransState.State.RECEIVING);
            pendingFileListId = list.listId;
            if (!inBackground) {
                AmoebaConnection.getInstance().startTransferNotification(AppContext.getInstance().getTransferIntent());
                showFileListAlert(list);
            } else {
                pendingFileList = list;
            }
        } else {
            Log.e("AmoebaRecvFileMgr", "current transmit, ignore");
            AmoebaConnection.getInstance().subscribeResource(list.listId, ResourceResult.RESOURCE_RESULT_TRASMIT_REJECT);
        }
    }

    @Override
    public void onManagerReady(Settings2 info) {
        Log.d("AmoebaRecvFileMgr", "onGroupInfoChange " + info
                + ", info.isSupport5GBand() " + info.getLiveActive()
                + ", isOwner: " + info.getAutoAccept());
    }

    /**
     * Only changes of the result are acted on. A non-empty SSID while the result is not SUCCESS
     * gives SUCCESS. An empty SSID gives FAIL only when the result was SUCCESS and the state is
     * IDLE; an empty SSID reported while sending or receiving leaves the result as it was.
     */
    @Override
    public void onStateChanged(P2pState state, AmoebaDevice device) {
        String ssid = device.getSsid();
        Log.i("AmoebaRecvFileMgr", "onStateChange: SSID: " + ssid + ", state: " + state.toString() + ", " + device.getState());
        AppTransState appTransState = AppTransState.getInstance();
        Activity currentActivity;
        if (ssid != null && ssid.length() > 0 && appTransState.getResult() != AppTransState.Result.SUCCESS) {
            Log.i("AmoebaRecvFileMgr", "Wifi Direct success!");
            appTransState.setResult(AppTransState.Result.SUCCESS);
            currentActivity = ActivityHolder.getInstance().getActivity();
            if (currentActivity instanceof MainActivity) {
                refreshMainUi((MainActivity) currentActivity);
            }
        } else if ((ssid == null || ssid.length() == 0) && (appTransState.getResult() == AppTransState.Result.SUCCESS)
                && (appTransState.getState() == AppTransState.State.IDLE)) {
            Log.i("AmoebaRecvFileMgr", "Wifi Direct disconnect!");
            appTransState.setResult(AppTransState.Result.FAIL);
            currentActivity = ActivityHolder.getInstance().getActivity();
            if (currentActivity instanceof MainActivity) {
                refreshMainUi((MainActivity) currentActivity);
            }
        }
    }
    /**
     * A file counts as completed when its progress equals its length, so a zero-length file counts
     * at once. resourceTaskType is passed on as the progress state, and only the target device
     * shows progress.
     */
    @Override
    public void onProgress(Object object, ResourceList list, long bytesTransferred, long totalBytes, int resourceTaskType) {
        int completed = 0, total = 0;
        if (CollectionUtils.isNotEmpty(list.files)) {
            total = CollectionUtils.countFiles(list.files);

            for (ResourceData file : list.files) {
                if (file.progress == file.length) {
                    completed++;
                }
            }
        }
        boolean isReceiver = StringUtil.equalsNullSafe(LocalDevice.getDeviceId(), list.toId);
        Log.d("AmoebaRecvFileMgr", "onFileListProgress, isReceiver: " + isReceiver);
        if (isReceiver) {
            updateProgress(completed, total, bytesTransferred, totalBytes, resourceTaskType);
        }
    }

    /**
     * A transmit-reject result returns before anything else, leaving the state, the alert and the
     * network as they were.
     */
    @Override
    public void onTaskFinished(Object object, ResourceList list, ResourceResult fileStatus) {
        if (fileStatus == ResourceResult.RESOURCE_RESULT_TRASMIT_REJECT) {
            Log.i("AmoebaRecvFileMgr", "Reject ignore");
            return;
        }

        // -2 marks a list of mixed file types
        int id = -1;
        int succeeded = 0;
        dismissAlert();
        if (CollectionUtils.isNotEmpty(list.files)) {
            // The first file sets the reference type even if it did not complete, but only
            // completed files are compared. With a first type of 4 or less, any differing type
            // marks the list mixed. With a higher first type, only a completed file of type below
            // 4 does, so types 5 and 6 together are not mixed.
            int firstType = MediaFileUtils.getFileType(list.files.get(0).displayName);
            for (ResourceData file : list.files) {
                if (file.progress == file.length) {
                    succeeded++;
                    if (id != -2) {
                        if (firstType <= 4) {
                            if (firstType != MediaFileUtils.getFileType(file.displayName))
                                id = -2;
                        } else if (MediaFileUtils.getFileType(file.displayName) < 4) {
                            id = -2;
                        }
                    }
                }
            }
            if (id != -2) {
                // Maps the first file's type to a page id: 1→3, 2→0, 3→2, 4→1, anything else→4.
                // For example, two completed files of type 2 give id 0, while completed files of
                // types 1 and 3 keep -2.
                switch(firstType) {
                    case 1:
                        id = 3;
                        break;
                    case 2:
                        id = 0;
                        break;
                    case 3:
                        id = 2;
                        break;
                    case 4:
                        id = 1;
                        break;
                    default:
                        id = 4;
                        break;
                }
            }
        }

        boolean isReceiver = StringUtil.equalsNullSafe(LocalDevice.getDeviceId(), list.toId);
        Log.d("AmoebaRecvFileMgr", "onFileListResult " + fileStatus + ", id:" + list.listId + ", data:" + object + ", isReceiver: " + isReceiver);
        // Cleanup runs only on the target device and only while the state is RECEIVING, so a
        // repeated finish after the state is back to IDLE does nothing. Services stop and Wi‑Fi is
        // reset before createNetwork requests a fresh group.
        if (isReceiver && AppTransState.getInstance().getState() == AppTransState.State.RECEIVING) {
            AppTransState.getInstance().setState(AppTransState.State.IDLE);
            AmoebaConnection.getInstance().stopAllServicesNow();
            AmoebaConnection.getInstance().resetWifi();
            createNetwork();
            pendingFileList = null;
            if (succeeded > 0) {
                updateTransferStatus(id);
            }
            setReceiving(false);

            // On full success, the count and bytes cover every file in the list; otherwise the
            // count is the completed files and the bytes stay 0.
            int succeededFileCount = succeeded;
            long transferedBytes = 0;

            String desc = list.fromName;
            if (fileStatus == ResourceResult.RESOURCE_RESULT_SUCCESS) {
                succeededFileCount = CollectionUtils.countFiles(list.files);
                for (ResourceData file : list.files) {
                    transferedBytes += file.length;
                }
            }

            // The hotspot download path is rescanned and a local broadcast is sent before the
            // result dialog is shown.
            MediaFileUtils.scanMediaFile(application, HotspotNames.getHotspotPath());
            Intent intent = new Intent("com.iqiyi.amoeba.notification");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            Activity currentActivity = ActivityHolder.getInstance().getActivity();
            if (currentActivity != null) {
                TransferResultAlert.showTransferResult(currentActivity, isReceiver, fileStatus, desc, succeededFileCount, transferedBytes);
            } else {
                Log.w("AmoebaRecvFileMgr", "No current activity to show result");
            }
        }
    }

    @Override
    public void onResourceFinished(Object object, String userData, String resourcePath, ResourceResult fileStatus) {
        Log.i("AmoebaRecvFileMgr", "onFileResult path: " + resourcePath + " " + fileStatus);
        if (fileStatus == ResourceResult.RESOURCE_RESULT_SUCCESS) {
            MediaFileUtils.scanMediaFile(application, resourcePath);
        }
    }

    /**
     * Any device in CONNECTED state, whichever peer it is, starts the deferred download.
     * deferredFileList is then cleared, so later connected devices do not start it again.
     * needConnect is cleared so that startDownloadFileList submits the task.
     */
    @Override
    public void onPeersFound(ArrayList<AmoebaDevice> devices) {
        Log.d("AmoebaRecvFileMgr", "onPeerChange " + devices);
        if (CollectionUtils.isNotEmpty(devices)) {
            for (AmoebaDevice device : devices) {
                if (device.getState() == CommonDevice.DeviceState.DEVICE_STATE_CONNECTED && deferredFileList != null) {
                    deferredFileList.needConnect = false;
                    startDownloadFileList(deferredFileList);
                    deferredFileList = null;
                }
                Log.i("AmoebaRecvFileMgr", "onPeerChange " + device.getName() + ", " + device.getState() + ", " + device.getType());
            }
        }
    }

    /**
     * With an offered list id, the cancel is marked self-made but not before sending, and a user
     * cancel is reported. The id is then cleared, so a second call only resets the receiving flag.
     */
    public void cancelTransfer() {
        if (pendingFileListId != null) {
            AppTransState.getInstance().setCancelFlags(true, false);
            AmoebaConnection.getInstance().subscribeResource(pendingFileListId, ResourceResult.RESOURCE_RESULT_USER_CANCEL);
            pendingFileListId = null;
        } else {
            setReceiving(false);
        }
    }

    /**
     * Guarded by inBackground, so repeated calls start the notification only once per trip to the
     * background.
     */
    public void onEnterBackground() {
        if (!inBackground) {
            Log.i("AmoebaRecvFileMgr", "Oh I'm back to the background! ");
            inBackground = true;
            AmoebaConnection.getInstance().startNotification(AppContext.getInstance().getTransferIntent());
        }
    }

    @Override
    public void onCrash() {
        AmoebaConnection.getInstance().stopService(application);
    }
}
