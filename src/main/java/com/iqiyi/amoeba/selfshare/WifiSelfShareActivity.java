package com.iqiyi.amoeba.selfshare;

import android.support.v4.app.Fragment;

import com.iqiyi.amoeba.util.PermissionHelper;
import com.iqiyi.amoeba.ui2.SingleFragmentActivity;
import com.iqiyi.shareeasy.R;

/**
 * Activity hosting a single WifiSelfShareFragment under the wifi_invite_install title; it runs
 * PermissionHelper.checkPermissions with code 254 on every resume, like SelfShareActivity.
 */
public class WifiSelfShareActivity extends SingleFragmentActivity {


   private WifiSelfShareFragment wifiFragment;

    @Override
    protected Fragment createFragment() {
        // Kept so the activity holds the fragment it created.
        wifiFragment = new WifiSelfShareFragment();
        return wifiFragment;
    }

    @Override
    protected int getTitleResId() {
        return R.string.wifi_invite_install;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PermissionHelper.checkPermissions(this,254);
    }

}
