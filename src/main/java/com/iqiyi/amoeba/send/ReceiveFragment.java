/*
 * Lets the user pick a nearby device and send it the files currently held by FileManager. Peer
 * lists from onPeersFound drive a state machine in peerStatus, which updateView turns into visible
 * cues. A tapped peer in state KNOW is sent to directly, with no 5G support reported. Otherwise
 * the fragment connects first and sends once a later peer report shows that device as connected.
 * The sending flag, listId and peerSelected track the one transfer in flight, and a main-looper
 * handler runs the periodic rescan and the confirm timeout. A matching onTaskFinished tears down
 * the network, shows the result and returns to scanning.
 */
package com.iqiyi.amoeba.send;

import static com.iqiyi.amoeba.util.CollectionUtils.isEmpty;
import static com.iqiyi.amoeba.util.CollectionUtils.isNotEmpty;
import static com.iqiyi.amoeba.util.CollectionUtils.size;
import static com.iqiyi.amoeba.sdk.callback.TransferCallback.ResourceResult.RESOURCE_RESULT_USER_CANCEL;
import static com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceState.DEVICE_STATE_AVAILABLE;
import static com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceState.DEVICE_STATE_CONNECTED;
import static com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceState.DEVICE_STATE_KNOW;
import static com.iqiyi.amoeba.send.SendState.CONNECTED;
import static com.iqiyi.amoeba.send.SendState.FINDING;
import static com.iqiyi.amoeba.send.SendState.NOT_FOUND;
import static com.iqiyi.amoeba.send.SendState.WAIT_FOR_CONFIRM;
import static com.iqiyi.amoeba.send.SendState.WAIT_FOR_CONNECTING;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.AppTransState;
import com.iqiyi.amoeba.alert.TransferResultAlert;
import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.fragment.BaseFragment;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.util.PermissionUtil;
import com.iqiyi.amoeba.util.TextFormatUtil;
import com.iqiyi.amoeba.util.ToastUtils;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.prefs.AppPreferences;
import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.callback.TransferCallback;
import com.iqiyi.amoeba.sdk.callback.WifiP2pListener;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ResourceList;
import com.iqiyi.amoeba.sdk.device.Settings2;
import com.iqiyi.amoeba.sdk.device.ShareItem;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.amoeba.ui.DeviceAdapter;
import com.iqiyi.shareeasy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles Wi-Fi peer callbacks, transfer progress and finish callbacks, and taps on the device
 * list. UI changes these callbacks cause are posted through runOnUi.
 */
public class ReceiveFragment extends BaseFragment implements WifiP2pListener, TransferCallback, DeviceAdapter.OnItemClickListener {
    /**
     * Host panel; may be null, so every use is guarded.
     */
    private SendPanelListener panelListener;

    private ViewGroup cueContainer;
    private TextView speedText;
    private TextView cueText;

    private ViewGroup findingContainer;
    private ImageView findingIcon;
    private LinearLayout rescanContainer;
    private Animation rotateAnimation;
    private Button rescanButton;

    private ImageButton helpButton;

    private RecyclerView peerList;
    private DeviceAdapter peerAdapter;
    /**
     * Replaced in full on each peer report. A non-empty list makes setPeerStatus turn FINDING or
     * NOT_FOUND into FOUND_DEVICE.
     */
    private List<CommonDevice> peerDevices = new ArrayList<>();

    /**
     * Written only by setPeerStatus and read by updateView, scanTask, the timeout and the connect
     * path. It stays null until onViewCreated sets FINDING.
     */
    private SendState peerStatus;

    /**
     * Id returned by sendMessage for the outstanding file list. onTaskFinished drops results for
     * any other id. It becomes null whenever sending is cleared or the transfer is cancelled.
     */
    private String listId = null;
    /**
     * True from sendFiles until setSending(false); while true, sendFiles refuses to start another
     * list.
     */
    private boolean sending  = false;

    /**
     * True once a tap has started a send attempt; a second tap while true cancels that attempt
     * instead of sending.
     */
    private boolean peerSelected = false;

    /**
     * Created in onViewCreated on the main looper; the scan loop and the send timeout both run on
     * it.
     */
    private Handler handler;

    /**
     * Gives up on a send the receiver has not confirmed. It acts only while still in
     * WAIT_FOR_CONFIRM, so once onProgress moves the state to CONNECTED a pending run does
     * nothing.
     */
    private Runnable sendTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (peerStatus == SendState.WAIT_FOR_CONFIRM) {
                Log.e("AmoebaAppRecvFrag", "Waiting Timeout");
                ToastUtils.showToast(getActivity(), getString(R.string.toast_waiting_timeout));
                if (peerSelected) {
                    peerAdapter.setSelectedPosition(-1, true);
                    if (sending) {
                        // Cancels the outstanding list by answering it with the user-cancel result
                        // before the state is cleared.
                        AmoebaConnection.getInstance().subscribeResource(listId, RESOURCE_RESULT_USER_CANCEL);
                        setSending(false);
                    }

                    setSpeedVisible(false);
                    resetToScan();
                    peerSelected = false;
                }
            }
        }
    };

    /**
     * Passed to discoverWifiGroup so the next scan knows the previous one reported an error.
     * onError sets it; scanTask clears it before each periodic scan.
     */
    private boolean scanFailed = false;

    /**
     * True while the periodic scan is meant to run; onPause and onResume only touch the scan when
     * it is set.
     */
    private boolean scanning = true;


    /**
     * Periodic rescan loop. While the status reports searching, it scans now and checks again in
     * 30 seconds. Otherwise it skips the scan and polls again in 5 seconds, so scanning resumes
     * soon after the fragment returns to searching.
     */
    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            if (peerStatus.isSearching()) {
                scanFailed = false;
                startScan2();
                handler.postDelayed(this, 30 * 1000);
            } else {
                handler.postDelayed(this, 5000);
            }
        }
    };

    public static ReceiveFragment newInstance() {
        return new ReceiveFragment();
    }

    public interface SendPanelListener {

        /**
         * Called with true only from onCancelTransfer, after the network has been torn down.
         */
        void onCancel(boolean cancelled);

        /**
         * 正在调用发送接口，UI需要配合禁用相关操作！！！
         * 调用了sendFiles之后，结果会通过onTaskFinished接口返回，这个时候，会修改 isSending的状态
         */
        void onSendingChanged(boolean isSending);

        /**
         * Receives false when a tap starts a send and true from resetPeers when the fragment
         * returns to scanning.
         */
        void onPanelVisible(boolean visible);
    }

    /**
     * Common way back to scanning after a timeout, a cancel tap, a connect failure or a finished
     * task. It marks the app idle, stops all services, starts a fresh scan and restarts the
     * 30-second scan loop. It also shows FINDING and clears the selection on the UI thread.
     */
    private void resetToScan() {
        Log.i("AmoebaAppRecvFrag", "resetToScan...");
        AppTransState.getInstance().setState(AppTransState.State.IDLE);

        AmoebaConnection.getInstance().stopAllServicesNow();
        startScan2();
        // Removing first keeps a single pending scanTask; posting alone could queue a second loop
        // beside the one already running.
        handler.removeCallbacks(scanTask);
        handler.postDelayed(scanTask, 30*1000);
        setPeerStatus(SendState.FINDING);
        peerSelected = false;
        runOnUi(this::resetPeers);
    }

    private void pauseScan() {
        // With `scanning` false, onResume and onPause leave the scan alone after a send has
        // begun.
        scanning = false;
        handler.removeCallbacks(scanTask);
        AmoebaConnection.getInstance().disconnectWifi();
    }

    /**
     * Registers this fragment as Wi-Fi listener and transfer callback on every scan, then starts
     * group discovery. The result only updates peerStatus and the error flag.
     */
    private void startScan2() {
        Log.i("AmoebaAppRecvFrag", "startScan...");
        scanning = true;
        AmoebaConnection.getInstance().registerWifiListener(this);
        AmoebaConnection.getInstance().registerCallback(this);
        AmoebaConnection.getInstance().discoverWifiGroup(true, scanFailed, new StatusListener() {
            @Override
            public void onComplete() {
                Log.i("AmoebaAppRecvFrag", "startScan(): scan success");
                setPeerStatus(FINDING);
            }

            @Override
            public void onError(final int reason) {
                Log.i("AmoebaAppRecvFrag", "startScan(): scan fail: " + reason);
                setPeerStatus(NOT_FOUND);
                scanFailed = true;
            }
        });
        // Cleared right after the request is issued; an error reported afterwards sets it again
        // for the next call.
        scanFailed = false;
    }

    /**
     * Applies a status and refreshes the view. Example: with two devices known, setting FINDING
     * stores FOUND_DEVICE, so the list stays visible while scanning continues.
     * WAIT_FOR_CONNECTING, WAIT_FOR_CONFIRM and CONNECTED pass through unchanged.
     */
    private void setPeerStatus(SendState status) {
        this.peerStatus = status;
        if (peerDevices.size() > 0 && (peerStatus == FINDING || peerStatus == NOT_FOUND)) {
            peerStatus = SendState.FOUND_DEVICE;
        }
        Log.i("AmoebaAppRecvFrag", "updateView, mPeerStatus: " + peerStatus);
        runOnUi(this::updateView);
    }

    /**
     * Drops the runnable when the fragment has no activity, so late callbacks after detach touch
     * no views.
     */
    private void runOnUi(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Taken from onManagerReady; when true, every tap goes through connectToDevice before sending.
     */
    private boolean supports5G = false;

    /**
     * Set through setAutoSend; only enables the one-time bubble cue in tryAutoSend.
     */
    private boolean autoSend = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scanFailed = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AmoebaConnection.getInstance().stopDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When scanning is false a send is under way, so the Wi-Fi connection is left up across
        // the pause.
        if (scanning) {
            Log.i("AmoebaAppRecvFrag", "pause scanning");
            handler.removeCallbacks(scanTask);
            AmoebaConnection.getInstance().disconnectWifi();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cueContainer = rootView.findViewById(R.id.cue_container);
        speedText = rootView.findViewById(R.id.tv_speed);
        cueText = rootView.findViewById(R.id.tv_cue);

        findingContainer = rootView.findViewById(R.id.finding_container);
        findingIcon = rootView.findViewById(R.id.iv_finding);
        rescanContainer = rootView.findViewById(R.id.rescan_container);
        rescanButton = rootView.findViewById(R.id.btn_rescan);

        helpButton = rootView.findViewById(R.id.btn_help);

        bindClickListeners();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        peerList = rootView.findViewById(R.id.layout_peer_list);
        peerList.setLayoutManager(llm);
        // Starts empty; devices reach it only through updateDevices in the FOUND_DEVICE branch of
        // updateView.
        peerAdapter = new DeviceAdapter(null);
        peerList.setAdapter(peerAdapter);
        peerAdapter.setOnItemClickListener(this);

        setPeerStatus(FINDING);

        // The handler is created after the first setPeerStatus, which does not use it; onResume,
        // which does use it, runs after this method.
        handler = new Handler(getActivity().getMainLooper());
    }

    private void bindClickListeners() {
        rescanButton.setOnClickListener(this::onRescanClick);
        helpButton.setOnClickListener(this::onHelpClick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the loop only if it was running before; a paused send keeps the scan off.
        if (scanning) {
            Log.i("AmoebaAppRecvFrag", "resume scanning");
            handler.postDelayed(scanTask, 30 * 1000);
            startScan2();
            AmoebaConnection.getInstance().stopDiscovery();
        }
    }

    /**
     * A tap has two roles. While a peer is selected it cancels the current attempt and returns to
     * scanning. Otherwise it starts sending to the tapped device by one of two paths chosen below.
     */
    @Override
    public void onItemClick(View view, int position) {
        Log.i("AmoebaAppRecvFrag", "onItemClick, device is " + peerAdapter.getDevice(position).getName());

        ToastUtils.cancel();

        AmoebaDevice device = (AmoebaDevice) peerAdapter.getDevice(position);

        if (device == null) {
            Log.e("AmoebaAppRecvFrag", "device from arrayAdapter null");
            return;
        }

        // Cancel branch: an outstanding list is answered with user-cancel and sending is cleared;
        // with none, the panel is just told to re-enable itself.
        if (peerSelected) {
            peerAdapter.clearSelection();
            if (sending) {
                AmoebaConnection.getInstance().subscribeResource(listId, RESOURCE_RESULT_USER_CANCEL);
                setSending(false);
            } else {
                notifyPanelSending(true);
            }
            setSpeedVisible(false);
            resetToScan();
            peerSelected = false;

            // Records the click pingback with the tag for the cancel branch; the send branch below
            // uses a different tag.
            PingbackSender.getInstance().sendRseatClick(SessionStore.getInstance().getS2(), "",
                    StatConstants.fswjSbqTag, StatConstants.sbqqxTag);
            return;
        }

        PingbackSender.getInstance().sendRseatClick(SessionStore.getInstance().getS2(), "",
                StatConstants.fswjSbqTag, StatConstants.sbqfsTag);

        // Only devices in state KNOW or AVAILABLE can be sent to; any other state is shown in a
        // toast with its value appended and nothing changes.
        if (device.getState() != DEVICE_STATE_KNOW && device.getState() != DEVICE_STATE_AVAILABLE) {
            Log.e("AmoebaAppRecvFrag", "device state wrong " + device.getState());
            ToastUtils.showToast(getActivity(), getString(R.string.send_state_wrong) + device.getState());
            return;
        }

        notifyPanelSending(false);

        peerAdapter.setSelectedPosition(position, true);

        peerSelected = true;

        AppTransState.getInstance().setState(AppTransState.State.SENDING);

        if (panelListener != null) {
            panelListener.onPanelVisible(false);
        }

        // Since only KNOW or AVAILABLE reach here, this takes the connect path for an AVAILABLE
        // device, or for any device when 5G is supported. Example: a KNOW device with supports5G
        // false goes to the else branch and is sent to directly.
        if (supports5G || device.getState() != DEVICE_STATE_KNOW) {
            AmoebaConnection.getInstance().stopNotificationTransfer();
            setPeerStatus(WAIT_FOR_CONNECTING);
            ToastUtils.showToast(getContext(), getString(R.string.transmit_wifi_disabled_toast));
            // The scan loop stops before the Wi-Fi reset and connect. The files are sent later, by
            // onPeerDevices, once a peer report shows a device in state CONNECTED.
            pauseScan();
            AmoebaConnection.getInstance().resetWifi();
            AmoebaConnection.getInstance().connectToDevice(device, new StatusListener() {
                @Override
                public void onComplete() {
                    Log.e("AmoebaAppRecvFrag", "------- connect success");
                }

                @Override
                public void onError(int error) {
                    // Failure may be reported off the UI thread, and the dialog must be built on
                    // it.
                    runOnUi(() -> showConnectFailDialog(error));
                }

                private void showConnectFailDialog(int error) {
                    Log.e("AmoebaAppRecvFrag", "onFailure: connect device failed! Reason: " + error);
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.send_connect_fail))
                            .setPositiveButton(getString(R.string.transmit_stop_alert_ok), (dialog, which) -> openHelp(dialog, which))
                            .setNegativeButton(getString(R.string.transmit_stop_alert_cancel), null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    // After the dialog appears the attempt is abandoned: sending and listId are
                    // cleared and scanning restarts.
                    setSending(false);
                    resetToScan();
                }

                private void openHelp(DialogInterface dialog, int which) {
                    startActivity(new Intent(getActivity(), HelpActivity.class));
                }
            });
            Log.i("AmoebaAppRecvFrag", "connect: " + device);
        } else {
            setPeerStatus(SendState.WAIT_FOR_CONFIRM);

            // Arms an 80-second timeout, but sendFiles re-arms it at 40 seconds whenever it finds
            // files. The 80 seconds therefore applies only when nothing was sent.
            handler.removeCallbacks(sendTimeoutTask);
            handler.postDelayed(sendTimeoutTask, 80 * 1000);

            pauseScan();
            sendFiles(device.getId(), true);
        }
    }

    /**
     * 无论是马上跳转到发送，还是连接到wifi再跳转到发送，时机都是收到了 onPeerChange回调
     * 所以，连接Wifi之后，实际的发送，会再次收到onPeerChange，然后跳转
     */
    @Override
    public void onPeersFound(final ArrayList<AmoebaDevice> peers) {
        // The peer list is handled on the UI thread, where the list and views are updated.
        Log.i("AmoebaAppRecvFrag", "onPeerChange: " + peers);
        runOnUi(() -> onPeerDevices(peers));
    }

    @Override
    public void onTaskFinished(Object id, ResourceList resourceList, ResourceResult ret) {
        // A null listId means no list is outstanding, or it was cancelled, so late results are
        // dropped.
        if (listId == null || !listId.equals(resourceList.listId)) {
            Log.i("AmoebaAppRecvFrag", "listid not same ignore");
            return;
        }
        if (sending) {
            setSending(false);
            runOnUi(this::refreshPeers);
            Log.i("AmoebaAppRecvFrag", "onFileListResult: " + ret);
            setSpeedVisible(false);

            // Network teardown and restore happen before resetToScan starts a new discovery.
            AmoebaConnection.getInstance().stopAllServicesNow();
            AmoebaConnection.getInstance().resetWifi();
            AppContext.getInstance().restoreNetworkState();

            resetToScan();

            // On a user cancel this counts files whose progress reached their length, the ones
            // fully sent. Example: three files, two complete, cancelled gives 2. Any other result
            // passes 0 to the alert.
            final int cancel;
            if (ret == ResourceResult.RESOURCE_RESULT_USER_CANCEL && isNotEmpty(resourceList.files)) {
                int cancelCount = 0;
                for (ResourceData resourceData : resourceList.files) {
                    if (resourceData.progress == resourceData.length) {
                        cancelCount++;
                    }
                }
                cancel = cancelCount;
            } else {
                cancel = 0;
            }

            TransferResultAlert.showResultAlert(getContext(), false, ret, cancel);
        } else {
            Log.i("AmoebaAppRecvFrag", "onFileListResult: not sending, ignore");
        }

        // The timeout is cleared for any result matching the current list, whether or not sending
        // was still set.
        handler.removeCallbacks(sendTimeoutTask);

    }

    private void refreshPeers() {
        peerAdapter.setSelectedPosition(-1, true);
    }

    /**
     * Stores the reported peers and, if there are any, re-applies the current status so FINDING or
     * NOT_FOUND becomes FOUND_DEVICE and the view refreshes. An empty report clears peerDevices
     * but leaves the status and view as they were.
     */
    private void onPeerDevices(ArrayList<AmoebaDevice> devices) {
        peerDevices.clear();
        peerDevices.addAll(devices);

        if (size(devices) > 0) {
            setPeerStatus(peerStatus);

            // Second half of the connect path from onItemClick: the first device reported
            // CONNECTED receives the files as a Forward send.
            if (peerStatus == WAIT_FOR_CONNECTING) {
                for (CommonDevice commonDevice : peerDevices) {
                    Log.w("AmoebaAppRecvFrag", commonDevice.getName() + ", device state " + commonDevice.getState());

                    if (commonDevice.getState() == DEVICE_STATE_CONNECTED) {
                        Log.w("AmoebaAppRecvFrag", "Connected " + commonDevice.getName());

                        // Repeated reports while a list is outstanding are ignored by the sending
                        // guard in sendFiles.
                        sendFiles(((AmoebaDevice) commonDevice).getId(), false);
                        break;
                    }
                }
            }

            tryAutoSend();
        } else {
            Log.e("AmoebaAppRecvFrag", "onPeerChange: Empty AmoebaDevice list");
        }
    }

    /**
     * Shows the bubble cue at most once across launches: autoSend must be on, the preference not
     * yet marked and a device known. The mark is written before the cue is posted.
     */
    private void tryAutoSend() {
        if (!autoSend || AppPreferences.getInstance().isSendPageBubblePopped() || size(peerDevices) <= 0) {
            return;
        }
        AppPreferences.getInstance().markSendPageBubblePopped();

        new Handler().postDelayed(this::showBubbleCue, 300);
    }

    @Override
    public void onManagerReady(Settings2 g) {
        Log.i("AmoebaAppRecvFrag", "GroupInfo = " + g + ", isSupport5G: " + g.getLiveActive());
        supports5G = g.getLiveActive();
    }

    @Override
    public void onStateChanged(P2pState state, AmoebaDevice device) {
        Log.i("AmoebaAppRecvFrag", "onStateChange: SSID: " + device.getSsid() + ", state: " + String.valueOf(state.toString()) + ", " + device.getState());
    }

    @Override
    public void onTaskUpdated(ResourceList fileList) {
    }

    /**
     * The first progress report moves either waiting state to CONNECTED, which also stops a
     * pending sendTimeoutTask from acting.
     */
    @Override
    public void onProgress(Object id, ResourceList fileList, long progress, long total, int speed) {
        postTransferProgress(progress, total, speed);
        if (peerStatus == WAIT_FOR_CONNECTING || peerStatus == WAIT_FOR_CONFIRM) {
            setPeerStatus(CONNECTED);
        }
    }

    private void postTransferProgress(final long progress, final long total, final int speed) {
        runOnUi(() -> showTransferProgress(speed, progress, total));
    }

    /**
     * Shows the speed line and a remaining-size text whose time estimate is derived from total,
     * progress and speed.
     */
    private void showTransferProgress(int speed, long progress, long total) {
        setSpeedVisible(true);
        speedText.setText(getString(R.string.transmit_file_speed, MediaFileUtils.formatFileSize(speed)));
        cueText.setText(getString(R.string.transmit_file_remain, MediaFileUtils.formatFileSize(progress), MediaFileUtils.formatFileSize(total), TextFormatUtil.formatEstimatedTime(getActivity(), total, progress, speed)));
    }

    /**
     * isBackward is true on the direct tap path and false after a Wi-Fi connect; it selects the
     * "Backward" or "Forward" label passed to sendMessage. With no files in FileManager nothing is
     * sent and the status is left unchanged.
     */
    private void sendFiles(String deviceId, boolean isBackward) {
        if (sending) {
            Log.d("AmoebaAppRecvFrag", "startSendFileList: isSending");
            return;
        }

        List<FileInfo> files = null;
        if (!isEmpty(FileManager.getInstance().getFileMap().values())) {
            // Copies the map values so the list sent is fixed at this moment.
            files = new ArrayList<>(FileManager.getInstance().getFileMap().values());
        }

        if (!isEmpty(files)) {
            Log.i("AmoebaAppRecvFrag", "startSendFileList: the count of files to send: " + size(files) + " isBackward: " + isBackward);

            List<ShareItem> shareItems = new ArrayList<>();
            for (FileInfo f : files) {
                shareItems.add(new ShareItem(FileInfo.getFileCategory(f.getFilePath()), f.getDisplayName(), f.getSize(), f.getFilePath()));
            }

            // Marked before sendMessage so a second call arriving meanwhile is refused.
            setSending(true);

            AmoebaConnection.getInstance().stopNotificationTransfer();
            // The returned id is what onTaskFinished matches results against.
            listId = AmoebaConnection.getInstance().sendMessage(shareItems, deviceId, isBackward ? "Backward" : "Forward");
            setPeerStatus(WAIT_FOR_CONFIRM);

            handler.removeCallbacks(sendTimeoutTask);
            // Replaces any earlier timeout, including the 80-second one from onItemClick.
            handler.postDelayed(sendTimeoutTask, 40 * 1000);
        } else {
            Log.e("AmoebaAppRecvFrag", "startSendFileList: No files to send!");
        }
    }

    /**
     * Returns true when the fragment consumes the back press by showing the stop dialog, and false
     * when the page may close. Outside RECEIVING the user must confirm through the dialog, whose
     * title depends on whether a list is being sent.
     */
    @Override
    public boolean handleBackPress() {
        ToastUtils.cancel();
        boolean willBackPressed = false;
        if (AppTransState.getInstance().getState() != AppTransState.State.RECEIVING) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(sending ? R.string.transmit_stop_alert : R.string.disconnect_alert)
                    .setNegativeButton(getString(R.string.transmit_stop_alert_ok), (dialog, which) -> onCancelTransfer(dialog, which))
                    .setPositiveButton(getString(R.string.transmit_stop_alert_cancel), null)
                    .setCancelable(false)
                    .show();
        } else {
            if (AppTransState.getInstance().getState() == AppTransState.State.SENDING) {
                AppTransState.getInstance().setState(AppTransState.State.IDLE);
            }

            // Unregistering first stops further peer and transfer callbacks from reaching this
            // fragment after it leaves.
            AmoebaConnection.getInstance().unregisterWifiListener(this);
            AmoebaConnection.getInstance().unregisterCallback(this);
            pauseScan();

            handler.removeCallbacks(sendTimeoutTask);
            willBackPressed = true;
        }
        Log.i("AmoebaAppRecvFrag", "doBackPressed, will back is " + willBackPressed);
        return !willBackPressed;

    }

    /**
     * Full cancel from the back dialog. It clears the app state, sets the cancel flags and
     * unregisters callbacks, cancels the outstanding list, stops the scan loop and timeout, tears
     * down the network, then tells the host.
     */
    private void onCancelTransfer(DialogInterface dialog, int which) {
        if (AppTransState.getInstance().getState() == AppTransState.State.SENDING) {
            AppTransState.getInstance().setState(AppTransState.State.IDLE);
        }
        AppTransState.getInstance().setCancelFlags(true, false);

        AmoebaConnection.getInstance().unregisterWifiListener(this);
        AmoebaConnection.getInstance().unregisterCallback(this);

        if (listId != null) {
            // Clearing listId here makes any later onTaskFinished for the cancelled list be
            // ignored.
            AmoebaConnection.getInstance().subscribeResource(listId, RESOURCE_RESULT_USER_CANCEL);
            listId = null;
        }

        pauseScan();
        handler.removeCallbacks(sendTimeoutTask);

        disconnectAfterTransfer();

        if (panelListener != null) {
            panelListener.onCancel(true);
        }
    }

    /**
     * Clears the selection and re-enables the panel, then stops services and restores the network
     * state.
     */
    private void disconnectAfterTransfer() {
        Log.i("AmoebaAppRecvFrag", "disconnect after trans finished");
        peerSelected = false;
        notifyPanelSending(true);
        runOnUi(this::hidePanel);
        AmoebaConnection.getInstance().stopAllServicesNow();
        AmoebaConnection.getInstance().resetWifi();
        AppContext.getInstance().restoreNetworkState();
    }

    private void hidePanel() {
        peerAdapter.clearSelection();
    }

    /**
     * Maps each status to the cue text, spinner, rescan button and list visibility. CONNECTED
     * leaves the cue text to showTransferProgress.
     */
    private void updateView() {
        switch (peerStatus) {
            case FINDING:
                cueContainer.setVisibility(View.VISIBLE);
                cueText.setGravity(Gravity.CENTER);
                cueText.setText(R.string.cue_ask_peer_to_open);

                findingContainer.setVisibility(View.VISIBLE);
                Activity activity = getActivity();
                // The rotation is loaded once and reused, and only while an activity is attached.
                if (rotateAnimation == null && activity != null) {
                    rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_circle_rotate);
                    LinearInterpolator li = new LinearInterpolator();
                    rotateAnimation.setInterpolator(li);
                }
                findingIcon.startAnimation(rotateAnimation);

                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.GONE);
                break;
            case NOT_FOUND:
                cueContainer.setVisibility(View.GONE);

                findingIcon.clearAnimation();
                findingContainer.setVisibility(View.GONE);

                rescanContainer.setVisibility(View.VISIBLE);

                peerList.setVisibility(View.GONE);
                break;
            case FOUND_DEVICE:
                cueContainer.setVisibility(View.VISIBLE);
                cueText.setGravity(Gravity.CENTER);
                cueText.setText(R.string.cue_click_to_send);

                findingIcon.clearAnimation();
                findingContainer.setVisibility(View.GONE);

                rescanContainer.setVisibility(View.GONE);

                peerList.setVisibility(View.VISIBLE);

                // Only this branch pushes peerDevices to the adapter; the waiting states show the
                // list as it last was.
                peerAdapter.updateDevices(peerDevices);
                break;
            case WAIT_FOR_CONNECTING:
                cueContainer.setVisibility(View.VISIBLE);
                cueText.setGravity(Gravity.CENTER);
                cueText.setText(R.string.cue_waiting_connecting);

                findingIcon.clearAnimation();
                findingContainer.setVisibility(View.GONE);
                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.VISIBLE);
                break;
            case WAIT_FOR_CONFIRM:
                cueContainer.setVisibility(View.VISIBLE);
                cueText.setGravity(Gravity.CENTER);
                cueText.setText(R.string.cue_waiting_for_confirm);

                findingIcon.clearAnimation();
                findingContainer.setVisibility(View.GONE);
                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.VISIBLE);
                break;
            case CONNECTED:
                cueContainer.setVisibility(View.VISIBLE);
                findingIcon.clearAnimation();
                findingContainer.setVisibility(View.GONE);
                rescanContainer.setVisibility(View.GONE);
                peerList.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Clears the selection and applies the enabled flag; ignored before onViewCreated creates the
     * adapter.
     */
    public void setPeerListEnabled(boolean enabled) {
        if (peerAdapter != null) {
            peerAdapter.setSelectedPosition(-1, enabled);
        }
    }

    public void setPanelListener(SendPanelListener listener) {
        panelListener = listener;
    }

    /**
     * Positions the hint over the first avatar when one device is known, else over the second.
     * Example: avatar width 60 px and side margin 10 px give width 80, so x is 40 for one device.
     * For more devices x is 80 / 2 * 3 = 120, plus the extra margin. The division comes first, so
     * an odd width such as 81 still yields 120. The y value is the list's top in the window.
     */
    private void showBubbleCue() {
        // get x, y coords of first avatar
        final int[] location = new int[2];
        peerList.getLocationInWindow(location);

        int bubbleX = 0;
        int bubbleY = 0;
        // width = avatarWidth + margin on both sides
        int width = getActivity().getResources().getDimensionPixelSize(R.dimen.receiver_list_avatar_width)
                + getActivity().getResources().getDimensionPixelSize(R.dimen.receiver_list_avatar_margin_x) * 2;

        // set bubble at the middle of first avatar
        if (size(peerDevices) == 1) {
            bubbleX = width / 2;
        } else {
            // middle of second avatar
            bubbleX = width / 2 * 3;
        }

        bubbleX += getActivity().getResources().getDimensionPixelSize(R.dimen.receiver_list_avatar_extra_margin_x);
        bubbleY = location[1];

        Log.i("AmoebaAppRecvFrag", "bubble: (" + bubbleX + ", " + bubbleY + ")");

        // Show bubble toast
        ToastUtils.showBubbleToast(getActivity(), getString(R.string.bubble_cue_click_to_send), bubbleX, bubbleY);
    }

    /**
     * Clears the selection and shows the host panel again; run on the UI thread from resetToScan.
     */
    private void resetPeers() {
        peerAdapter.clearSelection();
        if (panelListener != null) {
            panelListener.onPanelVisible(true);
        }
    }

    /**
     * Passes true when no list is being sent, so the panel re-enables its controls.
     */
    private void updateBackEnabled() {
        notifyPanelSending(!sending);
    }

    private void onHelpClick(View view) {
        startActivity(new Intent(getActivity(), HelpActivity.class));
    }

    /**
     * Clearing sending also clears listId, so results for that list are no longer accepted.
     */
    private void setSending(boolean isSending) {
        sending = isSending;
        if (!sending) {
            listId = null;
        }
        runOnUi(this::updateBackEnabled);
    }

    private void notifyPanelSending(final boolean isSending) {
        if (panelListener != null) {
            panelListener.onSendingChanged(isSending);
        }
    }

    private void setSpeedVisible(boolean visible) {
        runOnUi(() -> doSetSpeedVisible(visible));
    }

    /**
     * Hiding the speed line also re-centres the cue and clears the adapter selection.
     */
    private void doSetSpeedVisible(boolean visible) {
        if (visible) {
            speedText.setVisibility(View.VISIBLE);
            cueText.setGravity(Gravity.LEFT);
        } else {
            speedText.setVisibility(View.GONE);
            cueText.setGravity(Gravity.CENTER);
            peerAdapter.setSelectedPosition(-1, true);
        }
    }

    /**
     * May show the cue at once if devices are already known.
     */
    public void setAutoSend(boolean autoSend) {
        this.autoSend = autoSend;
        tryAutoSend();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_receivers;
    }

    @Override
    protected Map<String, String> getStatParams() {
        return null;
    }

    /**
     * Manual rescan: FINDING is shown before the result arrives and the 30-second loop is
     * restarted. On error the status becomes NOT_FOUND, and a help dialog appears only below
     * Marshmallow.
     */
    private void onRescanClick(View view) {
        PingbackSender.getInstance().sendRseatClick(SessionStore.getInstance().getS2(), "",
                StatConstants.fswjSbqTag, StatConstants.djcsanTag);
        setPeerStatus(SendState.FINDING);

        AmoebaConnection.getInstance().discoverWifiGroup(true, scanFailed, new StatusListener() {

            @Override
            public void onComplete() {
                Log.i("AmoebaAppRecvFrag", "mPeerStatus is " + peerStatus);
                setPeerStatus(FINDING);
            }

            @Override
            public void onError(final int reason) {
                runOnUi(this::showScanFailDialog);
                scanFailed = true;
                setPeerStatus(NOT_FOUND);
            }

            private void showScanFailDialog() {
                if (PermissionUtil.isBelowMarshmallow()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.send_scan_fail))
                            .setPositiveButton(getString(R.string.transmit_stop_alert_ok), (dialog, which) -> openHelp(dialog, which))
                            .setNegativeButton(getString(R.string.transmit_stop_alert_cancel), null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            private void openHelp(DialogInterface dialog, int which) {
                startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });

        // Cleared right after the request, as in startScan2; a later error sets it again for the
        // next scan.
        scanFailed =  false;

        handler.removeCallbacks(scanTask);
        handler.postDelayed(scanTask, 30 * 1000);
    }
}
