/*
 * Base activity whose back press is first offered to its fragments through BackPressUtils, with
 * default handling only when none consumes it, and which then records StatConstants.xthtanTag as
 * s4.
 */
package com.iqiyi.amoeba.fragment;

import android.support.v7.app.AppCompatActivity;

import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;

/**
 * 回退处理的Activity父类
 */
public class BackPressActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {

        if (!BackPressUtils.handleActivityBack(this)) {
            super.onBackPressed();

        }
        SessionStore.getInstance().setS4(StatConstants.xthtanTag);
    }
}
