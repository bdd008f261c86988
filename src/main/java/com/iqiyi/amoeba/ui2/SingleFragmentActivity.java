/*
 * Base screen that shows one fragment under a title bar. Subclasses supply the title string
 * resource and the fragment, and the on-screen back button behaves like the system back key.
 */
package com.iqiyi.amoeba.ui2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.fragment.BackPressActivity;
import com.iqiyi.shareeasy.R;

public abstract class SingleFragmentActivity extends BackPressActivity {
    protected abstract int getTitleResId();
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation such as rotation, the fragment manager restores the fragment into the
        // container, so a new one is created and added only when none is found.
        Fragment fragment = fm.findFragmentById(R.id.id_fragment_container);
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.id_fragment_container, fragment).commit();
        }

        ((TextView)findViewById(R.id.tv_page_title)).setText(getTitleResId());
        findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View backButton) {
        onBackPressed();
    }
}
