/*
 * Reads one FileInfo list from FileManager in onCreate and shows it page by page, one pager page
 * per list index. The checkbox always reflects FileManager.containsFileInfo for the current page;
 * it is refreshed on every page change and after each toggle. Toggling adds or removes the file in
 * FileManager's selection.
 */
package com.iqiyi.amoeba.imageviewer;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.shareeasy.R;

import java.util.List;

/**
 * Shows the images a picker screen left in FileManager one at a time, starting at extra "pos":
 * the displayed list when "from" is 101, the scanned photos in "photomode", the checked album
 * images otherwise. The checkbox ticks the shown image in FileManager's selection; the result
 * code 101 tells the grid to redraw.
 */
public class ImagePagerActivity extends AppCompatActivity {
    /**
     * It is set as the result in onCreate, so returning from this screen always asks the caller to
     * redraw, even if nothing was toggled.
     */
    public static final int RESULT_REDRAW = 101;

    ViewPager pager;
    CheckBox checkBox;
    List<FileInfo> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        FileManager manager = FileManager.getInstance();
        // The "from" check comes first, so it wins over "photomode" when both are given.
        if (getIntent().getIntExtra("from", 0) == 101) {
            // The field is assigned directly, so the pager shows that same list object.
            images = manager.displayedFiles;
        } else if (getIntent().getBooleanExtra("photomode", false)) {
            images = manager.getScannedFiles();
        } else {
            images = manager.getCheckedFiles();
        }
        pager = findViewById(R.id.image_pager);
        checkBox = findViewById(R.id.image_check);
        checkBox.setVisibility(getIntent().getBooleanExtra("checkboxVisuable", false) ? View.VISIBLE : View.GONE);
        // Visibility and enabled state are set separately; a visible but disabled box shows the
        // state without allowing changes.
        checkBox.setEnabled(getIntent().getBooleanExtra("isCheckBoxEnabled", false));
        checkBox.setOnClickListener(v -> toggleCurrent());
        pager.setAdapter(new ImageAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCheckState();
            }
        });
        // ViewPager clamps the position into range, so a "pos" beyond the list lands on the last
        // page.
        pager.setCurrentItem(getIntent().getIntExtra("pos", 0));
        // When "pos" is 0 the current item does not change and no page-selected callback fires;
        // this call sets the box for the first page.
        showCheckState();
        setResult(RESULT_REDRAW);
    }

    private FileInfo current() {
        int index = pager.getCurrentItem();
        // Returns null for a missing list or an index outside it, such as index 0 of an empty
        // list.
        return images == null || index < 0 || index >= images.size() ? null : images.get(index);
    }

    private void showCheckState() {
        checkBox.setChecked(FileManager.getInstance().containsFileInfo(current()));
    }

    private void toggleCurrent() {
        FileInfo file = current();
        // With no current file there is nothing to toggle.
        if (file == null) {
            return;
        }
        if (FileManager.getInstance().containsFileInfo(file)) {
            FileManager.getInstance().removeFile(file);
        } else {
            FileManager.getInstance().addFile(file);
        }
        showCheckState();
    }

    class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // A null list shows no pages.
            return images == null ? 0 : images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page's object is the ImageView itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A fresh ImageView is made for each page, and Glide ties the load to this activity's
            // lifecycle.
            Glide.with(ImagePagerActivity.this).load(images.get(position).getFilePath()).into(view);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for the page.
            container.removeView((View) object);
        }
    }
}
