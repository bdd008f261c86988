/*
 * Hosts a tabbed file picker: a ViewPager whose pages are child fragments built up front and
 * attached once read-external-storage permission is held. Child fragments call back into this
 * fragment. Selection changes become a selected-file count for an IndexChangeListener. In receive
 * mode, empty-state changes decide whether a NoDataEditVisibleListener should show edit controls.
 * The current tab is saved per mode in default SharedPreferences and restored on setup. Page
 * switches, pause and resume emit pingback statistics through the shared SessionStore, and a
 * broadcast receiver refreshes every child when the chosen file list changes.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.ToastUtils;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.listener.IndexChangeListener;
import com.iqiyi.amoeba.filepicker.listener.NoDataEditVisibleListener;
import com.iqiyi.amoeba.filepicker.receiver.FileChangeReceiver;

import java.util.HashMap;
import java.util.Map;

public class FileSelectorFragment extends Fragment {

    TabLayout tabLayout;
    /**
     * Its current item is the tab index that empty-state callbacks are checked against and that is
     * saved on destroy.
     */
    public ViewPager viewPager;

    /**
     * 各个子Fragment
     */
    ChildImageFragment mediaFragment;
    FileListFragment documentFragment;
    FileListFragment2 audioFragment;
    ExternAppsFragment chooseFileFragment;
    /**
     * Built with the mode flag only, unlike the other children, which also get the checkbox flag.
     */
    public StorageFragment apkFragment;

    /**
     * Assigned once in onCreate; holds the last tab for each mode and the receive-side one-shot
     * change flag.
     */
    private SharedPreferences prefs;
    /**
     * 文件改变广播接收器
     */
    FileChangeReceiver fileListReceiver = null;
    /**
     * 选择变化回调
     */
    IndexChangeListener selectionListener = null;
    /**
     * 无数据回调
     */
    NoDataEditVisibleListener noDataListener = null;
    /**
     * 是否发送方
     */
    boolean senderMode = true;
    /**
     * 是否显示checkbox
     */
    private boolean checkboxVisible;

    /**
     * Clears the FileManager selection first, so each new view starts with nothing chosen. Without
     * an activity nothing is set up. Otherwise the pager is attached at once if permission is
     * held, or later from onRequestPermissionsResult under request code 200.
     */
    private void requestStoragePermission() {
        FileManager.getInstance().clearFiles();
        if (getActivity() == null) {
            return;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                "android.permission.READ_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                    200
            );
        } else {
            setupViewPager();
        }
    }

    /**
     * Must run before setupViewPager, because TabAdapter.getItem returns these fields rather than
     * creating fragments. Empty-state callbacks bind each child to its tab index (media 0, audio
     * 1, document 2, chooser 3, apk 4), matching the positions in getItem.
     */
    private void setupFragments() {
        chooseFileFragment = ExternAppsFragment.newInstance(senderMode, checkboxVisible);
        chooseFileFragment.setSelectionListener(this::dispatchSelectionChange);
        mediaFragment = ChildImageFragment.newInstance(senderMode, checkboxVisible);
        mediaFragment.setPhotoListener(this::dispatchSelectionChange);
        mediaFragment.setNoDataListener(b -> onTab0EditChanged(b));
        mediaFragment.setFolderListener(this::dispatchSelectionChange);
        mediaFragment.setAlbumListener(this::dispatchSelectionChange);
        documentFragment = FileListFragment.newInstance(senderMode, checkboxVisible);
        documentFragment.setNoDataCallback(b -> onTab2EditChanged(b));
        documentFragment.setSelectChangeListener(this::dispatchSelectionChange);
        audioFragment = FileListFragment2.newInstance(senderMode, checkboxVisible);
        audioFragment.setSelectChangeListener(this::dispatchSelectionChange);
        audioFragment.setNoDataCallback(b -> onTab1EditChanged(b));
        apkFragment = StorageFragment.newInstance(senderMode);
        apkFragment.setSelectionListener(this::dispatchSelectionChange);
        apkFragment.setNoDataListener(b -> onTab4EditChanged(b));
        chooseFileFragment.setNoDataListener(b -> onTab3EditChanged(b));

    }

    private void setupViewPager() {
        // The length of this array sets the adapter's page count.
        String[] res = getResources().getStringArray(FilePickerResources.Arrays.array_res);
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            viewPager.setAdapter(new TabAdapter(getChildFragmentManager(), res));
            // Keeps up to six pages on each side of the current one, so the children reached
            // through positions 0 to 4 are not torn down while swiping.
            viewPager.setOffscreenPageLimit(6);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            // The saved position is applied before setupWithViewPager, so the tab strip opens on
            // the same tab as the pager.
            int position = getPagePosition(senderMode);
            viewPager.setCurrentItem(position);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Passing true first closes out the duration of the page that was showing.
                    // Only then is the new page recorded, and edit visibility is re-evaluated for
                    // it.
                    reportPageShow(true);
                    notifyPageSelected(i);
                }
            });
        }

        // Registered even when the adapter branch above is skipped. It is unregistered in
        // onDestroy.
        fileListReceiver = new FileChangeReceiver() {
            @Override
            public void onFileListChanged() {
                pauseFragments(); //其实就是刷新fragment列表
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CHOOSE_FILE_LIST_CHANGED");
        getActivity().registerReceiver(fileListReceiver, filter);
    }


    /**
     * Applies only in receive mode. A callback from a tab other than the current one is dropped,
     * as is any callback that arrives before noDataListener is set. The listener receives the
     * inverse of emptiness. Example: on tab 1, audio reports isEmpty=false, so
     * onNoDataEidtVisible(true) is called; the same report while tab 2 is showing does nothing.
     */
    private void updateEditVisible(boolean isEmpty, int index) {
        if (!senderMode) { //这里关系到接收页面的编辑状态的显示与否
            if (index != viewPager.getCurrentItem()) {
                //阻止非当前view的数据刷新能够回调成功
                return;
            }
            if (noDataListener == null) {
                //还未初始化好,暂时无法回调
                return;
            }
            boolean realEmpty = isEmpty;

            if (index == 3) {
                //第3页以该页自身的数据状态为准
                realEmpty = chooseFileFragment.isCurrentEmpty();
            }
            noDataListener.onNoDataEidtVisible(!realEmpty);
        }
    }

    /**
     * Asks the newly selected child whether it currently shows an empty view. Positions outside 0
     * to 4 return without touching the edit controls.
     */
    private void notifyPageSelected(int i) {
        boolean isEmptyShow = false;
        int index = 0;
        switch (i) {
            case 0:
                isEmptyShow = mediaFragment.isPhotoListEmpty();
                index = 0;
                break;
            case 1:
                isEmptyShow = audioFragment.isEmptyViewShown();
                index = 1;
                break;
            case 2:
                isEmptyShow = documentFragment.isEmptyVisible();
                index = 2;
                break;
            case 3:
                isEmptyShow = chooseFileFragment.isCurrentEmpty();
                index = 3;
                break;
            case 4:
                isEmptyShow = apkFragment.isShowingEmptyOrRoot();
                index = 4;
                break;
            default:
                return;
        }
        updateEditVisible(isEmptyShow, index);
    }

    /**
     * Sender and receiver keep separate keys, and both fall back to tab 0 when nothing has been
     * saved yet.
     */
    private int getPagePosition(boolean sender) {
        String key = sender ? "pref_viewpager_position_sender" : "pref_receive_page_position";
        final int defVal = 0;
        return prefs.getInt(key, defVal);
    }

    /**
     * The flag is read and then reset to false, so a single set flag moves the pager at most once.
     * The sender side always answers false and leaves the flag untouched.
     */
    private boolean consumePositionChanged(boolean sender) {
        if (!sender) { //只有接收页面才处理tab页切换标记
            boolean hasChanged;
            hasChanged = prefs.getBoolean("pref_receive_page_position_change", false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_receive_page_position_change", false);
            editor.apply();
            return hasChanged;
        }
        return false;
    }

    /**
     * Each of these thin wrappers ties one child's empty-state callback to its fixed tab index.
     */
    private void onTab3EditChanged(boolean isEmpty) {
        updateEditVisible(isEmpty, 3);
    }

    private void onTab4EditChanged(boolean isEmpty) {
        updateEditVisible(isEmpty, 4);
    }

    private void onTab1EditChanged(boolean isEmpty) {
        updateEditVisible(isEmpty, 1);
    }

    private void onTab2EditChanged(boolean isEmpty) {
        updateEditVisible(isEmpty, 2);
    }

    private void onTab0EditChanged(boolean isEmpty) {
        updateEditVisible(isEmpty, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and child fragments must exist before requestStoragePermission, because it may
        // call setupViewPager immediately.
        View view = inflater.inflate(FilePickerResources.Layouts.fragment_file_selector, container, false);
        tabLayout = view.findViewById(FilePickerResources.Ids.tab_layout);
        viewPager = view.findViewById(FilePickerResources.Ids.view_pager);
        setupFragments();
        requestStoragePermission();
        return view;
    }


    @Override
    public void onPause() {
        // getPageStats returns null while no adapter is set, for example after permission was
        // denied, and then no duration is sent.
        Map<String, String> result = getPageStats();
        if (result != null) {
            PingbackSender.getInstance().sendPageDuration(result.get("rPage"), result.get("block"), result.get("subPage"));
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 200 belongs to this fragment. On denial a toast is shown and the pager stays
        // without an adapter. Other codes go to the superclass.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupViewPager();
            } else {
                //权限被拒绝时提示
                ToastUtils.showToast(getContext(), getResources().getString(FilePickerResources.string.tip_permission_denied_and_not_get_file_info_list));
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public void setSelectionListener(IndexChangeListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Until this is set, updateEditVisible drops every empty-state report.
     */
    public void setNoDataListener(NoDataEditVisibleListener listener) {
        this.noDataListener = listener;
    }

    /**
     * apply() writes asynchronously. Each mode overwrites only its own key.
     */
    public void savePagePosition(boolean sender, int index) {
        String key = sender ? "pref_viewpager_position_sender" : "pref_receive_page_position";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, index);
        editor.apply();
    }

    /**
     * Builds the pingback fields (rPage, subPage, block, rseat) for the current tab. The chooser
     * and media children supply their own map; only rseat is added to it, and it is returned as
     * is, possibly null. For the other children, rPage and block are picked by mode and subPage
     * stays empty. A fragment matching no branch gets empty rPage and rseat.
     */
    public Map<String, String> getPageStats() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return null;
        }
        int currentItem = viewPager.getCurrentItem();
        TabAdapter adapter = (TabAdapter) viewPager.getAdapter();
        // getItem hands back the prebuilt field, so this reaches the live child without going
        // through the fragment manager.
        Fragment fragment = adapter.getItem(currentItem);
        if (fragment == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        String rPage = "";
        String subPage = "";
        String block = senderMode ? StatConstants.senderBlock : StatConstants.receiverBlock;
        String rseat = "";
        if (fragment instanceof ExternAppsFragment) {
            result = ((ExternAppsFragment) fragment).getStatParams();
            if (result != null)
                result.put("rseat", StatConstants.appLabel);
            return result;
        } else if (fragment instanceof ChildImageFragment) {
            result = ((ChildImageFragment) fragment).buildTrackParams();
            if (result != null)
                result.put("rseat", StatConstants.imageLabel);
            return result;
        } else if (fragment instanceof FileListFragment) {
            rPage = senderMode ? StatConstants.documentSenderPage : StatConstants.documentReceiverPage;
            rseat = StatConstants.audioLabel;
        } else if (fragment instanceof FileListFragment2) {
            rPage = senderMode ? StatConstants.audioSenderPage : StatConstants.audioReceiverPage;
            rseat = StatConstants.videoLabel;
        } else if (fragment instanceof StorageFragment) {
            rPage = senderMode ? StatConstants.apkSenderPage : StatConstants.apkReceiverPage;
            rseat = StatConstants.fileLabel;
        }
        result.put("rPage", rPage);
        result.put("subPage", subPage);
        result.put("block", block);
        result.put("rseat", rseat);
        return result;
    }


    /**
     * Despite the name, this calls each existing child's refresh method. It is used by the
     * file-list broadcast and by onResume. Children not yet created are skipped.
     */
    public void pauseFragments() {
        if (chooseFileFragment != null) {
            chooseFileFragment.refreshAdapter();
        }
        if (documentFragment != null) {
            documentFragment.refreshAdapter();
        }
        if (audioFragment != null) {
            audioFragment.refreshAdapter();
        }
        if (mediaFragment != null) {
            mediaFragment.refreshAdapter();
        }
        if (apkFragment != null) {
            apkFragment.refreshSelection();
        }
    }

    /**
     * Asks every created child to reload its data. The media child's photo list is refreshed
     * first.
     */
    public void resumeFragments() {
        if (mediaFragment != null) {
            mediaFragment.updatePhotoList();
        }

        if (chooseFileFragment != null) {
            chooseFileFragment.loadCounts();
        }
        if (documentFragment != null) {
            documentFragment.reloadFiles();
        }
        if (audioFragment != null) {
            audioFragment.reload();
        }
        if (apkFragment != null) {
            apkFragment.reload();
        }
    }

    /**
     * Sends the total selected count only when FileManager's changed flag is set, then clears it.
     * When several children call back for one change, only the first notifies. Without a listener
     * the flag stays set, so the next call after a listener is registered still delivers.
     */
    public void dispatchSelectionChange() {
        if (selectionListener != null && FileManager.getInstance().isChanged()) {
            selectionListener.onChange(FileManager.getInstance().getFileMap().size());
            FileManager.getInstance().setChanged(false);
        }
    }


    @Override
    public void onDestroy() {
        // Unregisters only when an activity is present, then clears the shared selection and saves
        // the current tab under the active mode's key.
        if (fileListReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(fileListReceiver);
            fileListReceiver = null;
        }
        FileManager.getInstance().clearFiles();
        int position = viewPager.getCurrentItem();
        savePagePosition(senderMode, position);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, senderMode keeps its default of true and checkboxVisible stays
            // false.
            senderMode = bundle.getBoolean("is_sender_mode");
            checkboxVisible = bundle.getBoolean("is_checkbox_visible");
        }
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
    }

    /**
     * With last true, a duration is first sent for the page kept in SessionStore, which is the
     * previous page, and that page's s4 is overwritten. Click and show events follow for the
     * current page. Then the start time (in seconds), ce and session fields are reset, so the next
     * duration report measures this page.
     */
    protected void reportPageShow(boolean last) {
        Map<String, String> data = getPageStats();
        if (data == null) {
            return;
        }
        if (last) {
            PingbackSender.getInstance().sendPageDuration(SessionStore.getInstance().getS2(),
                    SessionStore.getInstance().getS3(),
                    SessionStore.getInstance().getSubRpage());
            SessionStore.getInstance().setS4(data.get("rseat"));
        }
        PingbackSender.getInstance().sendBlockClick(data.get("rPage"),
                data.get("block"), data.get("subPage"));
        PingbackSender.getInstance().sendPageShow(data.get("rPage"), data.get("subPage"),
                senderMode ? StatConstants.senderBlock : StatConstants.receiverBlock);
        SessionStore.getInstance().setStartTime(System.currentTimeMillis() / 1000);
        SessionStore.getInstance().generateCe();
        SessionStore.getInstance().setS2(data.get("rPage"));
        SessionStore.getInstance().setS3(data.get("block"));
        SessionStore.getInstance().setSubRpage(data.get("subPage"));
        SessionStore.getInstance().setS4(data.get("rseat"));
    }

    /**
     * The stored flag only affects children created afterwards in setupFragments. Existing
     * children are updated directly.
     */
    public void setCheckboxVisible(boolean isVisible) {
        checkboxVisible = isVisible;
        if (mediaFragment != null) {
            mediaFragment.setPhotoCheckBoxVisible(isVisible);
        }
        if (chooseFileFragment != null) {
            chooseFileFragment.setShowIcons(isVisible);
        }

        if (documentFragment != null) {
            documentFragment.setShowFolders(isVisible);
        }
        if (audioFragment != null) {
            audioFragment.setCheckBoxVisible(isVisible);
        }
        if (apkFragment != null) {
            apkFragment.setMultiSelect(isVisible);
        }
    }

    /**
     * The mode is not stored, so children created later do not receive it.
     */
    public void setEditMode(boolean editMode) {
        if (mediaFragment != null) {
            mediaFragment.updateSelectMode(editMode);
        }
        if (chooseFileFragment != null) {
            chooseFileFragment.refreshNoData(editMode);
        }

        if (documentFragment != null) {
            documentFragment.setShowChecks(editMode);
        }
        if (audioFragment != null) {
            audioFragment.setCheckBoxEnabled(editMode);
        }
        if (apkFragment != null) {
            apkFragment.setSelectionMode(editMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false skips the duration report, since onPause has already sent one. If the
        // receive-side change flag was set, the pager then jumps to the saved tab, and that jump
        // fires onPageSelected when the page actually changes.
        reportPageShow(false);
        pauseFragments();
        boolean changed = consumePositionChanged(senderMode);
        if (changed) {
            viewPager.setCurrentItem(getPagePosition(senderMode));
        }
    }

    /**
     * ViewPager要求的adapter
     */
    class TabAdapter extends FragmentPagerAdapter {

        /**
         * Supplies both the page count and the tab labels.
         */
        String[] titles;

        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        TabAdapter(FragmentManager fm, String[] titles) {
            this(fm);
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return mediaFragment;
            } else if (position == 1) {
                return audioFragment;
            } else if (position == 2) {
                return documentFragment;
            } else if (position == 3) {
                return chooseFileFragment;
            } else if (position == 4) {
                return apkFragment;
            }
            return chooseFileFragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }
}
