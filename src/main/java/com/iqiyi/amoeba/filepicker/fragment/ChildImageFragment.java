/*
 * Hosts the photo grid, image folder list and album grid as child fragments in one container.
 * showTab creates each child the first time it is asked for and afterwards only hides and shows
 * it, so each keeps its loaded state. Two buttons switch between photos (tab 2) and folders (tab
 * 1); the album tab (3) is opened from a folder tap. Children call refreshAdapter after selection
 * changes, which redraws every created tab, and their no-data reports pass through setNoData to
 * noDataListener3. Tab button clicks also close the page-duration pingback for the old tab and
 * start one for the new tab through SessionStore.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.filepicker.FilePickerResources.Colors;
import com.iqiyi.amoeba.filepicker.FilePickerResources.Ids;
import com.iqiyi.amoeba.filepicker.FilePickerResources.Layouts;
import com.iqiyi.amoeba.filepicker.listener.NoDataListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the photo, folder and album tabs.
 */
public class ChildImageFragment extends
        BaseFilePickerFragment implements View.OnClickListener {
    /**
     * Set by newInstance for this instance only.
     */
    private boolean showPhotoButtons;
    /**
     * Each child stays null until showTab first opens its tab; it is held by base type and cast
     * wherever a subclass member is needed.
     */
    private BaseFilePickerFragment albumFragment;
	private boolean multiSelectEnabled;

    private BaseFilePickerFragment photoFragment;

    private Fragment folderFragment;

    private TextView photoButton, albumButton;
    private TextView dividerView;
    /**
     * Listeners reach a child only when showTab creates it, so they must be set before that tab is
     * first shown.
     */
    private OnFileSelectChangeListener photoListener;
    private OnFileSelectChangeListener albumListener;
    private ImageFolderFragment.FileSelectionListener folderListener;
    /**
     * Last tab opened as 1 or 2; showTab with 3 leaves it unchanged. buildTrackParams reads it to
     * pick pingback values.
     */
    int currentTab = 2;
    public NoDataListener noDataListener3;

    @SuppressLint("ValidFragment") public ChildImageFragment() {}

    public static ChildImageFragment newInstance(
            boolean showPhotoButtons, boolean multiSelectEnabled) {
        ChildImageFragment fragment = new ChildImageFragment();
        fragment.showPhotoButtons = showPhotoButtons;
        fragment.multiSelectEnabled = multiSelectEnabled;
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return Layouts.fragment_image;
    }

    @Override
    protected void setupViews(View view, Bundle savedInstanceState) {}

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Log.i("ChildImageFragment", "savedInstanceState is not null");
        }
        // Every creation starts on the photo tab, matching the showTab(2, ...) call in
        // onViewCreated.
        currentTab = 2;
    }

    public void setPhotoListener(OnFileSelectChangeListener photoListener) {
        this.photoListener = photoListener;
    }

    public void setAlbumListener(OnFileSelectChangeListener albumListener) {
        this.albumListener = albumListener;
    }

    @Override
    public void setNoDataListener(NoDataListener listener) {
        this.noDataListener3 = listener;
    }

    /**
     * Every created child is hidden first so that only the requested one is visible after the
     * transaction.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (folderFragment != null) transaction.hide(folderFragment);
        if (photoFragment != null) transaction.hide(photoFragment);
        if (albumFragment != null) transaction.hide(albumFragment);
    }

    // which: 1 = folders, 2 = photos, 3 = album
    public void showTab(
            int which, boolean showPhotoButtons, int initialPosition) {
        // Each child is added to the container on first use and shown afterwards; commit schedules
        // the change rather than applying it at once. showPhotoButtons reaches only a newly
        // created photo fragment, and initialPosition only a newly created album fragment, so an
        // existing album grid has to be moved with scrollAlbumTo.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        hideFragments(transaction);
        switch (which) {
	        case 2:
		        if (photoFragment == null) {
			        photoFragment = PhotoGridFragment.newInstance(
					        this, showPhotoButtons, multiSelectEnabled);
			        photoFragment.setSelectionListener(photoListener);
			        photoFragment.setNoDataListener(this::onPhotoNoData);
			        transaction.add(Ids.image_content, photoFragment);
		        } else {
			        transaction.show(photoFragment);
		        }
		        currentTab = 2;
		        break;
            case 1:
                if (folderFragment == null) {
                    folderFragment = ImageFolderFragment.newInstance(
                            this);
                    ((ImageFolderFragment) folderFragment).setSelectionListener(folderListener);
                    ((ImageFolderFragment) folderFragment).setNoDataListener(this::onFolderNoData);
                    transaction.add(Ids.image_content, folderFragment);
                }
				else {
                    transaction.show(folderFragment);
                }
				currentTab = 1;
                break;
            case 3:
                if (albumFragment == null) {
                    albumFragment = AlbumGridFragment.newInstance(
                            this, multiSelectEnabled, initialPosition);
                    albumFragment.setSelectionListener(albumListener);
                    albumFragment.setNoDataListener(this::onAlbumNoData);
                    transaction.add(Ids.image_content, albumFragment);
                } else {
                    transaction.show(albumFragment);
                }
                break;
        }
        transaction.commit();
    }

    /**
     * Each child gets its own no-data hook, but all three forward to setNoData unchanged.
     */
    private void onAlbumNoData(boolean noData) {
        setNoData(noData);
    }

    private void onPhotoNoData(boolean noData) {
        setNoData(noData);
    }

    private void onFolderNoData(boolean noData) {
        setNoData(noData);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        photoButton = view.findViewById(Ids.btn_photo);
        albumButton = view.findViewById(Ids.btn_album);
        dividerView = view.findViewById(Ids.image_vertical_line);
        photoButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);

        // Without photo buttons, both tab buttons and their divider are hidden, leaving no button
        // to switch tabs.
        if (!showPhotoButtons) {
            albumButton.setVisibility(View.GONE);
            photoButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
        showTab(2, showPhotoButtons, 0);
    }

    public void setFolderListener(ImageFolderFragment.FileSelectionListener listener) {
        this.folderListener = listener;
    }

    @Override
    public void refreshAdapter() {
        if (folderFragment != null) {
            ((ImageFolderFragment) folderFragment).refreshAdapter();
        }
        if (photoFragment != null) {
            photoFragment.refreshAdapter();
        }
        if (albumFragment != null) {
            albumFragment.refreshAdapter();
        }
    }

    public boolean shouldShowPhotoButtons() {
        return showPhotoButtons;
    }

    public boolean isPhotoListEmpty() {
        // Also counts as empty while the photo fragment or its empty view does not exist yet.
        return photoFragment == null ||
                ((PhotoGridFragment)photoFragment).emptyView == null ||
                ((PhotoGridFragment)photoFragment).emptyView.getVisibility() == View.VISIBLE;
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Both branches follow one order. First switch the tab and recolor the buttons, then send
        // the duration pingback for the page still recorded in SessionStore, then send a block
        // click and record the new page. showTab runs first so that buildTrackParams sees the new
        // currentTab, and the duration must go out before the SessionStore fields are overwritten.
        if (v.getId() == Ids.btn_photo) {
            showTab(2, showPhotoButtons, 0);
            photoButton.setTextColor(ContextCompat.getColor(getContext(),
                    Colors.blue));
            albumButton.setTextColor(ContextCompat.getColor(getContext(),
                    Colors.black));


            PingbackSender.getInstance().sendPageDuration(SessionStore.getInstance().getS2(),
                    SessionStore.getInstance().getS3(), SessionStore.getInstance().getSubRpage());

            Map<String, String> trackParams = buildTrackParams();
            if (trackParams == null) {
                return;
            }

            SessionStore.getInstance().setS4(StatConstants.RSEAT_PHOTO_TAB);
            PingbackSender.getInstance().sendBlockClick(
                    trackParams.get("rPage"),
                    trackParams.get("block"),
                    trackParams.get("subPage"));

            // Start time is kept in seconds and begins timing the newly recorded page.
            SessionStore.getInstance().setStartTime(System.currentTimeMillis() / 1000);
            SessionStore.getInstance().generateCe();
            SessionStore.getInstance().setS2(trackParams.get("rPage"));
            SessionStore.getInstance().setS3(trackParams.get("block"));
            SessionStore.getInstance().setSubRpage(trackParams.get("subPage"));


        } else
            if (v.getId() == Ids.btn_album) {
            // The album button opens the folder list (tab 1), not the album grid.
            showTab(1, showPhotoButtons, 0);
            photoButton.setTextColor(ContextCompat.getColor(getContext(),
                    Colors.black));
            albumButton.setTextColor(ContextCompat.getColor(getContext(),
                    Colors.blue));

            PingbackSender.getInstance().sendPageDuration(SessionStore.getInstance().getS2(),
                    SessionStore.getInstance().getS3(), SessionStore.getInstance().getSubRpage());

            Map<String, String> trackParams = buildTrackParams();
            if (trackParams == null) {
                return;
            }

            SessionStore.getInstance().setS4(StatConstants.RSEAT_ALBUM_TAB);
            PingbackSender.getInstance().sendBlockClick(
                    trackParams.get("rPage"),
                    trackParams.get("block"),
                    trackParams.get("subPage"));

            SessionStore.getInstance().setStartTime(System.currentTimeMillis() / 1000);
            SessionStore.getInstance().generateCe();
            SessionStore.getInstance().setS2(trackParams.get("rPage"));
            SessionStore.getInstance().setS3(trackParams.get("block"));
            SessionStore.getInstance().setSubRpage(trackParams.get("subPage"));

        }
    }

    /**
     * For the photo tab: photo rPage and block with an empty subPage. For the folder tab: an empty
     * rPage with the folder sub-page. The no-tab constants apply when buttons are hidden, and any
     * other currentTab gives an empty map rather than null.
     */
    public Map<String, String> buildTrackParams() {
        Map<String, String> params = new HashMap<>();
        if (currentTab == 2) {
            String rPage = showPhotoButtons ?
                    StatConstants.RPAGE_PHOTO : StatConstants.RPAGE_PHOTO_NO_TABS;
            String block = showPhotoButtons ?
	            StatConstants.BLOCK_PHOTO : StatConstants.BLOCK_PHOTO_NO_TABS;
            params.put("rPage", rPage);
            params.put("subPage", "");
            params.put("block", block);
        } else
            if (currentTab == 1) {
            String rPage = "";
            String block = showPhotoButtons?
                    StatConstants.BLOCK_PHOTO: StatConstants.BLOCK_PHOTO_NO_TABS;
            String subRPage = StatConstants.SUB_RPAGE_FOLDER;
            params.put("rPage", rPage);
            params.put("subPage", subRPage);
            params.put("block", block);
	    }
        return params;
    }

    /**
     * Does nothing until the album fragment exists, and scrollToPosition also ignores a grid whose
     * view has not been created yet.
     */
    public void scrollAlbumTo(int ordinal) {
        if (albumFragment != null) {
	        AlbumGridFragment.scrollToPosition(((AlbumGridFragment) albumFragment).getGridView(), ordinal);
	    }
    }

	public void setPhotoCheckBoxVisible(boolean visible) {
        if (photoFragment != null) {
            ((PhotoGridFragment)photoFragment).setCheckBoxVisible(visible);
        }
    }

    /**
     * Passes the mode to each created child; when the album grid does not exist yet, its shared
     * static flag keeps its old value.
     */
    public void updateSelectMode(boolean enabled) {
        if (photoFragment != null) {
            ((PhotoGridFragment)photoFragment).setCheckBoxEnabled(enabled);
        }
        if (folderFragment != null) {
            ((ImageFolderFragment)folderFragment).updateSelectMode(enabled);
        }
        if (albumFragment != null) {
            ((AlbumGridFragment)albumFragment).setCheckBoxEnabled(enabled);
        }
    }

	/**
	 * Reloads the photo grid only when the tab buttons are hidden.
	 */
	public void updatePhotoList() {
		if (!showPhotoButtons) {
			((PhotoGridFragment)photoFragment).reload();
		}
	}

    @Override
    public void setNoData(boolean noData) {
        // Every child's report is forwarded as is, so the listener reflects whichever tab reported
        // last.
        if (noDataListener3 != null) {
            noDataListener3.onNoData(noData);
        }
    }
}
