/*
 * Returns Glide's request manager for a fragment, cast to FilePickerRequestManager, which succeeds
 * only when Glide was set up to create that subclass.
 */
package com.iqiyi.amoeba.filepicker;

import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

public final class FilePickerGlide {

    public static FilePickerRequestManager withFragment(Fragment fragment) {
        return (FilePickerRequestManager) Glide.with(fragment);
    }
}
