/*
 * Shows application package files in a four-column grid and lets the user open one or toggle it in
 * the shared FileManager selection. Once the view exists, onViewCreated binds the grid, picks a
 * click handler from mode and multiSelect, and starts AppLoadTask on FileManager.executor. The
 * task refills the fragment's items list off the main thread and reports the count through
 * OnAppNumsListener. In single-select mode it also sorts the list. Back on the main thread it
 * builds or refreshes the AppAdapter and shows or hides the empty view. The adapter, the grid and
 * the click handlers all read the same items list, so a grid position indexes straight into it.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.common.util.FileOpener;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.adapter.AppAdapter;
import com.iqiyi.amoeba.filepicker.image.ApkIconLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPickerFragment extends BaseFilePickerFragment {


    /**
     * Receives the number of loaded entries; the call made from AppLoadTask happens on its
     * background thread, not the main thread.
     */
    public interface OnAppNumsListener {
        void onAppNums(int nums);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Passed to loadEntries as the file type and to AppAdapter. With multiSelect false, 2 makes a
     * click open the file, 1 sends it through openDirectory, and any other value toggles
     * selection.
     */
    int mode;
    /**
     * Also passed to loadEntries as its wholeDevice flag; when false the loaded list is sorted and
     * clicks open entries instead of toggling them.
     */
    protected boolean multiSelect;
    /**
     * One list shared by the task, the adapter and the click handlers; it is cleared and refilled
     * in place rather than reassigned, so the adapter keeps reading current data.
     */
    protected List<FileInfo> items = new ArrayList<>();
    public OnAppNumsListener listener = null;
    /**
     * Read only when the adapter is first built; after that setShowFolders applies changes to the
     * existing adapter directly.
     */
    private boolean showFolders = true;
    View emptyView = null;
    /**
     * Icon loader handed to AppAdapter; showResult builds no adapter while this is null.
     */
    private ApkIconLoader adapterCallback;
    GridView gridView;
    ProgressBar progressBar;




    /**
     * Used when the framework recreates the fragment; onCreate then restores the settings from the
     * arguments Bundle.
     */
    @SuppressLint("ValidFragment")
    public AppPickerFragment() {
    }

   /**
    * These settings are written into fields and also kept in the arguments Bundle, so they are
    * restored when the fragment is recreated.
    */
   public static AppPickerFragment newInstance(boolean multiSelect, boolean showFolders, int mode) {
        AppPickerFragment appPickerFragment = new AppPickerFragment();
        appPickerFragment.mode = mode;
        appPickerFragment.multiSelect = multiSelect;
       appPickerFragment.showFolders  = showFolders;
       Bundle args = new Bundle();
       args.putBoolean("multiSelect", multiSelect);
       args.putBoolean("showFolders", showFolders);
       args.putInt("mode", mode);
       appPickerFragment.setArguments(args);
      return appPickerFragment;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each stored value falls back to the current field, so without arguments the defaults
        // stay: mode 0, multiSelect false, showFolders true.
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("mode", mode);
            multiSelect = args.getBoolean("multiSelect", multiSelect);
            showFolders = args.getBoolean("showFolders", showFolders);
        }
    }



    /**
     * Holds the fragment only through a weak reference, so a pending load does not keep it alive;
     * each step returns early once the reference is cleared.
     */
    public static class AppLoadTask extends AsyncTask {
        WeakReference<AppPickerFragment> fragmentRef;
        Context context;

        AppLoadTask(Context context, AppPickerFragment app) {
            this.context = context;
            this.fragmentRef = new WeakReference<>(app);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() == null) {
                return;
            }

            super.onPreExecute();
            fragmentRef.get().showProgress();
        }

        /**
         * Orders entries by their MD5 string, highest first: with values "b1" and "a9", "b1" sorts
         * ahead. A null MD5 on either side throws NullPointerException.
         */
        private static int compareByMd5Desc(FileInfo a, FileInfo b) {
            return b.getMd5().compareTo(a.getMd5());
        }


        protected List<FileInfo> loadInBackground(String... args) {
            AppPickerFragment appPickerFragment = fragmentRef.get();
            if (appPickerFragment == null) {
                return null;
            }
            // The list is refilled in place because an existing adapter was given this same list;
            // showResult then only has to reattach it to the grid and call notifyDataSetChanged.
            appPickerFragment.items.clear();
            List<FileInfo> sdcardAppApkFiles = BaseFilePickerFragment.loadEntries(context,appPickerFragment.mode, appPickerFragment.multiSelect);
            if (sdcardAppApkFiles != null) {
                appPickerFragment.items.addAll(sdcardAppApkFiles);
            }
            // The count is reported before sorting and from the background thread, so the listener
            // runs off the main thread.
            appPickerFragment.notifyAppNums(appPickerFragment.items.size());

            if (appPickerFragment.items  == null) return null;
            // Only single-select lists are sorted; multi-select keeps the order loadEntries
            // returned.
            if (!appPickerFragment.multiSelect) {
                Collections.sort(appPickerFragment.items, (a, b)-> compareByMd5Desc(a,b));
            }

            return appPickerFragment.items;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast succeeds because onViewCreated passes an actual String[] as the varargs
            // array.
            return this.loadInBackground((String []) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.showResult((List<FileInfo>) o);
        }


        /**
         * Ignores its argument and reads items directly. The adapter is built once, on the first
         * non-empty load; later loads reattach it to a new grid and notify it.
         */
        protected void showResult(List<FileInfo> data) {
            AppPickerFragment appPickerFragment = fragmentRef.get();
            if (appPickerFragment == null) {
                return;
            }
            appPickerFragment.hideProgress();

            // A non-empty list fills the grid; an empty list, or a null icon loader, clears any
            // existing adapter and shows the empty view instead.
            if (appPickerFragment.items  != null && appPickerFragment.items .size() > 0 && appPickerFragment.adapterCallback != null) {
                if (appPickerFragment.adapter == null) {
                    appPickerFragment.adapter =
                            new AppAdapter(context, appPickerFragment.showFolders,  appPickerFragment.items ,appPickerFragment.mode, appPickerFragment.adapterCallback);
                    appPickerFragment.adapter.setListener(appPickerFragment);
                    appPickerFragment.gridView.setAdapter(appPickerFragment.adapter);
                } else {
                    // onViewCreated assigns a new gridView each time the view is recreated, while
                    // the adapter field stays on the fragment, so the current grid may not have it
                    // yet.
                    if (appPickerFragment.gridView.getAdapter() != appPickerFragment.adapter) {
                        appPickerFragment.gridView.setAdapter(appPickerFragment.adapter);
                    }
                    appPickerFragment.adapter.notifyDataSetChanged();
                }

                appPickerFragment.emptyView.setVisibility(View.GONE);
                // The listener gets true here when entries exist and false in the empty branch
                // below.
                if (appPickerFragment.noDataListener != null) {
                    appPickerFragment.noDataListener.onNoData(true);
                }
            } else {
                if (appPickerFragment.adapter != null) {
                    appPickerFragment.adapter.clear();
                    appPickerFragment.adapter.notifyDataSetChanged();
                }

                appPickerFragment.emptyView.setVisibility(View.VISIBLE);
                if (appPickerFragment.noDataListener != null) {
                    appPickerFragment.noDataListener.onNoData( false);
                }

            }
        }
    }


    /**
     * Flips the tapped entry's membership in the FileManager selection, then redraws and notifies
     * fileSelectListener; unlike the base onItemSelected, it sends no pingback.
     */
    private void onItemToggle(AdapterView parent, View view, int position, long id) {
        FileInfo fileInfo = items.get(position);
        if (FileManager.getInstance().containsFileInfo(fileInfo)) {
            FileManager.getInstance().removeFile(fileInfo);
        } else {
            FileManager.getInstance().addFile(fileInfo);
        }
        adapter.notifyDataSetChanged();
        notifySelectChange();
    }


    /**
     * Hands FileOpener the raw path string, whereas openFile hands it a File built from the same
     * path.
     */
    private void openDirectory(AdapterView parent, View view, int position, long id) {
        FileInfo fileInfo = items.get(position);
        FileOpener.openFile(getContext(),fileInfo.getFilePath());
    }

    private void openFile(AdapterView parent, View view, int position, long id) {
        FileInfo fileInfo = items.get(position);
        File file = new File(fileInfo.getFilePath());
        FileOpener.openFile(getContext(),file);

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected void setupViews(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = view.findViewById(FilePickerResources.Ids.gv);
        progressBar = view.findViewById(FilePickerResources.Ids.pb);
        emptyView = view.findViewById(FilePickerResources.Ids.empty_view);

        gridView.setNumColumns(4);
        // Single-select mode 2 opens the file and single-select mode 1 goes to openDirectory.
        // Every other combination toggles selection; for example, mode 1 with multiSelect true
        // toggles.
        if (this.mode == 2 && !multiSelect ) {
            gridView.setOnItemClickListener((parent, itemView, position, id) -> openFile(parent, itemView, position, id) );
        } else if (this.mode == 1 && !multiSelect) {
            gridView.setOnItemClickListener((parent, itemView, position, id) -> openDirectory(parent, itemView, position, id));
        } else {
            gridView.setOnItemClickListener((parent, itemView, position, id) -> onItemToggle(parent, itemView, position, id));
        }


        // Every view creation starts a fresh load, which refills items and reuses the existing
        // adapter if one was built.
        new AppLoadTask(getContext(),this).executeOnExecutor(FileManager.executor, new String[0]);
        // Assigned after the task starts, yet showResult still sees it: onPostExecute is posted to
        // the main thread and cannot run until onViewCreated has returned.
        adapterCallback = new ApkIconLoader(this);
    }

    /**
     * Only registers the count listener that notifyAppNums calls; it overloads the base
     * onItemSelected(FileInfo) and does not select anything.
     */
    public void onItemSelected(OnAppNumsListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return FilePickerResources.Layouts.fragment_apk;
    }


    public void showProgress() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }


    /**
     * Also true while the view is not bound yet and emptyView is still null.
     */
    public boolean isEmptyVisible() {
        return emptyView == null || emptyView.getVisibility() == View.VISIBLE;
    }

    public void notifyAppNums(int nums) {
        if (listener != null) {
            listener.onAppNums(nums);
        }
    }

    /**
     * Stores the flag for a later adapter build and applies it at once to an existing adapter
     * through setCheckable.
     */
    public void setShowFolders(boolean show) {
       this.showFolders = show;
       if (adapter != null) {
           adapter.setCheckable(show);
       }
    }

    public void setShowChecks(boolean showCheck) {
        if (adapter != null) {
            adapter.setCheckEnabled(showCheck);
        }
    }

    @Override
    public void onResume() {
        // refreshAdapter redraws selection state and notifies fileSelectListener, but only if an
        // adapter exists.
        refreshAdapter();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
