/*
 * Hosts a single HelpFragment through SingleFragmentActivity, keeps it in a field when created,
 * and titles the screen with the help string.
 */
package com.iqiyi.amoeba.help;

import android.support.v4.app.Fragment;

import com.iqiyi.amoeba.ui2.SingleFragmentActivity;
import com.iqiyi.shareeasy.R;

public class HelpActivity extends SingleFragmentActivity{

    private HelpFragment helpFragment;

    @Override
    protected Fragment createFragment() {
        helpFragment = HelpFragment.newInstance();
        return helpFragment;
    }

    @Override
    protected int getTitleResId() {
        return R.string.help;
    }
}
