/*
 * Shows a file picker over device storage. The top level lists categories (local storage or
 * "other", depending on mode, plus documents, archives and e-books), with counts from a background
 * scan. Tapping a category fills the shared file list, and opening folders in local storage pushes
 * breadcrumb tabs that goBack pops. LoadFilesTask scans on an executor into scratch lists under
 * scanLock, then hands them to the public category lists on the main thread and refreshes the
 * view. Row checks add or remove files in the FileManager selection, send a pingback and notify
 * the selection listener.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.common.util.FileOpener;
import com.iqiyi.amoeba.util.HotspotNames;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.DirectoryAdapter;
import com.iqiyi.amoeba.filepicker.adapter.FileAdapter;
import com.iqiyi.amoeba.filepicker.adapter.StorageAdapter;
import com.iqiyi.amoeba.filepicker.listener.NoDataListener;
import com.iqiyi.amoeba.filepicker.model.FileItem2;
import com.iqiyi.amoeba.filepicker.model.FileItem;
import com.iqiyi.amoeba.filepicker.launcher.MediaLauncher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment for browsing storage and file categories
 */
public class StorageFragment extends Fragment {

    private static final String ARG_LOCAL_MODE = "local_mode";

    /**
     * Per instance, read from the arguments set by newInstance, and used by LoadFilesTask.
     */
    private boolean localMode = false;

    /**
     * These views are bound in onCreateView, and the adapters are built in setupLists, so both
     * must run before any navigation or refresh method is used.
     */
    private RecyclerView tabsView;
    private RecyclerView fileListView;
    private StorageAdapter rootAdapter;
    private DirectoryAdapter tabAdapter;
    private FileAdapter fileAdapter;
    public ProgressBar progressBar;
    private View divider;
    private View emptyView = null;

    /**
     * Passed to the image pager when an image opens, and to the file adapter as its check-enabled
     * flag.
     */
    private boolean multiSelect = true;

    private OnFileSelectionChangeListener selectionListener;
    private NoDataListener noDataListener;

    // 1 for file root, 2 for local storage, 3 documents, 4 zip, 5 ebook, 6 other files
    private int currentCategory = 1;
    /**
     * Set once an image is opened in the pager, so that onResume redraws the list to show
     * selections made there.
     */
    private boolean contentChanged;

    // pre scanned files
    public List<FileInfo> ebooks = new ArrayList<>();
    public List<FileInfo> documents = new ArrayList<>();
    public List<FileInfo> zipFiles = new ArrayList<>();
    public List<FileInfo> otherFiles = new ArrayList<>();

    // filled by the background scan and handed to the lists above on the main thread
    private List<FileInfo> scannedEbooks = new ArrayList<>();
    private List<FileInfo> scannedDocuments = new ArrayList<>();
    private List<FileInfo> scannedZipFiles = new ArrayList<>();
    private List<FileInfo> scannedOtherFiles = new ArrayList<>();
    /**
     * Held by LoadFilesTask while it clears, scans and captures the scratch lists, so two
     * overlapping scans cannot interleave on them.
     */
    private final Object scanLock = new Object();

    /**
     * Interface for handling file selection changes
     */
    public interface OnFileSelectionChangeListener {
        void onFileSelectionChange();
    }

    public StorageFragment() {
    }

    /**
     * Keeps only files, not folders (checked marks a folder), whose file type is 3 or 4. Used to
     * build the playlist handed to the player.
     */
    private List<FileInfo> filterDocumentsAndZips(List<FileInfo> files) {
        List<FileInfo> list = new ArrayList<>();
        for (FileInfo file : files) {
            if (!file.checked && (MediaFileUtils.getFileType(file.getFileName()) == 4 || MediaFileUtils.getFileType(file.getFileName()) == 3)) {
                list.add(file);
            }
        }

        return list;
    }

    /**
     * Like filterDocumentsAndZips but for a single type. For example, with type 2 only non-folder
     * entries of type 2 in the current list are kept, in list order.
     */
    private List<FileInfo> filterByType(List<FileInfo> files, int type) {
        List<FileInfo> list = new ArrayList<>();
        for (FileInfo file : files) {
            if (!file.checked && MediaFileUtils.getFileType(file.getFileName()) == type) {
                list.add(file);
            }
        }

        return list;
    }

    /**
     * Breadcrumb taps go through navigateTo exactly like tab taps, so a type 1 crumb returns to
     * the root and a type 2 crumb relists that folder.
     */
    private void onBreadcrumbClick(View view, int position) {
        navigateTo(tabAdapter.items.get(position));
    }

    /**
     * Open a file entry (folder or file)
     */
    private void openEntry(FileInfo entry) {
        // checked marks a directory
        if (entry.checked) {
            // The folder is listed before its crumb is pushed. goBack later navigates to the crumb
            // before this one.
            listFolder(new File(entry.getFilePath()));
            FileItem item = new FileItem(entry.getFileName(), entry.getFilePath(), 2);
            tabAdapter.items.add(item);
            // notify the adapter that its data changed
            tabAdapter.notifyDataSetChanged();
            tabsView.smoothScrollToPosition(tabAdapter.items.size() - 1);
        } else {
            openFile(entry);
        }
    }

    /**
     * Setup list RecyclerView items
     */
    private void setupLists() {

        // Needs localMode already read from the arguments (done in onCreateView), because the file
        // adapter and the category list both depend on it.
        fileListView.setLayoutManager(new LinearLayoutManager(getContext()));
        fileAdapter = new FileAdapter(getActivity(), localMode);
        fileListView.setAdapter(rootAdapter);
        
        // Setup click listener
        fileAdapter.setListener(new FileAdapter.FileClickListener() {
            @Override
            public void onCheck(int position) {
                toggleSelection(position);
            }

            @Override
            public void onRowClick(View view, int position) {
                openEntry(fileAdapter.items.get(position));
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        fileListView.setLayoutManager(layoutManager);

        // Categories are built while the scan lists are still empty, so every count reads 0 until
        // refreshContent rebuilds them after the scan.
        rootAdapter = new StorageAdapter(getActivity(), buildCategories());
        fileListView.setAdapter(rootAdapter);
        rootAdapter.setListener((view, position) -> onCategoryClick(view, position));

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabsView.setLayoutManager(layoutManager);
        
        // The tab adapter is not attached here. showCategory and setBreadcrumbs attach it, or
        // replace it, when the user leaves the root.
        tabAdapter = new DirectoryAdapter(getActivity(), new ArrayList<>());
        tabAdapter.setListener((view, position) -> onTabClick(view, position));
    }

    /**
     * Load files from storage
     */
    private void loadFiles() {
        // Runs on FileManager's executor. The task only keeps a weak reference to this fragment,
        // so a finished scan for a detached fragment is dropped.
        new LoadFilesTask(this).executeOnExecutor(FileManager.executor);
    }

    /**
     * Returns "used/total" for the primary storage path, with used taken as total minus free
     * space. For example, 64 GB total and 16 GB free give the formatted form of 48 GB, a slash,
     * then 64 GB.
     */
    private String storageUsage() {
        String primaryStoragePath = "/storage/emulated/0";
        File storage = new File(primaryStoragePath);
        return MediaFileUtils.formatFileSize(storage.getTotalSpace() - storage.getFreeSpace()) + "/" + MediaFileUtils.formatFileSize(storage.getTotalSpace());
    }

    private void clearLists() {
        // New lists, not cleared ones: the scan fills them off the main thread while the list on
        // screen keeps the old ones until LoadFilesTask hands these over.
        scannedEbooks = new ArrayList<>();
        scannedDocuments = new ArrayList<>();
        scannedOtherFiles = new ArrayList<>();
        scannedZipFiles = new ArrayList<>();
    }

    private void onTabClick(View view, int position) {
        FileItem item = tabAdapter.items.get(position);
        navigateTo(item);
    }

    /**
     * Open file in appropriate viewer
     */
    private void openFile(FileInfo entry) {
        // Dispatches on the file type of the name. Unknown types fall to the default case and
        // nothing is opened.
        int type = MediaFileUtils.getFileType(entry.getFileName());
        switch (type) {
            case 2:
                MediaLauncher.startImagePager(getActivity(),
                        filterByType(fileAdapter.items, 2),
                        entry, localMode, multiSelect);
                // The session fields are set only for the image path, and are picked by mode for
                // the later pingbacks.
                SessionStore.getInstance().setS2(localMode ? StatConstants.PAGE_LOCAL : StatConstants.PAGE_HOTSPOT);
                SessionStore.getInstance().setS3(localMode ? StatConstants.BLOCK_LOCAL : StatConstants.BLOCK_HOTSPOT);
                SessionStore.getInstance().setSubRpage("");
                // The index comes from FileManager's displayed list, not from the adapter, and
                // indexOf yields -1 when the entry is not there.
                SessionStore.getInstance().setS4(Integer.toString(FileManager.getInstance().displayedFiles.indexOf(entry)));
                contentChanged = true;

                break;
            case 3:
            case 4:
                // Only files of types 3 and 4 in the current list are passed as the playlist, with
                // the tapped entry as the start.
                MediaLauncher.startPlayer(getActivity(), filterDocumentsAndZips(fileAdapter.items), entry);
                break;
            case 1:
            case 5:
            case 6:
            case 7:
            case 8: {
                // Types 1 and 5 to 8 go to the system opener with the raw file path.
                File file = new File(entry.getFilePath());
                FileOpener.open(getActivity(), file);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Type 1 resets to the category list, type 2 relists a folder and rebuilds the crumbs from its
     * path, and types 3 to 6 fall through to showCategory. Any other type does nothing.
     */
    private void navigateTo(FileItem item) {
        switch (item.type) {
            case 1: // root
                currentCategory = 1;
                tabAdapter.items.clear();
                fileListView.setAdapter(rootAdapter);
                tabsView.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);

                updateEmptyState(false);

                break;
            case 2: // Local Storage
                currentCategory = 2;
                // The folder is listed before setBreadcrumbs runs, because setBreadcrumbs may
                // overwrite item.path with the last crumb it adds.
                listFolder(new File(item.path));
                setBreadcrumbs(item);
                fileListView.setAdapter(fileAdapter);
                tabsView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                break;
            case 3: // Documents

            case 4: // zip

            case 5:  // ebook

            case 6: //other files

                showCategory(item.type);
                tabsView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists one folder level, with no recursion and without hidden entries. If listFiles returns
     * null, for example when the path is unreadable or not a folder, the adapter keeps its
     * previous items, but the empty view is shown.
     */
    private void listFolder(File folder) {
        File[] list = folder.listFiles();
        List<FileInfo> files = null;
        if (list != null) {
            files = new ArrayList<>();
            for (File file: list) {
                if (file.isHidden()) {
                    continue;
                }
                FileInfo fileInfo = new FileInfo();
                fileInfo.setFileName(file.getName());
                fileInfo.setFilePath(file.getPath());
                fileInfo.setSize(file.length());
                // checked is reused to mark folders, and openEntry and the filters rely on this.
                fileInfo.checked = file.isDirectory();
                // position carries the modification time rather than a list index.
                fileInfo.position = file.lastModified();
                files.add(fileInfo);
            }
            fileAdapter.setItems(files);
        }

        // The empty state is true when listing failed or the folder has no visible entries.
        updateEmptyState(files != null && files.size() > 0 ? false : true);
    }

    private void onCategoryClick(View view, int position) {
        // Category rows carry the same type numbers that showCategory switches on, so the row
        // order set by buildCategories does not matter here.
        FileItem2 item = (FileItem2) rootAdapter.getItems().get(position);
        int type = item.type;
        showCategory(type);
    }

    /**
     * Does nothing once detached, because the crumb labels need the context.
     */
    private void showCategory(int type) {
        if (getContext() == null)
            return;

        tabsView.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        // The crumbs are reset to the root crumb plus one crumb for the chosen category. goBack
        // from here therefore always returns to the root.
        tabAdapter.items.clear();
        tabAdapter.items.add(new FileItem(getContext().getString(R.string.file_picker_file), "root", 1));
        switch (type) {
            case 3:
                fileAdapter.setItems(documents);
                tabAdapter.items.add(new FileItem(getContext().getString(R.string.file_picker_documents), "", 3));
                break;
            case 4:
                fileAdapter.setItems(zipFiles);
                tabAdapter.items.add(new FileItem(getContext().getString(R.string.file_picker_zip), "", 4));
                break;
            case 5:
                fileAdapter.setItems(ebooks);
                tabAdapter.items.add(new FileItem(getContext().getString(R.string.file_picker_e_book), "", 5));
                break;
            case 6:
                fileAdapter.setItems(otherFiles);
                tabAdapter.items.add(new FileItem(getContext().getString(R.string.file_picker_other), "", 6));
                break;
            case 2: //2 local storage
                // Category 2 lists the fixed primary storage root rather than a scanned list.
                File folderRoot = new File("/storage/emulated/0");
                listFolder(folderRoot);
                tabAdapter.items.add(new FileItem(getContext().getString(R.string.file_picker_local_storage), "/storage/emulated/0", 2));
                break;
            default:
                break;
        }

        // currentCategory is updated only after the items are set, so a later refreshContent
        // reloads the same category.
        currentCategory = type;
        fileListView.setAdapter(fileAdapter);

        // fileAdapter.items is read after the switch. For a type with no case this is still the
        // previous list.
        updateEmptyState(fileAdapter.items == null || fileAdapter.items.size() == 0 ? true : false);
        tabsView.setAdapter(tabAdapter);
        tabsView.smoothScrollToPosition(tabAdapter.items.size() - 1);
        hideProgress();
    }

    public static StorageFragment newInstance(boolean isLocalModel) {
        // The flag is kept in the arguments so a recreated fragment keeps its mode; setupLists
        // and the scan read it.
        StorageFragment fragment = new StorageFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOCAL_MODE, isLocalModel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list and the empty view are shown alternately. The listener is also told "no data"
     * whenever the root is showing, even if it is not empty.
     */
    private void updateEmptyState(boolean isEmpty) {
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        fileListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        notifyNoData(isEmpty || currentCategory == 1);
    }

    /**
     * The root check is repeated here so that direct callers, such as onViewCreated and
     * refreshContent, also report "no data" while at the root.
     */
    private void notifyNoData(boolean isEmpty) {
        if (noDataListener != null) {
            noDataListener.onNoData(isEmpty || currentCategory == 1);
        }
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must be read before onViewCreated, because setupLists passes localMode to the file
        // adapter and the categories.
        if (getArguments() != null) {
            localMode = getArguments().getBoolean(ARG_LOCAL_MODE, false);
        }
        android.view.View rootView = inflater.inflate(R.layout.fragment_storage, container, false);

        progressBar = rootView.findViewById(R.id.pb);
        tabsView = rootView.findViewById(R.id.rv_directory_tabs);
        fileListView = rootView.findViewById(R.id.rv_list);
        divider = rootView.findViewById(R.id.divider);
        emptyView = rootView.findViewById(R.id.empty_view);

        return rootView;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupLists must come before loadFiles, because the task's completion calls
        // refreshContent, which uses both adapters.
        setupLists();
        loadFiles();
        notifyNoData(true);
    }

    /**
     * Set breadcrumbs for folder navigation
     */
    public void setBreadcrumbs(FileItem item) {
        // Builds crumbs as "file", then "local storage", then one crumb per folder below the
        // primary root. It then replaces tabAdapter, so its click listener becomes
        // onBreadcrumbClick.
        String fullPath = item.path;
        String[] folderLabels = MediaFileUtils.splitPath(fullPath);
        String[] folderPaths = MediaFileUtils.getParentPaths(fullPath);

        List<FileItem> items = new ArrayList<>();
        if (getContext() == null)
            return;
        items.add(new FileItem(getContext().getString(R.string.file_picker_file), "root", 1));
        items.add(new FileItem(getContext().getString(R.string.file_picker_local_storage), "/storage/emulated/0", 2));
        // start stays -1 if no parent path equals the primary root. In that case only the two
        // fixed crumbs are produced.
        int start = -1;
        for (int i = 0; i < folderLabels.length; i++) {
            if (folderPaths[i].equals("/storage/emulated/0")) {
                start = i;
                folderLabels[i] = getContext().getString(R.string.file_picker_local_storage);
            }

            // This skips every level up to and including the root itself, since the root already
            // has its fixed crumb.
            if (i <= start || start <= -1) {
                continue;
            }

            FileItem file = new FileItem(folderLabels[i], folderPaths[i], 2);
            // The passed item is overwritten with each added level, so it ends as the deepest
            // crumb. Callers that need the original path must read it first.
            item.name = folderLabels[i];
            item.path = folderPaths[i];

            items.add(file);
        }

        // A new adapter replaces the one pushed to by openEntry, so crumbs from earlier browsing
        // are discarded.
        tabAdapter = new DirectoryAdapter(getActivity(), items);
        tabAdapter.setListener((view, position) -> onBreadcrumbClick(view, position));
        tabsView.setAdapter(tabAdapter);
        tabsView.smoothScrollToPosition(tabAdapter.items.size() - 1);
    }

    /**
     * Set selection change listener
     */
    public void setSelectionListener(OnFileSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Set no data listener
     */
    public void setNoDataListener(NoDataListener listener) {
        this.noDataListener = listener;
    }

    /**
     * Recurses into every non-hidden subdirectory and keeps non-hidden files whose name contains a
     * dot. It appends to the scan lists without clearing them, so callers must clear first.
     */
    public void scanFolder(File folder) {
        // A file or a missing path is ignored, and so is a folder that listFiles cannot read.
        if (folder.isFile() || !folder.exists()) {
            return;
        }

        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }

        for (File file : children) {
            if (file.isDirectory()) {
                if (!file.isHidden()) {
                    scanFolder(file);
                }
            } else {
                String filename = file.getName();
                if (!file.isHidden() && filename.contains(".")) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFileName(file.getName());
                    fileInfo.setFilePath(file.getPath());
                    fileInfo.setSize(file.length());
                    fileInfo.checked = false;
                    fileInfo.position = file.lastModified();
                    // The suffix is taken from the last dot and includes the dot, so "a.tar.gz"
                    // gives ".gz". It is compared by exact string match against the extension
                    // arrays.
                    String suffix = filename.substring(filename.lastIndexOf("."));
                    // The e-book check is independent of the chain below, so a suffix listed as
                    // both e-book and document is added to both lists.
                    if (Arrays.asList(FileInfo.EBOOK_EXTENSIONS).contains(suffix)) {
                        scannedEbooks.add(fileInfo);
                    }

                    // Documents take priority over archives. Files that match neither are kept as
                    // "other" only in hotspot mode and only when their file type is 8.
                    if (Arrays.asList(FileInfo.DOCUMENT_EXTENSIONS).contains(suffix)) {
                        scannedDocuments.add(fileInfo);
                    } else if (Arrays.asList(FileInfo.ARCHIVE_EXTENSIONS).contains(suffix)) {
                        scannedZipFiles.add(fileInfo);
                    } else {
                        if (!localMode && MediaFileUtils.getFileType(file.getName()) == 8) {
                            scannedOtherFiles.add(fileInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Local mode gives local storage (with its usage), documents, archives and e-books. Hotspot
     * mode gives documents, archives, e-books and other. The counts are the current sizes of the
     * public lists, shown as text.
     */
    public List<FileItem2> buildCategories() {
        if (getContext() == null)
            return new ArrayList<FileItem2>();

        List<FileItem2> categories = new ArrayList<FileItem2>();

        if(localMode){
            FileItem2 category = new FileItem2(getContext().getString(R.string.file_picker_local_storage), storageUsage(), 2);
            categories.add(category);
        }


        FileItem2 category = new FileItem2(getContext().getString(R.string.file_picker_documents), "" + documents.size(), 3);
        categories.add(category);

        category = new FileItem2(getContext().getString(R.string.file_picker_zip), "" + zipFiles.size(), 4);
        categories.add(category);

        category = new FileItem2(getContext().getString(R.string.file_picker_e_book), "" + ebooks.size(), 5);
        categories.add(category);

        if(!localMode) {
            category = new FileItem2(getContext().getString(R.string.file_picker_other), "" + otherFiles.size(), 6);
            categories.add(category);
        }

        return categories;
    }

    /**
     * Rescan the storage
     */
    public void reload() {
        loadFiles();
    }

    /**
     * Refresh the selection view
     */
    public void refreshSelection() {
        // Redraws the check marks after the selection was changed elsewhere, and then tells the
        // selection listener.
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
            selectionListener.onFileSelectionChange();
        }
   }

    /**
     * AsyncTask for loading files in background
     */
    static class LoadFilesTask extends AsyncTask<String, Integer, List<FileInfo>> {
        /**
         * The references are captured from the fragment's scratch lists while the lock is held, so
         * a later scan's clearLists, which swaps in new lists, does not change what this task
         * hands over.
         */
        WeakReference<StorageFragment> fragmentRef;
        List<FileInfo> ebooks;
        List<FileInfo> documents;
        List<FileInfo> zipFiles;
        List<FileInfo> otherFiles;

        LoadFilesTask(StorageFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Load files in background thread
         */
        protected List<FileInfo> scanInBackground(String... params) {
            // Returns early if the fragment has been collected or getActivity() is null. The result is
            // always null; the scan writes into the fragment's lists instead.
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                return null;
            }

            // Fresh lists before scanning so a reload does not append duplicates to the previous
            // results.
            StorageFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // Clearing, scanning and capturing form one critical section. A second task waits here
            // instead of appending into the same lists mid-scan.
            synchronized (fragment.scanLock) {
                fragment.clearLists();
                File root = fragment.localMode ? new File("/storage/emulated/0") : new File(HotspotNames.getPath());
                fragment.scanFolder(root);
                // These stay null if doInBackground returned early. onScanFinished then leaves the
                // fragment's lists unchanged.
                ebooks = fragment.scannedEbooks;
                documents = fragment.scannedDocuments;
                zipFiles = fragment.scannedZipFiles;
                otherFiles = fragment.scannedOtherFiles;
            }

            return null;
        }

        @Override
        protected List<FileInfo> doInBackground(String... params) {
            return scanInBackground(params);
        }

        /**
         * Update UI with loaded files
         */
        protected void onScanFinished(List<FileInfo> result) {
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                return;
            }

            // The public lists are replaced as whole references on the main thread, so adapters
            // still holding the old lists keep them until refreshContent sets them again.
            if (ebooks != null) {
                fragmentRef.get().ebooks = ebooks;
                fragmentRef.get().documents = documents;
                fragmentRef.get().zipFiles = zipFiles;
                fragmentRef.get().otherFiles = otherFiles;
            }

            // Hide progress bar when task completes
            fragmentRef.get().hideProgress();
            // Refreshes the current category's list and rebuilds the category counts, even when no
            // new lists were handed over.
            fragmentRef.get().refreshContent();
        }

        @Override
        protected void onPostExecute(List<FileInfo> result) {
            onScanFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the scan. If the fragment is gone, no progress bar is
            // shown.
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                return;
            }

            super.onPreExecute();
            // Show progress bar when task starts
            fragmentRef.get().showProgress();
        }
    }

    /**
     * Show progress bar
     */
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Hide progress bar
     */
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Only categories 3 to 6 are reloaded from the scan lists. A local storage folder listing and
     * the root are left as they are, apart from the rebuilt category counts.
     */
    public void refreshContent() {
        switch (currentCategory) {
            case 3:
                fileAdapter.setItems(documents);
                break;
            case 5:
                fileAdapter.setItems(ebooks);
                break;
            case 6:
                fileAdapter.setItems(otherFiles);
                break;
            case 4:
                fileAdapter.setItems(zipFiles);

        }

        // The counts are rebuilt on every refresh, so the root rows match the latest scan.
        rootAdapter.setItems(buildCategories());
        if (currentCategory != 1) {
            updateEmptyState(fileAdapter.items == null || fileAdapter.items.size() == 0 ? true : false);
        } else {
            notifyNoData(true);
        }
    }

    public boolean goBack() {
        // Returns true when the caller should handle back itself, at the root or with a single
        // crumb. Otherwise it moves to the second-to-last crumb: [File, Documents] goes to the
        // root, and [File, Local, DCIM] relists local storage.
        if (currentCategory == 1 || tabAdapter.items.size() == 1) {
            return true;
        } else {
            navigateTo(tabAdapter.items.get(tabAdapter.items.size() - 2));
            return false;
        }
    }

    public boolean isShowingEmptyOrRoot() {
        // True before onCreateView as well, since emptyView is still null then.
        return emptyView == null || emptyView.getVisibility() == View.VISIBLE || currentCategory == 1;
    }

    public void toggleSelection(int position) {
        FileInfo fileInfo = fileAdapter.items.get(position);

        // The selection lives in the FileManager singleton, so it is shared with the image pager
        // and other screens. The pingback sends the mode's page name both as page and as block,
        // with select or unselect as the seat.
        if (FileManager.getInstance().containsFileInfo(fileInfo)) {
            FileManager.getInstance().removeFile(fileInfo);

            PingbackSender.getInstance().sendRseatClick(localMode ? StatConstants.PAGE_LOCAL : StatConstants.PAGE_HOTSPOT, "", localMode ? StatConstants.PAGE_LOCAL : StatConstants.PAGE_HOTSPOT, StatConstants.SEAT_UNSELECT);
        } else {
            FileManager.getInstance().addFile(fileInfo);

            PingbackSender.getInstance().sendRseatClick(localMode ? StatConstants.PAGE_LOCAL : StatConstants.PAGE_HOTSPOT, "", localMode ? StatConstants.PAGE_LOCAL : StatConstants.PAGE_HOTSPOT, StatConstants.SEAT_SELECT);
        }

        // notify the adapter that this row changed
        fileAdapter.notifyItemChanged(position);
        selectionListener.onFileSelectionChange();
    }

    public void setSelectionMode(boolean selectMode) {
        if (fileAdapter != null) {
            fileAdapter.setCheckable(selectMode);
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        if (fileAdapter != null) {
            fileAdapter.setCheckEnabled(this.multiSelect);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only pays off after an image was opened. The flag is not cleared here, so each later
        // resume redraws too.
        if (contentChanged && fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
    }
}
