/*
 * Activity hosting a single SelfShareFragment under the invite_install title; it calls
 * PermissionHelper.checkPermissions with code 254 on every resume, so the check repeats after
 * returning from other screens.
 */
package com.iqiyi.amoeba.selfshare;

import android.support.v4.app.Fragment;

import com.iqiyi.amoeba.util.PermissionHelper;
import com.iqiyi.amoeba.ui2.SingleFragmentActivity;
import com.iqiyi.shareeasy.R;

public class SelfShareActivity extends SingleFragmentActivity {

    private SelfShareFragment fragment;
    @Override
    protected Fragment createFragment() {
        // Kept so the activity holds the fragment it created.
        fragment = new SelfShareFragment();
        return fragment;
    }


    @Override
    protected int getTitleResId() {
        return R.string.invite_install;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PermissionHelper.checkPermissions(this,254);
    }

}
