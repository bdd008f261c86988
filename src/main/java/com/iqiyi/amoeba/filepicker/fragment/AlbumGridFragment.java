/*
 * Shows every image on the device as a grid grouped under album headers, inside the album tab of
 * ChildImageFragment. LoadAlbumsTask reads the images off the main thread. Back on the main thread
 * it numbers each album group, hands the list to FileManager, sorts it and builds a
 * StickyGridAdapter with per-album counts. Tapping a cell opens ImagePagerActivity at that
 * position, and a RESULT_REDRAW reply redraws the grid. Check and select callbacks change
 * FileManager's selection, refresh every tab through the parent and send a pingback; a header tap
 * switches the parent to its folder tab.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.FilePickerResources.Ids;
import com.iqiyi.amoeba.filepicker.FilePickerResources.Layouts;
import com.iqiyi.amoeba.filepicker.adapter.BaseListAdapter;
import com.iqiyi.amoeba.filepicker.adapter.StickyGridAdapter;
import com.iqiyi.amoeba.filepicker.sort.comparator.NameIgnoreCaseComparator;
import com.iqiyi.amoeba.imageviewer.ImagePagerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumGridFragment extends BaseFilePickerFragment
        implements BaseListAdapter.OnItemSelectListener,
        StickyGridAdapter.OnCheckListener,
        StickyGridAdapter.OnHeaderClickListener {

	/**
	 * newInstance sets showCheckBox for its instance. checkBoxEnabled is static and shared by every
	 * instance; setCheckBoxEnabled overwrites it.
	 */
	private boolean showCheckBox = true;
    private static boolean checkBoxEnabled = true;

	/**
	 * Grid position scrolled to once the albums have loaded; set only through newInstance.
	 */
	private int initialPosition = 0;

	/**
	 * Host fragment, set only through newInstance; onItemSelected, onCheckChanged and
	 * onHeaderClick all call it.
	 */
	private ChildImageFragment parent;
	private GridView gridView;
	private View emptyView = null;

	@SuppressLint("ValidFragment") public AlbumGridFragment() {}

    /**
     * Use this rather than the empty constructor, since only here are the parent, checkbox
     * visibility and initial position set.
     */
    public static AlbumGridFragment newInstance(
            ChildImageFragment parent, boolean showCheckbox, int initialPosition) {
        AlbumGridFragment fragment = new AlbumGridFragment();
	    fragment.showCheckBox = showCheckbox;
        fragment.parent = parent;
        fragment.initialPosition = initialPosition;
        return fragment;
    }

	@Override protected int getLayoutRes() {
		return Layouts.fragment_album_header;
	}

    public GridView getGridView() {
        return gridView;
    }

	/**
	 * Writes the shared static flag, so the value changes for every instance and for later pager
	 * launches; the current adapter, if it has been built, is updated at once.
	 */
	public void setCheckBoxEnabled(boolean enabled) {
        checkBoxEnabled = enabled;
        if (adapter != null) { adapter.setCheckEnabled(checkBoxEnabled); }
    }

	@Override
	protected void setupViews(View view, Bundle savedInstanceState) {
	}

	@Override public void onStop() {
		super.onStop();
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override public void onViewCreated(View view,
                                        Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		gridView = view.findViewById(
				Ids.album_grid);
		emptyView = view.findViewById(Ids.empty_view);
		// Loading starts as soon as the view exists; the grid has no adapter until the task's
		// onPostExecute runs.
		new LoadAlbumsTask(getContext(), this)
				.executeOnExecutor(FileManager.executor);

		gridView.setOnItemClickListener((parent, view1, position, id) ->
				openImagePager (parent, view1, position, id));
	}

    private void openImagePager(
    		AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ImagePagerActivity.class);

	    // The pager receives the grid position, with photo mode off and the current checkbox
	    // visibility and enabled state.
	    intent.putExtra("pos", position);

        intent.putExtra("photomode", false);

        intent.putExtra("checkboxVisuable", showCheckBox);

        intent.putExtra("isCheckBoxEnabled", checkBoxEnabled);

        // Session fields are set before launch so pingbacks from the pager are attributed to the
        // folder sub-page, the photo block and this position.
        SessionStore.getInstance().setS2("");
        SessionStore.getInstance().setS3(StatConstants.BLOCK_PHOTO);
        SessionStore.getInstance().setS4(Integer.toString(position));
        SessionStore.getInstance().setSubRpage(StatConstants.SUB_RPAGE_FOLDER);

        startActivityForResult(intent, 0);
    }

    @Override public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_REDRAW means the pager changed something the grid shows, so the existing adapter
        // rebinds its cells.
        if (resultCode == ImagePagerActivity.RESULT_REDRAW) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static so ChildImageFragment can scroll a grid it holds; a null grid, as before the view
     * exists, makes this a no-op. Scrolls to put the position at the top with zero offset and zero
     * duration.
     */
    public static void scrollToPosition(GridView gridView, int initialPosition) {
        if (gridView != null) {
            int position = initialPosition;
            gridView.smoothScrollToPositionFromTop(position, 0, 0);
        }
    }

    @Override
    public void onItemSelected(FileInfo item) {
        super.onItemSelected(item);
        // After the base handling, every tab of the host is refreshed so the other views show the
        // same selection.
        parent.refreshAdapter();
    }

    /**
     * Holds the fragment weakly so a pending load does not keep a destroyed fragment alive; each
     * main-thread step checks the reference and drops the work if it was cleared.
     */
    static class LoadAlbumsTask extends
            AsyncTask<String, Integer, List<FileInfo>> {

        List<FileInfo> albums = null;
        Context context = null;
        WeakReference<AlbumGridFragment> fragmentRef = null;

        LoadAlbumsTask(Context context, AlbumGridFragment fragment) {
            this.context = context;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override protected void onPreExecute() {
            AlbumGridFragment fragment = fragmentRef.get();
            if (fragment == null) {return;}
            super.onPreExecute();
        }

        /**
         * Runs on FileManager.executor, off the main thread; the list is kept in the field as well
         * as returned, and onPostExecute reads the field.
         */
        @Override protected List<FileInfo> doInBackground(String... params) {
            albums = MediaFileUtils.getAllImages(
                    context);
            return albums;
        }

        @Override protected void onPostExecute(List<FileInfo> result) {
            AlbumGridFragment fragment = fragmentRef.get();
            if (fragment == null) {return;}
            // A null or empty result shows the empty view and reports no data instead of building
            // an adapter.
            if (albums != null && albums.size() > 0) {
                // Writes each file's album number into its duration field, which onCheckChanged
                // later uses as the album key; the returned list is the same object as albums.
                List<FileInfo> indexedAlbums = fragment.assignIndices(albums);
                FileManager.getInstance().setCheckedFiles(indexedAlbums);
                FileManager.getInstance().linkDurationsAndDates();
                Map<Integer, Integer> countByAlbumId = fragment.countByAlbumId(albums);
                // Collections.sort is stable, so after the second sort by name, files with equal
                // names stay in album-id order.
                Collections.sort(indexedAlbums,
                        (f1, f2) -> compareByAlbumId(f1, f2));
                Collections.sort(indexedAlbums, new NameIgnoreCaseComparator());
                fragment.adapter = new StickyGridAdapter(context,
                                indexedAlbums, countByAlbumId);
                fragment.gridView.setAdapter(fragment.adapter);
                ((StickyGridAdapter)fragment.adapter).setHeaderClickListener(fragment);
                (fragment.adapter).setListener(fragment);
                ((StickyGridAdapter)fragment.adapter).setCheckListener(
                        fragment);
                fragment.emptyView.setVisibility(View.GONE);
                fragment.setNoData(false);
            } else {
                fragment.setNoData(true);
                fragment.emptyView.setVisibility(View.VISIBLE);
            }
            // Runs on both branches after the adapter is set, so a position passed in from a
            // folder tap takes effect once data exists.
            scrollToPosition(fragment.gridView, fragment.initialPosition);
        }

        /**
         * Orders by category, the value used throughout as the album id.
         */
        private static int compareByAlbumId(FileInfo f1, FileInfo f2) {
            return f1.getCategory().compareTo(f2.getCategory());
        }

    }

    /**
     * Numbers album groups in order of first appearance, starting at 1, and stores each number in
     * the files' duration field. For categories 7, 3, 7, 5 the durations become 1, 2, 1, 3.
     */
    private List<FileInfo> assignIndices(List<FileInfo> items) {
        Map<Integer, Integer> indexMap = new HashMap<>();
        int i = 1;
        for (FileInfo f : items) {
            Integer category = f.getCategory();
            if (!indexMap.containsKey(category)) {
                f.setDuration(i);
                indexMap.put(category, i);
                i++;
            } else {
                Integer index = indexMap.get(category);
                if (index != null) {
                    f.setDuration(index);
                }
            }
        }
        return items;
    }

    /**
     * Maps each category to how many files carry it; for categories 7, 3, 7, 5 the result is {7=2,
     * 3=1, 5=1}. An empty list gives an empty map.
     */
    public Map<Integer, Integer> countByAlbumId(List<FileInfo> albums) {
        Map<Integer, Integer> result = new HashMap<>();
        List<Integer> albumIds = new ArrayList<>();
        for (FileInfo a : albums) {
            albumIds.add(a.getCategory());
        }
        for (Integer id : albumIds) {
            Integer currentCount = result.get(id);
            int newCount;
            if (currentCount != null) {
                newCount = currentCount + 1;
            } else {
                newCount = 1;
            }
            result.put(id, newCount);
        }
        return result;
    }

    @Override
    public void onCheckChanged(long duration, boolean checked) {
        List<FileInfo> checkedFiles = FileManager.getInstance().getCheckedFiles();
        // The duration argument is the album number from assignIndices. This is read once before
        // the loop, so every file of that album takes the same branch, whatever checked says:
        // removed if FileManager already holds the number, added otherwise.
        boolean containsDuration = FileManager.getInstance().containsDuration(duration);
		// Stays true unless the last matching file was removed.
		boolean selected = true;
		for (FileInfo f : checkedFiles) {
			// Each matching file triggers its own parent refresh and listener call.
			if (f.getDuration() == duration) {
				boolean added = false;
				if (checked) {
					if (containsDuration) {
						FileManager.getInstance().removeFile(f);
					} else {
						FileManager.getInstance().addFile(f);
						added = selected;
					}
				} else {
					if (containsDuration) {
						FileManager.getInstance().removeFile(f);
					} else {
						FileManager.getInstance().addFile(f);
						added = selected;
					}
				}
				parent.refreshAdapter();
				if (fileSelectListener != null) {
					fileSelectListener.onFileSelectChange();
				}
				// A removal leaves added false, so the rseat becomes a deselect; an addition keeps
				// selected true.
				selected = added;
			}
		}
		// With no matching file, selected stays true and a select rseat is sent.
		PingbackSender.getInstance().sendRseatClick("", StatConstants.SUB_RPAGE_FOLDER, StatConstants.BLOCK_PHOTO, selected ? StatConstants.RSEAT_SELECT : StatConstants.RSEAT_DESELECT);
    }

	@Override
	public void onHeaderClick(View view, int position) {
		// A header tap sends the host to its folder tab (1) at position 0, keeping its button
		// visibility.
		parent.showTab(1, parent.shouldShowPhotoButtons(), 0);
		parent.refreshAdapter();
	}
}
