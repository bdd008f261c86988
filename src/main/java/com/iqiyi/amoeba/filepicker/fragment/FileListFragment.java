/*
 * Lists files of type 4 in a RecyclerView. Normally they are sorted by MD5; in flat mode they are
 * sorted folders first by name. loadData starts FileLoadTask on FileManager.executor, which
 * gathers and sorts the files off the main thread. The task hands the list to showFiles, which
 * replaces items, builds a new AudioAdapter and switches between the list and the empty view.
 * Tapping an entry launches the media player over the whole list; checking one goes through the
 * base onItemSelected.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.os.AsyncTask;
import android.view.View;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.adapter.AudioAdapter;
import com.iqiyi.amoeba.filepicker.launcher.MediaLauncher;
import com.iqiyi.amoeba.filepicker.sort.comparator.FolderFirstNameComparator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListFragment extends BaseFileListFragment {

    protected int fileType;
    protected boolean flatMode;
    /**
     * Static, so shared by every instance; only a non-flat load with a non-null result writes it,
     * and from the background thread.
     */
    public static boolean hasFiles =  false;
    boolean showAll = true;


    public FileListFragment() {
        super();
    }

    /**
     * Settings live only in fields, with no arguments Bundle, so a fragment recreated through the
     * no-argument constructor has flatMode false, showAll true and fileType 0.
     */
    public static FileListFragment newInstance(boolean flatMode, boolean showAll) {
        FileListFragment fileListFragment = new FileListFragment();
        fileListFragment.flatMode = flatMode;

        fileListFragment.showAll = showAll;
        fileListFragment.fileType = 4;

        return fileListFragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Passes the whole items list along with the tapped entry and its index.
     */
    private void openItem(FileInfo fileInfo, int position) {
        MediaLauncher.startPlayerFromFragment(this,  items, items.get(position), position, false);
    }

    /**
     * Builds a new AudioAdapter on every non-empty load, so settings applied through
     * setShowFolders or setShowChecks went to the previous adapter and are not reapplied here.
     */
    void showFiles(List<FileInfo> data) {
        hideProgress();

        // A null result takes the empty branch below; items then stays null unless an adapter
        // already exists.
        items  = data;

        if (items  != null && items.size() > 0) {
            adapter = new AudioAdapter(getContext(),flatMode);
            adapter.setItems(items);
            adapter.setClickListener((fileInfo, position) -> openItem(fileInfo, position));
            adapter.setSelectListener(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            notifyNoData(false);
        } else {
            // An existing adapter gets a fresh empty list and stays attached, so it shows nothing
            // instead of stale entries.
            if (adapter != null) {
                items = new ArrayList<>();
                adapter.setItems(items);
                recyclerView.setAdapter(adapter);
            }

            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            notifyNoData(true);
        }

    }

    @Override
    protected int getLayoutId() {
        return FilePickerResources.Layouts.fragment_list;
    }

    @Override
    protected void loadData() {
        // flatMode is passed as the task's wholeDevice flag.
        new FileLoadTask(this, flatMode).executeOnExecutor(FileManager.executor, new String[0]);
    }

    public void reloadFiles() {
       loadData();
    }

    /**
     * Holds the fragment weakly; each step checks the reference and stops once the fragment has
     * been collected.
     */
    static class FileLoadTask extends AsyncTask{
        WeakReference<FileListFragment> fragmentRef;
        boolean wholeDevice;

        FileLoadTask(FileListFragment fileListFragment, boolean wholeDevice) {
            this.fragmentRef = new WeakReference<>(fileListFragment);
            this.wholeDevice = wholeDevice;
        }

        private static int compareByMd5Desc(FileInfo a, FileInfo b) {
            return b.getMd5().compareTo(a.getMd5());
        }

        protected List<FileInfo> loadInBackground(String... args) {
            FileListFragment fragment = fragmentRef.get();
            // The fragment may already be gone when the task runs
            if (fragment == null) {
                return null;
            }
            // The type is fixed at 4 here rather than read from the fileType field.
            List<FileInfo> fileInfoList = MediaFileUtils.getFiles(fragment.getActivity(),4, wholeDevice);
            if (fileInfoList != null) {
                Comparator<FileInfo> comparator;
                // Non-flat lists update hasFiles and sort by MD5 descending, so files with MD5
                // "b1" and "a9" come out "b1" first. Flat lists use FolderFirstNameComparator
                // instead.
                if (!fragment.flatMode) {
                    hasFiles = fileInfoList.size() > 0;
                    comparator = (a,b) -> {
                       return compareByMd5Desc(a,b);
                    };
                } else {
                    comparator = new FolderFirstNameComparator();
                }
                Collections.sort(fileInfoList, comparator);
            }


            return fileInfoList;
        }

        /**
         * Skips delivery once the fragment is gone; a null list from getFiles is still delivered
         * and shown as empty.
         */
        protected void deliverFiles(List<FileInfo> files) {
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().showFiles(files);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((String [])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverFiles((List<FileInfo>) o);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }
            super.onPreExecute();
            fragmentRef.get().showProgress();
        }
    }


    public boolean isFlat() {
        return flatMode;
    }

    public boolean isEmptyVisible() {
        return emptyView == null || emptyView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void initViews(View v) {

    }


    public void setShowFolders(boolean show) {
        if (adapter != null) {
            adapter.setCheckable(show);
        }
    }

    /**
     * Affects only the current adapter; the next load replaces it with a new one.
     */
    public void setShowChecks(boolean showCheck) {
        if (adapter != null) {
            adapter.setCheckEnabled(showCheck);
        }
    }

    @Override
    public void onResume() {
        refreshAdapter();
        super.onResume();
    }
}
