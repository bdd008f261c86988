/*
 * Home screen that leads to the other screens and shows what the receive manager reports. onCreate
 * binds the views, wires each button through openScreen and either requests permissions or
 * restores the network state. onResume re-reads the name, avatar and red dot and sends the
 * page-show pingback. The receive manager drives setDeviceStatus, setReceiving and updateProgress
 * from its own thread, and each one posts its view change with runOnUiThread. Start and end
 * pingbacks bracket the activity's life in onCreate and onDestroy.
 */
package com.iqiyi.amoeba.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.AppTransState;
import com.iqiyi.amoeba.avatar.AvatarRegistry;
import com.iqiyi.amoeba.help.HelpActivity;
import com.iqiyi.amoeba.help.UserProfileActivity;
import com.iqiyi.amoeba.info.InfoActivity;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.prefs.AppPreferences;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.selfshare.SelfShareActivity;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.shareeasy.R;

/**
 * The launcher: this device's name and avatar, the receive status and progress, and the entries to
 * the other screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Both must be granted for isPermissionGranted to hold. They are requested together under
     * request code 1, which onRequestPermissionsResult does not check.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Looked up once in onCreate; the public setters below use these views, so they assume
     * onCreate has run.
     */
    private TextView statusView;
    private View progressContainer;
    private ProgressBar progressBar;
    private TextView progressView;
    private View redDot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.tv_status);
        progressContainer = findViewById(R.id.progress_container);
        progressBar = findViewById(R.id.progress_bar);
        progressView = findViewById(R.id.tv_progress);
        redDot = findViewById(R.id.red_dot);
        // Every entry goes through openScreen, so each opening also sends a click pingback with
        // that button's block and rseat tags.
        findViewById(R.id.btn_send).setOnClickListener(v -> openScreen(SendActivity.class, StatConstants.syTag, StatConstants.wyfsanTag));
        findViewById(R.id.btn_received).setOnClickListener(v -> {
            // The flag is cleared before leaving, so refreshTransferStatus hides the dot when
            // onResume runs on return.
            AppPreferences.getInstance().setShowReceiveRedDot(false);
            openScreen(ReceiveActivity.class, StatConstants.syTag, StatConstants.yjsanTag);
        });
        findViewById(R.id.btn_invite).setOnClickListener(v -> openScreen(SelfShareActivity.class, StatConstants.syTag, StatConstants.yqhyanTag));
        findViewById(R.id.btn_help).setOnClickListener(v -> openScreen(HelpActivity.class, StatConstants.zcdTag, StatConstants.zcdBzTag));
        findViewById(R.id.btn_about).setOnClickListener(v -> openScreen(InfoActivity.class, StatConstants.zcdTag, StatConstants.zcdGyTag));
        findViewById(R.id.btn_profile).setOnClickListener(v -> openScreen(UserProfileActivity.class, StatConstants.zcdTag, StatConstants.grxxanTag));
        // Cancels through the receive manager only; the status and progress views change later,
        // when that manager calls the setters below.
        findViewById(R.id.btn_cancel_receive).setOnClickListener(v -> AppContext.getInstance().getFileReceiveManager().cancelTransfer());
        // Runs before the start pingback, which the end pingback in onDestroy pairs with.
        requestPermissionsOnce();
        PingbackSender.getInstance().sendStartExit(StatConstants.codeOne);
    }

    /**
     * Opens an entry's screen and sends the click of its button (block, rseat) on the home page.
     */
    private void openScreen(Class<?> screen, String block, String rseat) {
        PingbackSender.getInstance().sendRseatClick(StatConstants.syTag, "", block, rseat);
        startActivity(new Intent(this, screen));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, as on
        // rotation, so the end pingback goes out only when the screen is really closed.
        if (isFinishing()) {
            PingbackSender.getInstance().sendEndExit(StatConstants.codeOne);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences prefs = AppPreferences.getInstance();
        ((TextView) findViewById(R.id.tv_device_name)).setText(prefs.getDeviceName());
        ((ImageView) findViewById(R.id.iv_avatar)).setImageResource(AvatarRegistry.getInstance().getResId(prefs.getAvatarId()));
        refreshTransferStatus();
        SessionStore.getInstance().generateCe();
        PingbackSender.getInstance().sendPageShow(StatConstants.syTag, "", "");
    }

    private void requestPermissionsOnce() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Only the storage flag is checked, but both flags are set before the dialog, so the
        // request shows at most once across launches. After a refusal, later launches go straight
        // to restoreNetworkState.
        if (!isPermissionGranted() && !prefs.isStoragePermissionAsked()) {
            prefs.markStoragePermissionAsked();
            prefs.markLocationPermissionAsked();
            // restoreNetworkState then waits for onRequestPermissionsResult instead of running
            // here.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            AppContext.getInstance().restoreNetworkState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The status comes from a fresh permission check rather than from grantResults, and the
        // network state is restored whether or not the user allowed access.
        setDeviceStatus(isPermissionGranted() ? DeviceStatus.ENABLED : DeviceStatus.PERMISSION_DENIED);
        AppContext.getInstance().restoreNetworkState();
    }

    public boolean isPermissionGranted() {
        // A single permission that is not granted makes the whole check false.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the red dot on the received-files entry when new files came in. This and the setters
     * below are called by the receive manager from the SDK's thread: they touch views on the UI
     * thread.
     */
    public void refreshTransferStatus() {
        runOnUiThread(() -> redDot.setVisibility(AppPreferences.getInstance().isShowReceiveRedDot() ? View.VISIBLE : View.GONE));
    }

    public void setDeviceStatus(DeviceStatus status) {
        runOnUiThread(() -> showDeviceStatus(status));
    }

    private void showDeviceStatus(DeviceStatus status) {
        int text;
        switch (status) {
            case RECEIVING:
                text = R.string.main_status_receiving;
                break;
            case PERMISSION_DENIED:
                text = R.string.main_status_permission_denied;
                break;
            // ENABLED and any other status land here; the network-failure text shows while
            // AppTransState's last result is FAIL.
            default:
                text = AppTransState.getInstance().getResult() == AppTransState.Result.FAIL
                        ? R.string.main_status_network_fail : R.string.main_status_enabled;
        }
        statusView.setText(text);
    }

    public void setReceiving(boolean receiving) {
        runOnUiThread(() -> progressContainer.setVisibility(receiving ? View.VISIBLE : View.GONE));
    }

    public void updateProgress(int completed, int total, long bytes, long totalBytes, int state) {
        // Computed on the caller's thread before posting. bytes*100 stays in long arithmetic, and
        // a totalBytes of 0 gives 0 instead of dividing by zero; for example, 50 of 200 bytes
        // shows 25.
        int percent = totalBytes > 0 ? (int) (bytes * 100 / totalBytes) : 0;
        runOnUiThread(() -> {
            progressBar.setProgress(percent);
            // main_progress receives completed, total and percent in that order.
            progressView.setText(getString(R.string.main_progress, completed, total, percent));
        });
    }
}
