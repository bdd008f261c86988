/*
 * Shows an about screen that displays the installed app's version. onCreateView lets the base
 * class build the view first, then looks up the app_version text and fills it with the
 * about_version string followed by " V" and the package's versionName. getStatParams tags the
 * screen with the StatConstants.gyTag value under both the s2 and s3 keys.
 */
package com.iqiyi.amoeba.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.amoeba.fragment.BaseFragment;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.shareeasy.R;

import java.util.HashMap;
import java.util.Map;

public class AboutFragment extends BaseFragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_info;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the view before the version is set, so a layout without an
        // app_version view simply skips the version text.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView appVersion = view.findViewById(R.id.app_version);
        if (appVersion != null) {
            String version = "";
            try {
                // Flag 0 asks for no extra package data; a NameNotFoundException leaves version
                // empty, so the text then ends in " V".
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                version = pInfo != null ? pInfo.versionName : "";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String card = getString(R.string.about_version) + " V" + version;
            appVersion.setText(card);
        }
        return view;
    }

    @Override
    protected Map<String, String> getStatParams() {
        // A new map is built on each call, and both keys hold the same tag.
        Map<String, String> map = new HashMap<>();
        map.put("s2", StatConstants.gyTag);
        map.put("s3", StatConstants.gyTag);
        return map;
    }
}
