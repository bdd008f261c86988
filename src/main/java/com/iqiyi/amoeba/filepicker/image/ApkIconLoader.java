/*
 * Loads an icon for a file path into an ImageView. It uses one Drawable request builder, created
 * once from the fragment in the constructor and reused for every load call.
 */
package com.iqiyi.amoeba.filepicker.image;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.iqiyi.amoeba.filepicker.FilePickerGlide;
import com.iqiyi.amoeba.filepicker.FilePickerRequestBuilder;

public class ApkIconLoader {

    private FilePickerRequestBuilder<Drawable> requestBuilder;
    public ApkIconLoader(Fragment fragment) {
        requestBuilder = FilePickerGlide.withFragment(fragment).asDrawable().applyCopyVariant4();
    }

    public void loadIcon(String path, ImageView imageView) {
        requestBuilder.load(path).into(imageView);
    }
}
