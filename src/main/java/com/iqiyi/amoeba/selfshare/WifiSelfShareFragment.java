package com.iqiyi.amoeba.selfshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.fragment.BaseFragment;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.PermissionUtil;
import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.callback.WifiP2pListener;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.Settings2;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.shareeasy.R;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WifiSelfShareFragment extends BaseFragment implements WifiP2pListener {

    private TextView firstStepText;
    private TextView joinWifiText;
    private TextView currentWifiText;
    private TextView wifiPwdText;
    private TextView secondStepText;
    private TextView inviteText;
    private TextView linkText;


    /**
     * groupCreated keeps onResume from creating the group twice. retried allows one automatic retry.
     * connected records that a usable SSID was shown.
     */
    private boolean groupCreated;
    private boolean retried = false;

    private boolean connected = false;


    private void createWifiGroup() {
        // Without a host or write-settings permission, nothing is created and groupCreated stays
        // false, so the next onResume tries again.
        if (getContext()==null||!PermissionUtil.checkWriteSettings(getContext())) {
            return;
        }

        // Set before the asynchronous request, so later resumes do not send another while it is
        // pending. The retry in onCreateFailed calls createWifiGroup directly and is not held back
        // by this flag.
        groupCreated = true;
        AmoebaConnection.getInstance().createWifiGroup(2, 1, new StatusListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(int error) {
                Log.i("AmoebaAppWifiSelfShare", "createWifiGroup fail: " + error);
                // Error 5 leads to the settings dialog after 2 s instead of a retry; every other
                // code goes to onCreateFailed. new Handler() binds to the looper of the thread
                // running onError, so that thread must have one.
                if (error == 5) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        // showApDialog checks for a null context itself, so no dialog appears if
                        // the fragment has been detached during the delay.
                        showApDialog();
                    }, 2000);
                } else {
                    onCreateFailed();
                }

            }
        });
    }

    private void showApDialog() {
        Context context = getContext();
        if (context != null) {
            // Cancelling the dialog counts as a failure. The positive button only opens settings,
            // and because groupCreated is already true, returning from settings does not start a
            // new request.
            new AlertDialog.Builder(context)
                    .setMessage(R.string.share_self_create_ap)
                    .setPositiveButton(R.string.transmit_stop_alert_ok, this::onOpenSettingsClick)
                    .setOnCancelListener(this::onCancelled)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void onOpenSettingsClick(DialogInterface dialog, int which) {
        openTetherSettings();
    }

    private void onCancelled(DialogInterface dialog) {
        onCreateFailed();
    }

    private void openTetherSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Explicit component in the system settings package; startActivity throws
        // ActivityNotFoundException on a device without that activity.
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        // FLAG_ACTIVITY_NEW_TASK starts settings in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Within this class, only handleBackPress unregisters the listener.
        AmoebaConnection.getInstance().registerWifiListener(this);

        firstStepText = rootView.findViewById(R.id.text_share_first_step);
        joinWifiText = rootView.findViewById(R.id.text_invite_join_wifi);
        currentWifiText = rootView.findViewById(R.id.tv_current_wifi);
        wifiPwdText = rootView.findViewById(R.id.text_share_wifi_pwd);
        secondStepText = rootView.findViewById(R.id.tv_step_second);
        inviteText = rootView.findViewById(R.id.tv_invite_to_wifi_or_qrcode);
        linkText = rootView.findViewById(R.id.tv_link);

        // The step views stay hidden until a usable SSID arrives. INVISIBLE keeps their layout
        // space, while GONE removes it.
        firstStepText.setVisibility(View.INVISIBLE);
        joinWifiText.setVisibility(View.GONE);
        wifiPwdText.setVisibility(View.INVISIBLE);

        currentWifiText.setText(getString(R.string.share_waiting_for_wifi_hot));
        Log.i("AmoebaAppWifiSelfShare", "start");
        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wifi_self_share;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
    }

    @Override
    public void onManagerReady(Settings2 settings2) {

    }


    @Override
    public void onStateChanged(P2pState state, AmoebaDevice device) {
        String link = "http://" + device.getIp() + ":8080";
        String ssid = device.getSsid();
        Activity activity = getActivity();
        if (activity == null) {
            Log.i("AmoebaAppWifiSelfShare", "activity null, ignore onStateChange");
            return;
        }
        Log.i("AmoebaAppWifiSelfShare", "onStateChange SSID: " + ssid);
        // A null, empty or "DIRECT-" prefixed SSID is treated as not yet usable. It counts as a
        // failure only if a usable SSID was already shown; otherwise it is ignored while waiting.
        if (ssid == null || ssid.isEmpty() || ssid.startsWith("DIRECT-")) {
            if (connected) {
                onCreateFailed();
            }
            return;
        }
        // Set on the callback thread before the UI work is posted.
        connected = true;

        // All view changes happen on the UI thread; runOnUiThread runs the task at once if the
        // caller is already on it.
        activity.runOnUiThread(() -> {
            showWifiInfo(ssid, device, link);
        });
    }

    private void showWifiInfo(String ssid, AmoebaDevice device, String link) {
        // Everything after the first full-width "：", or failing that an ASCII ":", is colored
        // blue. For example, "Wi-Fi：Home" has the colon at index 5, so the span covers index 6 to
        // the end. If neither colon is found, index is -1 and the whole text is colored.
        currentWifiText.setText(getString(R.string.share_current_wifi, ssid));
        // An empty password gives empty text, and the coloring block below is skipped.
        wifiPwdText.setText(device.getPassword().length() > 0 ? getString(R.string.share_wifi_pwd, device.getPassword()) : "");

        String wifiText = currentWifiText.getText().toString();
        int index = wifiText.indexOf("：");
        if (index < 0) {
            index = wifiText.indexOf(":");
        }

        SpannableString wifiSpan = new SpannableString(currentWifiText.getText());
        wifiSpan.setSpan(new ForegroundColorSpan(Color.parseColor(getResources().getString(R.color.color_blue)))
                , index + 1, wifiText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentWifiText.setText(wifiSpan);


        // Same colon search and coloring as the SSID line, applied to the password line.
        if (device.getPassword().length() > 0) {
            String pwdText = wifiPwdText.getText().toString();
            int index2 = pwdText.toString().indexOf("：");
            if (index2 < 0) {
                index2 = pwdText.toString().indexOf(":");
            }

            SpannableString pwdSpan = new SpannableString(pwdText);
            pwdSpan.setSpan(new ForegroundColorSpan(Color.parseColor(getResources().getString(R.color.color_blue)))
                    , index2 + 1, pwdText.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wifiPwdText.setText(pwdSpan);
        }


        linkText.setText(link);


        firstStepText.setVisibility(View.VISIBLE);
        joinWifiText.setVisibility(View.VISIBLE);
        currentWifiText.setVisibility(View.VISIBLE);
        wifiPwdText.setVisibility(View.VISIBLE);
        secondStepText.setVisibility(View.VISIBLE);
        inviteText.setVisibility(View.VISIBLE);
        linkText.setVisibility(View.VISIBLE);


        // The QR code is sized from the ImageView's current width and height. Any encoding
        // exception is only printed, and the text views keep their new content.
        MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
        try {
            ImageView image = rootView.findViewById(R.id.text_wifi_self_share_qrcode);
            BitMatrix bitMatrix = qrCodeWriter.encode(link, BarcodeFormat.QR_CODE, image.getWidth(), image.getHeight());
            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bmp = encoder.createBitmap(bitMatrix);
            image.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the first resume, and on later resumes only if earlier attempts returned before
        // issuing a request.
        if (!groupCreated) {
            createWifiGroup();
        }
    }

    @Override
    public void onPeersFound(ArrayList<AmoebaDevice> devServices) {

    }

    /**
     * retried is never reset in this class, so each fragment instance gets at most one automatic
     * retry.
     */
    private void onCreateFailed() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.i("AmoebaAppWifiSelfShare", "activity null, ignore failUpdate");
            return;
        }
        if (!retried) {
            retried = true;
            // Cleared so that losing the SSID is not counted as a failure again until a new SSID
            // has been shown.
            connected = false;
            Log.i("AmoebaAppWifiSelfShare", "retry create");
            // Posted to the main looper, so the retry runs on the main thread whatever thread
            // called onCreateFailed.
            new Handler(Looper.getMainLooper()).postDelayed(this::createWifiGroup, 1000);
        } else {

            activity.runOnUiThread(() -> {
                showHotClosed();
            });
        }
    }

    /**
     * Replaces the texts with the closed-hotspot and go-back messages, hides the Wi-Fi details and
     * link, and clears the QR image.
     */
    private void showHotClosed(){
        currentWifiText.setText(getString(R.string.share_wifi_hot_close));
        secondStepText.setText(getString(R.string.share_please_back));

        secondStepText.setVisibility(View.VISIBLE);
        currentWifiText.setVisibility(View.VISIBLE);
        firstStepText.setVisibility(View.INVISIBLE);
        joinWifiText.setVisibility(View.INVISIBLE);
        wifiPwdText.setVisibility(View.GONE);
        secondStepText.setVisibility(View.VISIBLE);
        inviteText.setVisibility(View.GONE);
        linkText.setVisibility(View.INVISIBLE);
        ImageView image = rootView.findViewById(R.id.text_wifi_self_share_qrcode);
        image.setImageResource(android.R.color.transparent);

    }

    @Override
    public boolean handleBackPress() {
        // Resets Wi-Fi before unregistering, then resets the shared app state.
        AmoebaConnection.getInstance().resetWifi();
        AmoebaConnection.getInstance().unregisterWifiListener(this);
        AppContext.getInstance().resetState();

        return false;
    }

    @Override
    protected Map<String, String> getStatParams() {
        // s2 and s3 both carry the same tag for this page.
        Map<String,String> params = new HashMap<>();
        params.put("s2", StatConstants.yqazRdTag);
        params.put("s3",StatConstants.yqazRdTag);
        return params;
    }
}
