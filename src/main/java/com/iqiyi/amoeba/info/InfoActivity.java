/*
 * Hosts a single AboutFragment under the info title; createFragment also keeps the fragment it
 * creates in a field.
 */
package com.iqiyi.amoeba.info;

import android.support.v4.app.Fragment;

import com.iqiyi.amoeba.ui2.SingleFragmentActivity;
import com.iqiyi.shareeasy.R;

public class InfoActivity extends SingleFragmentActivity {

    private AboutFragment fragment;

    @Override
    protected Fragment createFragment() {
        fragment = AboutFragment.newInstance();
        return fragment;
    }

    @Override
    protected int getTitleResId() {
        return R.string.info;
    }

}
