/*
 * Screen with two ways to send this app's own package to another device. The Wi-Fi button sends a
 * click pingback, stores the s4 session tag and opens WifiSelfShareActivity. The Bluetooth button
 * sends a click pingback and shows a confirmation dialog. Confirming calls shareViaBluetooth,
 * which sends the installed package file through ACTION_SEND, limited to the com.android.bluetooth
 * package. getStatParams supplies the s2 and s3 tags used for this page's statistics.
 */
package com.iqiyi.amoeba.selfshare;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iqiyi.amoeba.fragment.BaseFragment;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.shareeasy.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 自分应用给别人分享
 */

public class SelfShareFragment extends BaseFragment {



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_self_share;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The buttons are looked up in the view returned by the base class, so that view must come
        // from a layout containing both IDs.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.btn_self_share_bluetooth).setOnClickListener(this::onBluetoothShareClick);
        rootView.findViewById(R.id.btn_self_share_wifi).setOnClickListener(this::onWifiShareClick);
        return rootView;
    }

    @Override
    protected Map<String, String> getStatParams() {
        Map<String,String> params = new HashMap<>();
        params.put("s2", StatConstants.yqazTag);
        params.put("s3", StatConstants.yqazTag);

        return params;
    }

    private void onWifiShareClick(View v){
        PingbackSender.getInstance().sendRseatClick(StatConstants.yqazTag,"",StatConstants.yqazTag,StatConstants.yqhyRdfxTag);
        // Only the Wi-Fi path updates s4; the Bluetooth path only sends the click pingback.
        SessionStore.getInstance().setS4(StatConstants.yqhyRdfxTag);
            startActivity(new Intent(getContext(),WifiSelfShareActivity.class));
    }


    private void onBluetoothShareClick(View v){
        PingbackSender.getInstance().sendRseatClick(StatConstants.yqazTag,"",StatConstants.yqazTag,StatConstants.yqhyLyfxTag);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        // Only the positive button starts the share; the negative button just dismisses the
        // dialog.
        builder.setPositiveButton(R.string.confirm_ok,this::shareViaBluetooth);
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setMessage(getString(R.string.share_invite_open_bluetooth_set_visable));
        builder.setTitle(getString(R.string.share_open_bluetooth_soon));
        builder.show();

    }

    private void shareViaBluetooth(DialogInterface dialog, int which){
        // getPackageResourcePath gives the path of this app's installed package file, which is the
        // file being shared.
        String path = getContext().getPackageResourcePath();
        File file = new File(path);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        // Restricting the intent to the Bluetooth package means no other app can receive it.
        intent.setPackage("com.android.bluetooth");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".provider",
                    file);
            intent.putExtra(Intent.EXTRA_STREAM, photoURI);
            getContext().grantUriPermission("com.android.bluetooth",photoURI,Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            // Only below API 24 is the intent wrapped in a chooser titled "Share"; from API 24 on
            // it is started directly.
            intent = Intent.createChooser(intent, "Share");
        }
        // startActivity throws ActivityNotFoundException when no activity in the Bluetooth package
        // handles the intent.
        startActivity(intent);
    }
}
