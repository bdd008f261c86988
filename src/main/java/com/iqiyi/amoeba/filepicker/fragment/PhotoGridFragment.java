/*
 * Shows scanned photos in a three-column grid, grouped by each file's getArtist value, and lets
 * the user pick single photos or whole groups. onViewCreated binds the views and starts
 * LoadPhotosTask, which scans on FileManager's executor. Back on the main thread, the task numbers
 * the groups into each file's dateTaken field, stores the list as FileManager's scanned files, and
 * builds a StickyListAdapter with per-group counts. Group checks, item selections and returns from
 * ImagePagerActivity go through the shared FileManager selection. They then refresh the host
 * ChildImageFragment or notify fileSelectListener. The multiSelect flag changes the scan, the
 * empty-state reporting and the pingback page names.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.adapter.BaseListAdapter;
import com.iqiyi.amoeba.filepicker.adapter.StickyListAdapter;
import com.iqiyi.amoeba.filepicker.sort.comparator.ItemCountComparator;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PhotoGridFragment extends BaseFilePickerFragment implements BaseListAdapter.OnItemSelectListener, StickyListAdapter.OnCheckListener {

    private boolean multiSelect;
    GridView gridView;
    public View emptyView = null;

    /**
     * These flags are stored so that a later adapter and the viewer intent pick up the current
     * values, even when they are set before loading ends.
     */
    private boolean checkBoxVisible = true;
    private boolean checkBoxEnabled = true;
    private ChildImageFragment host;
    private static boolean sDebugEnabled = false;

    @SuppressLint("ValidFragment")
    public PhotoGridFragment(){
    }

    /**
     * Sets the host to refresh on selection, the scan mode and the initial checkbox visibility.
     * host must be set this way before any selection callback runs, because those callbacks call
     * host.refreshAdapter.
     */
    public static PhotoGridFragment newInstance(ChildImageFragment host, boolean multiSelect, boolean checkBoxVisible) {
        PhotoGridFragment fragment = new PhotoGridFragment();
        fragment.host = host;
        fragment.multiSelect = multiSelect;
        fragment.checkBoxVisible = checkBoxVisible;
        return fragment;
    }

    /**
     * Opens the full-screen viewer at the tapped grid position. The viewer gets only the index and
     * the checkbox flags, and its RESULT_REDRAW reply is handled in onActivityResult.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                intent.putExtra("pos", position);
                intent.putExtra("photomode", true);
                intent.putExtra("checkboxVisuable", checkBoxVisible);
                intent.putExtra("isCheckBoxEnabled", checkBoxEnabled);
                startActivityForResult(intent, 0);
    }

    /**
     * Assigns group numbers from 1 upward, in first-appearance order of getArtist. It writes them
     * into dateTaken in place and returns the same list. Example: names A, B, A, C get 1, 2, 1, 3.
     * A null name is a valid HashMap key, so all null names share one number.
     */
    private List<FileInfo> numberDuplicateNames(List<FileInfo> rawList){
        Map<String, Integer> nameDictionary = new HashMap<>();
        int index = 1;
        for(FileInfo fi : rawList){
            String folderName = fi.getArtist();
            if(!nameDictionary.containsKey(folderName)){
                fi.setDateTaken(index);  // items sharing a name get the same group number
                nameDictionary.put(folderName, index);
                ++index;
            }else{
                fi.setDateTaken(nameDictionary.get(folderName));
            }
        }
        return rawList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(FilePickerResources.Layouts.fragment_image_photo, container, false);
    }

    /**
     * Counts how many files share each getArtist value, e.g. A, B, A gives {A=2, B=1}. The adapter
     * receives this map alongside the grouped list.
     */
    public Map<String, Integer> countByName(List<FileInfo> dataList) {
        Map<String, Integer> countMap = new HashMap<>();
        List<String> names = new ArrayList<>();
        for (FileInfo item : dataList) {
            names.add(item.getArtist());
        }

        for (String name : names) {
            final Integer count = countMap.get(name);
            if (count == null)
                countMap.put(name, 1);
            else
                countMap.put(name, count + 1);
        }

        return countMap;
    }

    @Override
    public void onPause() {
        refreshAdapter();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the viewer's redraw result refreshes the grid. The listener is told only while
        // FileManager still holds files.
        if (resultCode == ImagePagerActivity.RESULT_REDRAW) {
            adapter.notifyDataSetChanged();
            if (FileManager.getInstance().hasFiles() && fileSelectListener != null) {
                fileSelectListener.onFileSelectChange();
            }
        }
    }

    /**
     * groupId is the number set by numberDuplicateNames. Whether the group counts as already added
     * is read once, before the loop, so every scanned file in that group is either removed or
     * added together. The host refresh and the listener run once per matching file, not once per
     * group.
     */
    @Override
    public void onCheckChanged(long groupId, boolean isChecked) {
        boolean forWatch = true;
        AtomicReference<List<FileInfo>> selectedList = new AtomicReference<>(FileManager.getInstance().getScannedFiles());
        boolean alreadyAdded = FileManager.getInstance().containsDateTaken(groupId);
        for (FileInfo fi : selectedList.get()) {
            if(fi.getDateTaken() == groupId) {
                if(alreadyAdded){
                    FileManager.getInstance().removeFile(fi);
                    // Any removal marks the pingback as an unselect; if no file matches groupId,
                    // it stays a select.
                    forWatch = false;
                }else {
                    FileManager.getInstance().addFile(fi);
                }
                host.refreshAdapter();
                if (fileSelectListener != null) {
                    fileSelectListener.onFileSelectChange();
                }
            }
        }
        // The pingback is sent even when no file matched.
        String currentPageName = isMultiSelect() ? StatConstants.RPAGE_MULTI_SELECT : StatConstants.RPAGE_SINGLE_SELECT;
        String currentPageBlock = "";
        String when = isMultiSelect() ? StatConstants.BLOCK_MULTI_SELECT : StatConstants.BLOCK_SINGLE_SELECT;
        String rseat = forWatch ? StatConstants.RSEAT_SELECT : StatConstants.RSEAT_UNSELECT;
        PingbackSender.getInstance().sendRseatClick(currentPageName, currentPageBlock, when, rseat);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = view.findViewById(FilePickerResources.Ids.asset_grid);
        emptyView = view.findViewById(FilePickerResources.Ids.empty_view);
        // Three columns; the StickyListAdapter is attached later by LoadPhotosTask.showPhotos.
        int columnNum = 3;
        gridView.setNumColumns(columnNum);

        new LoadPhotosTask(getContext(), this).executeOnExecutor(FileManager.executor);
        setupItemClick();
    }

    static class LoadPhotosTask extends AsyncTask<String, Void, List<FileInfo>> {

        /**
         * Filled by loadPhotos on the worker thread and read again in showPhotos; it is the same
         * value that reaches fileList.
         */
        List<FileInfo> photos = null;
        WeakReference<PhotoGridFragment> fragmentRef;
        Context context;

        LoadPhotosTask(Context context, PhotoGridFragment fragment) {
            this.context = context;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final PhotoGridFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }
            super.onPreExecute();
        }

        @Override
        protected List<FileInfo> doInBackground(String... params) {
            return loadPhotos(params);
        }

        protected List<FileInfo> loadPhotos(String... params) {
            final PhotoGridFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return null;
            }
            // The fragment's multiSelect flag is passed through to the scan.
            photos = MediaFileUtils.scanPhotos(context, fragment.multiSelect);
            return photos;
        }

        @Override
        protected void onPostExecute(List<FileInfo> fileList) {
            showPhotos(fileList);
        }

        protected void showPhotos(List<FileInfo> fileList) {
            final PhotoGridFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }
            // Reads the photos field rather than fileList. Both hold the value returned from
            // loadPhotos, so a null scan, or a fragment already gone at scan time, falls to the
            // empty branch.
            if (photos != null && photos.size() > 0) {
                // Groups are numbered in scan order before the ItemCountComparator sort below
                // rearranges the list.
                List<FileInfo> list = fragment.numberDuplicateNames(photos);
                FileManager.getInstance().setScannedFiles(list);
                if (fragment.multiSelect) {
                    FileManager.getInstance().linkDurationsAndDates();
                }
                // Counts are taken from photos, which is the same list object as list, so they
                // match the adapter's data.
                Map<String, Integer> items = fragment.countByName(photos);
                Collections.sort(list, new ItemCountComparator());
                // A new adapter is built on every load, so a reload replaces the previous adapter
                // along with its listeners.
                fragment.adapter = new StickyListAdapter(context, list, items, fragment.checkBoxVisible);
                fragment.gridView.setAdapter(fragment.adapter);
                fragment.adapter.setListener(fragment);
                ((StickyListAdapter) fragment.adapter).setCheckListener(fragment);
                fragment.emptyView.setVisibility(View.GONE);
                fragment.setNoData(false);
            } else {
                if (fragment.adapter != null) {
                    fragment.adapter.clear();
                    fragment.adapter.notifyDataSetChanged();
                }
                fragment.emptyView.setVisibility(View.VISIBLE);
                // In multi-select mode an empty result does not raise the no-data state. A
                // non-empty result clears it in both modes.
                if (!fragment.multiSelect) {
                    fragment.setNoData(true);
                }
            }
        }
    }

    /**
     * Keeps the host's view of the selection in step after the base class handles the pick.
     */
    @Override
    public void onItemSelected(FileInfo fileInfo) {
        super.onItemSelected(fileInfo);
        host.refreshAdapter();
    }

    @Override
    protected void setupViews(View root, Bundle savedInstanceState) {
    }

    @Override
    protected int getLayoutRes() {
        return FilePickerResources.Layouts.fragment_image_photo;
    }

    void setupItemClick() {
        gridView.setOnItemClickListener((parent, view, position, id) -> PhotoGridFragment.this.onItemClick(parent, view, position, id));
    }

    /**
     * Starts a fresh scan whose result replaces the adapter, as in onViewCreated.
     */
    public void reload() {
        new LoadPhotosTask(getContext(), this).executeOnExecutor(FileManager.executor);
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * Saves the value so the next adapter and the viewer intent use it, and applies it now if an
     * adapter exists.
     */
    public void setCheckBoxVisible(boolean visible) {
        checkBoxVisible = visible;
        if (adapter != null) {
            adapter.setCheckable(checkBoxVisible);
        }
    }

    /**
     * The saved value is sent to ImagePagerActivity on the next item click.
     */
    public void setCheckBoxEnabled(boolean enabled) {
        checkBoxEnabled = enabled;
        if (adapter != null) {
            adapter.setCheckEnabled(checkBoxEnabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
