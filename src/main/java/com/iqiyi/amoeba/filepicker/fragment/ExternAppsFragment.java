/*
 * Hosts two AppPickerFragment children in one container: installed apps as tab 1 and uninstalled
 * packages as tab 2. switchTab hides both children, then adds a child on its first visit or shows
 * it again on later visits. newInstance stores its arguments in static fields, so every instance
 * shares them, and onViewCreated reads them. Each child reports its item count back through a
 * callback that updates its tab button label, and reports empty state through noDataListener2. A
 * tab click recolors the buttons, sends the page duration for the session values in SessionStore,
 * then sends a block click and stores new values.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.listener.NoDataListener;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class ExternAppsFragment extends BaseFilePickerFragment implements View.OnClickListener {

    /**
     * Both start null and are created on first use in switchTab; child-only calls cast them to
     * AppPickerFragment.
     */
    private BaseFilePickerFragment installedFragment, uninstalledFragment;
    private TextView installedButton, uninstallButton;

    /**
     * Static and set by newInstance before construction, so a later newInstance call changes these
     * for every instance.
     */
    protected static boolean selfApp;
    private static boolean showIcons = true;

    /**
     * Holds 1 for installed or 2 for uninstalled and is read by isCurrentEmpty and getStatParams;
     * it stays 0 until onViewCreated.
     */
    public static int currentTab;

    /**
     * Fragments need a public no-argument constructor; its settings come from the static fields.
     */
    public ExternAppsFragment() {

    }

    public static ExternAppsFragment newInstance(boolean selfApp, boolean showIcon) {
        ExternAppsFragment.selfApp = selfApp;
        ExternAppsFragment.showIcons = showIcon;
        return new ExternAppsFragment();
    }

    @Override
    protected int getLayoutRes() {
        return FilePickerResources.Layouts.fragment_app_extern;
    }

    @Override
    protected void setupViews(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        installedButton = view.findViewById(FilePickerResources.Ids.btn_app_installed);
        uninstallButton = view.findViewById(FilePickerResources.Ids.btn_app_uninstall);

        installedButton.setOnClickListener(this);
        uninstallButton.setOnClickListener(this);

        // The label templates are filled with a space until the children report real counts.
        installedButton.setText(String.format(getResources().getString(FilePickerResources.string.app_installed), " "));
        uninstallButton.setText(String.format(getResources().getString(FilePickerResources.string.app_uninstall), " "));

        // This builds both children. The first call adds uninstalled. The second hides uninstalled
        // and adds installed, so only installed is visible when loading starts.
        switchTab(2, selfApp);
        switchTab(1, selfApp);
        currentTab = 1;
    }

    /**
     * Updates the shared flag and passes it to setShowFolders on each child that already exists.
     */
    public void setShowIcons(boolean show) {
        showIcons = show;
        if (installedFragment != null) {
            ((AppPickerFragment) installedFragment).setShowFolders(showIcons);
        }

        if (uninstalledFragment != null) {
            ((AppPickerFragment) uninstalledFragment).setShowFolders(showIcons);
        }
    }

    /**
     * A listener set through setNoDataListener is kept here and is not passed to the superclass.
     */
    public NoDataListener noDataListener2 = null;

    @Override
    public void setNoDataListener(NoDataListener noDataListener) {
        this.noDataListener2 = noDataListener;
    }

    /**
     * Passes show to setShowChecks on each existing child; no no-data listener is called.
     */
    public void refreshNoData(boolean show) {
        if (installedFragment != null) {
            ((AppPickerFragment) installedFragment).setShowChecks(show);
        }
        if (uninstalledFragment != null) {
            ((AppPickerFragment) uninstalledFragment).setShowChecks(show);
        }

    }

    /**
     * Refreshes both children, whether visible or hidden.
     */
    @Override
    public void refreshAdapter() {
        if (installedFragment != null) {
            installedFragment.refreshAdapter();
        }

        if (uninstalledFragment != null) {
            uninstalledFragment.refreshAdapter();
        }
    }

    /**
     * Starts one AppLoadTask per child on FileManager.executor. Both children are created in
     * onViewCreated, so call this after that has run.
     */
    public void loadCounts() {
        new AppPickerFragment.AppLoadTask(getContext(), (AppPickerFragment) installedFragment).executeOnExecutor(FileManager.executor, new String[0]);
        new AppPickerFragment.AppLoadTask(getContext(), (AppPickerFragment) uninstalledFragment).executeOnExecutor(FileManager.executor, new String[0]);

    }

    /**
     * Skipped when getActivity() returns null. The label update is posted to the UI thread, so this can be
     * called from any thread.
     */
    private void postInstalledCount(final int count) {
        if (getActivity() == null) {
            return;
        }
        // isAdded stops a post after detach, when getResources would throw.
        if (this.isAdded()) {
            getActivity().runOnUiThread(()->ExternAppsFragment.this.setInstalledCount(count));
        }
    }

    private void setInstalledCount(int count) {
        // Fills the template with the count, so a count of 12 puts "12" where the space
        // placeholder was.
        installedButton.setText(String.format(getResources().getString(FilePickerResources.string.app_installed), String.valueOf(count)));
    }

    /**
     * Works the same way as postInstalledCount but updates the uninstalled tab label.
     */
    private void postUninstalledCount(final int count) {
        if (getActivity() == null) {
            return;
        }
        if (this.isAdded()) {
            getActivity().runOnUiThread(()->ExternAppsFragment.this.setUninstalledCount(count));
        }
    }

    private void setUninstalledCount(int count) {
        uninstallButton.setText(String.format(getResources().getString(FilePickerResources.string.app_uninstall), String.valueOf(count)));
    }

    private void notifyNoData(boolean noData) {
        if (noDataListener2 != null) {
            noDataListener2.onNoData(noData);
        }
    }

    /**
     * Both tabs report through the same listener, whichever tab is visible.
     */
    private void onInstallNoData(boolean noData) {
        notifyNoData(noData);
    }

    private void onUninstallNoData(boolean noData) {
        notifyNoData(noData);
    }

    public void switchTab(int index, boolean selfApp) {
        FragmentManager fm = getChildFragmentManager();

        if (fm == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Hiding both children first means only the chosen one is visible after commit.
        hideFragments(fragmentTransaction);
        switch (index) {
            case 1:
                // The first visit creates the child, connects selection, count and no-data
                // callbacks, and adds it; later visits only show it.
                if (installedFragment == null) {
                    installedFragment = AppPickerFragment.newInstance(selfApp, showIcons, 1);
                    installedFragment.setSelectionListener(fileSelectListener);
                    ((AppPickerFragment) installedFragment).onItemSelected(ExternAppsFragment.this::postInstalledCount);
                    installedFragment.setNoDataListener(this::onInstallNoData);
                    fragmentTransaction.add(FilePickerResources.Ids.app_content, installedFragment);
                } else {
                    fragmentTransaction.show(installedFragment);
                }
                break;
            case 2:
                if (uninstalledFragment == null) {
                    uninstalledFragment = AppPickerFragment.newInstance(selfApp, showIcons, 2);
                    uninstalledFragment.setSelectionListener(fileSelectListener);
                    ((AppPickerFragment) uninstalledFragment).onItemSelected(ExternAppsFragment.this::postUninstalledCount);
                    uninstalledFragment.setNoDataListener(this::onUninstallNoData);
                    fragmentTransaction.add(FilePickerResources.Ids.app_content, uninstalledFragment);
                } else {
                    fragmentTransaction.show(uninstalledFragment);
                }
                break;
        }
        // commit applies the changes later on the main thread, not at once.
        fragmentTransaction.commit();
    }

    private void hideFragments(FragmentTransaction ft) {
        if (null != installedFragment) {
            ft.hide(installedFragment);
        }
        if (null != uninstalledFragment) {
            ft.hide(uninstalledFragment);
        }
    }

    /**
     * A child that does not exist yet counts as empty, and any tab value other than 1 checks the
     * uninstalled child.
     */
    public boolean isCurrentEmpty() {
        if (currentTab == 1) {
            return installedFragment == null || ((AppPickerFragment) installedFragment).isEmptyVisible();
        } else {
            return uninstalledFragment == null || ((AppPickerFragment) uninstalledFragment).isEmptyVisible();
        }
    }

    public boolean isSelfApp() {
        return selfApp;
    }

    /**
     * Tab 1 puts its page tag in rPage and leaves subPage empty, and tab 2 does the reverse; any
     * other tab value gives an empty map.
     */
    public Map<String, String> getStatParams() {
        Map<String, String> map = new HashMap<>();
        if (currentTab == 1) {
            String rPage = selfApp ? StatConstants.fswjYyYazTag : StatConstants.yjswjYyYazTag;
            String block = selfApp ? StatConstants.fswjWjqTag : StatConstants.yjswjWjqTag;
            map.put("rPage", rPage);
            map.put("subPage", "");
            map.put("block", block);
        } else if (currentTab == 2) {
            String block = selfApp ? StatConstants.fswjWjqTag : StatConstants.yjswjWjqTag;
            String subRpage = selfApp ? StatConstants.fswjYyWazTag : StatConstants.yjswjYyWazTag;
            map.put("rPage", "");
            map.put("subPage", subRpage);
            map.put("block", block);
        }
        return map;
    }

    @Override
    public void onClick(View v) {
        // Without a context the ContextCompat color lookups below cannot run, so the click is
        // ignored.
        if (getContext() == null) {
            return;
        }

        Map<String, String> map;

        if (v.getId() == FilePickerResources.Ids.btn_app_installed) {
            switchTab(1, selfApp);
            currentTab = 1;
            installedButton.setTextColor(ContextCompat.getColor(getContext(), FilePickerResources.Colors.blue));
            uninstallButton.setTextColor(ContextCompat.getColor(getContext(), FilePickerResources.Colors.black));
            // Reports whether the tab now showing is empty.
            notifyNoData(isCurrentEmpty());

            // The duration is sent with the stored values of the previous view, before they are
            // overwritten below. This order matters: the block click goes out with the new values,
            // then the start time and ce are reset, then the new values are stored.
            PingbackSender
                    .getInstance()
                    .sendPageDuration(SessionStore.getInstance().getS2(),
                            SessionStore.getInstance().getS3(),
                            SessionStore.getInstance().getSubRpage());

            map = getStatParams();
            if (map == null) {
                return;
            }
            SessionStore.getInstance().setS4(StatConstants.installedLabel);

            PingbackSender.getInstance().sendBlockClick(map.get("rPage"), map.get("block"), map.get("subPage"));

            // The start time is kept in whole seconds.
            SessionStore.getInstance().setStartTime(System.currentTimeMillis() / 1000);
            SessionStore.getInstance().generateCe();

            SessionStore.getInstance().setS2(map.get("rPage"));
            SessionStore.getInstance().setS3(map.get("block"));
            SessionStore.getInstance().setSubRpage(map.get("subPage"));
        } else if (v.getId() == FilePickerResources.Ids.btn_app_uninstall) {
            // Same steps as the installed branch, applied to tab 2 with the colors swapped.
            switchTab(2, selfApp);
            currentTab = 2;
            installedButton.setTextColor(ContextCompat.getColor(getContext(), FilePickerResources.Colors.black));
            uninstallButton.setTextColor(ContextCompat.getColor(getContext(), FilePickerResources.Colors.blue));
            notifyNoData(isCurrentEmpty());

            PingbackSender
                    .getInstance()
                    .sendPageDuration(SessionStore.getInstance().getS2(),
                            SessionStore.getInstance().getS3(),
                            SessionStore.getInstance().getSubRpage());


            map = getStatParams();
            if (map == null) {
                return;
            }
            SessionStore.getInstance().setS4(StatConstants.uninstalledLabel);

            PingbackSender.getInstance().sendBlockClick(map.get("rPage"), map.get("block"), map.get("subPage"));

            SessionStore.getInstance().setStartTime(System.currentTimeMillis() / 1000);
            SessionStore.getInstance().generateCe();

            SessionStore.getInstance().setS2(map.get("rPage"));
            SessionStore.getInstance().setS3(map.get("block"));
            SessionStore.getInstance().setSubRpage(map.get("subPage"));
        }
    }

}
