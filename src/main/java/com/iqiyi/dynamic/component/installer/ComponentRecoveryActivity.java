/*
 * Only inflates one layout, taken from the library's own resource ids, on creation. It reads
 * nothing from its intent and keeps no state, so recreation shows the same layout again.
 */
package com.iqiyi.dynamic.component.installer;

import android.app.Activity;
import android.os.Bundle;

import com.iqiyi.dynamic.component.ComponentResources;

/**
 * Stands in for a plugin activity whose class no loaded plugin provides yet
 * (see DelegateClassLoader).
 */
public class ComponentRecoveryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ComponentResources.Ids.ui_recovery_component);
    }
}
