/*
 * Lists the device's images grouped into folders. LoadFoldersTask loads every image off the main
 * thread, makes the list FileManager's checked files and groups it with MediaGrouper. On the main
 * thread it then shows the groups through a FolderAdapter, or shows the empty view. Tapping a
 * folder asks the host ChildImageFragment to open its album tab at that folder's position.
 * Checking a folder adds or removes all its files in FileManager, sends a pingback, redraws every
 * tab and notifies selectionListener.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.FilePickerResources.Ids;
import com.iqiyi.amoeba.filepicker.FilePickerResources.Layouts;
import com.iqiyi.amoeba.filepicker.adapter.FolderAdapter;
import com.iqiyi.amoeba.filepicker.listener.NoDataListener;
import com.iqiyi.amoeba.filepicker.model.FileGroup;
import com.iqiyi.amoeba.filepicker.group.MediaGrouper;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImageFolderFragment extends Fragment implements
		FolderAdapter.FolderClickListener, FolderAdapter.FolderCheckListener {
	public final String TAG = ImageFolderFragment.class.getSimpleName();
	// Flipped on every folder check; chooses which rseat is reported.
	private static boolean selectMode;
	private RecyclerView recyclerView;

	private ChildImageFragment parent;
	private FileSelectionListener selectionListener;
	private FolderAdapter adapter;
	private View emptyView = null;
	public NoDataListener noDataListener;
	ProgressBar progressBar;

	/**
	 * Set in onPostExecute; the click and check callbacks index into it by adapter position.
	 */
	private List<FileGroup> folders = null;

	@SuppressLint("ValidFragment")
	public ImageFolderFragment() {
	}

	public static ImageFolderFragment newInstance(
			ChildImageFragment parent) {
		ImageFolderFragment fragment = new ImageFolderFragment();
		// Parent must be set here, as onClick and onCheck call it.
		fragment.parent = parent;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.fragment_image_folders,
				container, false);
		recyclerView = view.findViewById(Ids.rv_main_imageFolders);
		progressBar = view.findViewById(Ids.pb);
		emptyView = view.findViewById(Ids.empty_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(
				getContext()));
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override public void onClick(View view, int position) {
		int folderPosition = position;
		// The folder's ordinal is looked up by folder id in FileManager's counts map and used both
		// as the album tab's initial position and as a scroll target. The scroll moves an album
		// grid that already exists; a new one applies the initial position after its own load,
		// since the committed transaction has not built its view yet.
		Integer folderId = folders.get(folderPosition).getId();
		int folderOrdinal = (Integer) FileManager.getInstance().getCounts().get(folderId);
		parent.showTab(3, true, folderOrdinal);
		parent.scrollAlbumTo(folderOrdinal);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts once the view exists, because onPostExecute writes into the recycler and empty
		// views.
		new LoadFoldersTask(getContext(), this)
				.executeOnExecutor(FileManager.executor);
	}

	public void setSelectionListener(FileSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}


	public void setNoDataListener(NoDataListener listener) {
		this.noDataListener = listener;
	}


	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override public void onStop() {
		super.onStop();
	}

	@Override public void onResume() {
		// Redraws on every resume so selection changes made elsewhere show up.
		refreshAdapter();
		super.onResume();
	}
	
	public void showProgress(){
		if (progressBar != null){
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideProgress(){
		if (progressBar != null){
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Holds the fragment weakly; each main-thread step returns early if it was cleared. Results
	 * travel through the fields set in doInBackground.
	 */
	static class LoadFoldersTask extends
            AsyncTask<String, Integer, List<FileInfo>> {
		List<FileInfo> albums = null;
		List<FileGroup> folders = null;
		Context context = null;
		WeakReference<ImageFolderFragment> fragmentRef = null;

		LoadFoldersTask(Context context, ImageFolderFragment fragment) {
			this.context = context;
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override protected void onPreExecute() {
			ImageFolderFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}
			fragment.showProgress();
			super.onPreExecute();
		}

		/**
		 * The loaded images replace FileManager's checked files. The grouped folders reach the
		 * fragment in onPostExecute, on the main thread.
		 */
		@Override
		protected List<FileInfo> doInBackground(String... params) {
			albums = MediaFileUtils.getAllImages(context);
			FileManager.getInstance().setCheckedFiles(albums);
			folders = MediaGrouper.groupItems(context,
					albums);
			return albums;
		}
		@Override
		protected void onPostExecute(List<FileInfo> result) {
            ImageFolderFragment fragment = fragmentRef.get();
            if (fragment == null) {return;}
			// Folders are stored before the empty check, so the field is replaced even when there
			// are no images.
			fragment.folders = folders;
			fragment.hideProgress();
			// The check uses the image list; with no images no adapter is built, and
			// refreshAdapter and updateSelectMode stay no-ops.
			if (albums != null && albums.size() > 0) {
				fragment.adapter = new FolderAdapter(context, folders);
				fragment.recyclerView.setAdapter(fragment.adapter);
				fragment.adapter.setClickListener(fragment);
				fragment.adapter.setCheckListener(fragment);
				fragment.emptyView.setVisibility(View.GONE);
				fragment.notifyNoData(false);
			} else {
				fragment.emptyView.setVisibility(View.VISIBLE);
				fragment.notifyNoData(true);
			}
		}

	}


	public void notifyNoData(boolean noData) {
		if (noDataListener != null) {
			noDataListener.onNoData(noData);
		}
	}

	public void updateSelectMode(boolean enabled) {
		if (adapter != null) {
			adapter.setItemsEnabled(enabled);
		}
	}

	public interface FileSelectionListener {
		void onFileSelectionChange();
	}

    @Override
    public void onCheck(View v, int position) {
        // Whole-folder toggle: if every path of the folder is already selected, each file of that
        // category is removed, otherwise each is added. For a folder of 3 images with 2 selected,
        // all 3 end up added. A folder with no paths counts as all selected.
        FileGroup folder = folders.get(position);
        List<String> pathsToCheck = folder.getPaths();
        boolean allSelected = true;
        for (String s : pathsToCheck) { if (!FileManager.getInstance().containsFilePath(s)) { allSelected = false; break; } }
        int folderId = folder.getId();
        for (FileInfo f : FileManager.getInstance().getCheckedFiles()) {
            if (f.getCategory() == folderId) {
				if (selectMode) {
					if (allSelected) {
						FileManager.getInstance().removeFile(f);
					} else {
						FileManager.getInstance().addFile(f);
					}
					// The rseat depends only on selectMode, not on whether files were added or
					// removed, and one pingback goes out per matching file.
					PingbackSender.getInstance().sendRseatClick("", StatConstants.SUB_RPAGE_FOLDER, StatConstants.BLOCK_PHOTO, StatConstants.RSEAT_DESELECT);
				} else {
					if (allSelected) {
						FileManager.getInstance().removeFile(f);
					} else {
						FileManager.getInstance().addFile(f);
					}
					PingbackSender.getInstance().sendRseatClick("", StatConstants.SUB_RPAGE_FOLDER, StatConstants.BLOCK_PHOTO, StatConstants.RSEAT_SELECT);
				}
			}
        }
		// The flag is static, so the flip carries over to other instances.
		selectMode = !selectMode;
        parent.refreshAdapter();
        // Every tab is redrawn before the listener hears of the change.
        selectionListener.onFileSelectionChange();
    }

}
