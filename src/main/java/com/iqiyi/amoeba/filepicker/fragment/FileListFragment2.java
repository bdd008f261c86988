/*
 * Shows a list of media files that are fetched in the background, and opens the tapped one in a
 * player. loadData starts LoadFilesTask on FileManager's executor. The task fetches files of type
 * 5 and sorts them. It publishes that first list by storing it in the fragment's items field and
 * sending message 100 to the handler, which calls setItems on the main thread. The task then
 * passes the list through MediaFileUtils.prepareFileList, sorts it again and returns it, so
 * onPostExecute replaces items and calls setItems a second time. The items field is shared by the
 * worker and main threads, and the adapter is rebuilt on each publish.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.adapter.VideoListAdapter;
import com.iqiyi.amoeba.filepicker.launcher.MediaLauncher;
import com.iqiyi.amoeba.filepicker.sort.comparator.FolderFirstNameComparator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListFragment2 extends BaseFileListFragment {

    protected int viewMode;
    protected boolean reverseOrder;
    boolean selectable = true;

    /**
     * The factory is where the flags get set. reverseOrder picks both the comparator and the
     * whole-device scan, selectable is stored, and viewMode is fixed at 4.
     */
    public static FileListFragment2 newInstance(boolean reverseOrder, boolean selectable) {
        FileListFragment2 fragment = new FileListFragment2();
        fragment.reverseOrder = reverseOrder;
        fragment.selectable = selectable;
        fragment.viewMode = 4;
        return fragment;
    }

    /**
     * Passes the full items list, plus the entry read from items at position, to MediaLauncher
     * together with that index.
     */
    private void openItem(FileInfo item, int position) {
        MediaLauncher.startPlayerFromFragment(FileListFragment2.this, items, items.get(position), position, true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A non-empty argument builds a fresh VideoListAdapter over the items field, wires clicks and
     * selection to it and shows it. Otherwise any existing adapter is emptied and the empty view
     * is shown. Callers in this class pass the items field itself, so the size check and the
     * adapter see the same list. Progress is hidden in both branches, which ends the spinner
     * started in LoadFilesTask.onPreExecute; this runs twice per load.
     */
    public void setItems(List<FileInfo> items) {
        if (items != null && items.size() > 0) {
            adapter = new VideoListAdapter(getContext(), reverseOrder);
            adapter.setItems(this.items);
            adapter.setClickListener((item, position) -> openItem(item, position));
            adapter.setSelectListener(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            notifyNoData(false);
        } else {
            if (adapter != null) {
                // The list is replaced rather than cleared, and the adapter is set again so the
                // RecyclerView redraws with no rows.
                this.items = new ArrayList<>();
                adapter.setItems(this.items);
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            notifyNoData(true);
        }
        hideProgress();
    }

    @Override
    protected int getLayoutId() {
        return FilePickerResources.Layouts.fragment_list;
    }

    @Override
    protected void initViews(View root) {
    }

    @Override
    protected void loadData() {
        // reverseOrder is passed as wholeDevice, so one flag controls both which files are
        // fetched and how they are sorted.
        new LoadFilesTask(FileListFragment2.this, handler, reverseOrder).executeOnExecutor(FileManager.executor);
    }

    public void reload() {
        loadData();
    }

    public boolean isReverseOrder() {
        return reverseOrder;
    }

    /**
     * Also reports true when the view has not been inflated yet and emptyView is null.
     */
    public boolean isEmptyViewShown() {
        return emptyView == null || emptyView.getVisibility() == View.VISIBLE;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 100 is handled; any other what value is ignored.
            switch (msg.what) {
                case 100:
                    // the sorted list is ready before the final one
                    setItems(items);
                    break;

            }
        }
    };

    public void setCheckBoxVisible(boolean visible) {
        if (adapter != null) {
            adapter.setCheckable(visible);
        }
    }

    public void setCheckBoxEnabled(boolean enabled) {
        if (adapter != null) {
            adapter.setCheckEnabled(enabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Holds the fragment and handler weakly, so each step returns early instead of touching a
     * fragment that is gone.
     */
    static class LoadFilesTask extends AsyncTask<String, Void, List<FileInfo>> {

        WeakReference<Handler> handlerRef;
        WeakReference<FileListFragment2> fragmentRef;
        boolean wholeDevice;
        long startTime;

        LoadFilesTask(FileListFragment2 fragment, Handler handler, boolean wholeDevice) {
            fragmentRef = new WeakReference<>(fragment);
            handlerRef = new WeakReference<>(handler);
            this.wholeDevice = wholeDevice;
        }

        @Override
        protected void onPreExecute() {
            final FileListFragment2 fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }
            super.onPreExecute();
            // Paired with hideProgress at the end of setItems.
            fragment.showProgress();
            startTime = System.currentTimeMillis();
        }

        @Override
        protected List<FileInfo> doInBackground(String... params) {
            return loadFileList(params);
        }

        protected List<FileInfo> loadFileList(String... params) {
            final FileListFragment2 fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            List<FileInfo> originalFiles = null;

            originalFiles = MediaFileUtils.getFilesByType(fragment.getActivity(), 5, wholeDevice);

            // A null fetch result skips both publishes, and onPostExecute then shows the empty
            // view.
            if (originalFiles != null) {
                // Every returned entry is tagged with type 5, matching the type requested above.
                for (FileInfo file : originalFiles) {
                    file.setFileType(5);
                }


                // When reverseOrder is true, FolderFirstNameComparator is used. Otherwise entries
                // are ordered by getMd5() descending, e.g. values b, a, c come out c, b, a.
                Collections.sort(originalFiles, fragment.reverseOrder ? new FolderFirstNameComparator() :
                        (o1, o2) -> {
                            return compareByNameReverse(o1, o2);
                        });

                // If the handler has been collected, the early list is skipped and only the final
                // result from onPostExecute appears.
                if (handlerRef.get() != null) {
                    fragment.items = new ArrayList<>();
                    fragment.items.addAll(originalFiles);
                    handlerRef.get().sendEmptyMessage(100);
                }

                // The prepared list replaces the sorted one. It is sorted again with the same
                // choice before it is returned to onPostExecute on the main thread.
                originalFiles = MediaFileUtils.prepareFileList(originalFiles, 5);
                Collections.sort(originalFiles, fragment.reverseOrder ? new FolderFirstNameComparator() :
                        (o1, o2) -> {
                            return compareByNameDescending(o1, o2);
                        });
                return originalFiles;
            }
            return null;
        }

        /**
         * Both helpers compare getMd5() with the arguments swapped, which gives descending order;
         * they return the same result for the same pair.
         */
        private static int compareByNameDescending(FileInfo f1, FileInfo f2) {
            return f2.getMd5().compareTo(f1.getMd5());
        }

        private static int compareByNameReverse(FileInfo f1, FileInfo f2) {
            return f2.getMd5().compareTo(f1.getMd5());
        }

        @Override
        protected void onPostExecute(List<FileInfo> fileList) {
            showLoadedFiles(fileList);
        }

        /**
         * Does nothing when the fragment is gone or getActivity() is null. A null result becomes an empty
         * list, which shows the empty view.
         */
        protected void showLoadedFiles(List<FileInfo> fileList) {
            final FileListFragment2 fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.items = new ArrayList<>();
            if (fileList != null) {
                fragment.items.addAll(fileList);
            }
            fragment.setItems(fragment.items);
        }

    }

}
