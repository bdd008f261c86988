/*
 * Hosts the screen for choosing files and sending them, with a file selector fragment above a
 * receivers fragment. The selector reports its selection count, and that count drives the title,
 * the receivers panel, the action button and whether peers can be picked. The action button clears
 * the shared file list, pauses the selector and locks the peer list. ReceiveFragment reports back
 * through the panel listener to close the screen, enable the button or switch the selector's edit
 * mode. The toolbar back button and the hardware back key both go through handleBackPress.
 */
package com.iqiyi.amoeba.send;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.fragment.BackPressActivity;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.ToastUtils;
import com.iqiyi.amoeba.filepicker.fragment.FileSelectorFragment;
import com.iqiyi.shareeasy.R;

import java.util.Map;

public class SendActivity extends BackPressActivity implements ReceiveFragment.SendPanelListener {

    private TextView titleView;
    private TextView actionButton;
    private FileSelectorFragment fileSelectorFragment;
    private ReceiveFragment receiversFragment;

    /**
     * Clears the files held by FileManager, pauses the selector's pages and disables the peer
     * list, then logs the send click with values read from SessionStore.
     */
    private void startSending(View view) {
        ToastUtils.cancel();

        FileManager.getInstance().clearFiles();

        fileSelectorFragment.pauseFragments();

        receiversFragment.setPeerListEnabled(false);

        PingbackSender.getInstance().sendRseatClick(SessionStore.getInstance().getS2(),
                SessionStore.getInstance().getSubRpage(),
                SessionStore.getInstance().getS2(),
                StatConstants.RSEAT_SEND);
    }

    private void onBackClicked(View view) {
        handleBackPress();
    }

    /**
     * Called by the selector's listener. A count of 3 sets the title to the selected-file text
     * followed by "(3)"; zero or less restores the plain title.
     */
    private void updateSelectionCount(int count) {
        if (count > 0) {
            titleView.setText(getString(R.string.selected_file) + "(" + count + ")");
            boolean isInRightUI = (findViewById(R.id.id_fragment_container_receivers).getVisibility() == View.VISIBLE);
            if(!isInRightUI) {
                Map<String, String> stats = fileSelectorFragment.getPageStats();
                // With no page stats from the selector, no event is sent, but the panel is still
                // shown.
                if(stats != null) {
                    PingbackSender.getInstance().sendPageShow(stats.get("s2"), stats.get("subPage"), StatConstants.BLOCK_RECEIVERS);
                }
            }
            findViewById(R.id.id_fragment_container_receivers).setVisibility(View.VISIBLE);
            receiversFragment.setAutoSend(true);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setEnabled(true);
            receiversFragment.setPeerListEnabled(true);
        } else {
            // The receivers container is not hidden here, so after a later selection the page-show
            // event is not sent again.
            titleView.setText(R.string.select_file);
            actionButton.setVisibility(View.GONE);
            receiversFragment.setPeerListEnabled(false);
        }
    }

    /**
     * Falls through to onBackPressed whenever any link in the chain is null, the tab is not 4, or
     * goBack returns true.
     */
    private void handleBackPress() {
        // The page on tab 4 may keep the back key for itself.
        if (fileSelectorFragment != null
                && fileSelectorFragment.viewPager != null
                && fileSelectorFragment.viewPager.getCurrentItem() == 4
                && fileSelectorFragment.apkFragment != null
                && !fileSelectorFragment.apkFragment.goBack()) {
            return;
        }
        onBackPressed();
    }

    /**
     * isOngoing is ignored; the activity always finishes.
     */
    @Override
    public void onCancel(boolean isOngoing){
        finish();
    }

    @Override
    public void onSendingChanged(boolean sending) {
        actionButton.setEnabled(sending);
    }

    @Override
    public void onPanelVisible(boolean visible) {
        fileSelectorFragment.setEditMode(visible);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        findViewById(R.id.toolbar_divider).setVisibility(View.GONE);

        titleView = findViewById(R.id.tv_page_title);
        findViewById(R.id.button_back).setOnClickListener(view -> onBackClicked(view));
        titleView.setText(R.string.select_file);

        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start both fragments are created and tagged; after recreation the restored
        // fragments are found by those tags, and the restored receivers fragment gets the panel
        // listener again.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            fileSelectorFragment = new FileSelectorFragment();
            Bundle args = new Bundle();
            args.putBoolean("is_sender_mode", true);
            args.putBoolean("is_checkbox_visible", true);
            fileSelectorFragment.setArguments(args);
            receiversFragment = ReceiveFragment.newInstance();
            receiversFragment.setPanelListener(this);
            transaction.add(R.id.id_fragment_container_file_selector, fileSelectorFragment, "FileSelector");
            transaction.add(R.id.id_fragment_container_receivers, receiversFragment, "Receivers");
            transaction.commit();
        } else {
            fileSelectorFragment = (FileSelectorFragment) fm.findFragmentByTag("FileSelector");
            receiversFragment = (ReceiveFragment) fm.findFragmentByTag("Receivers");
            receiversFragment.setPanelListener(this);
        }

        // Set on both paths, so the count callback reaches this activity instance after recreation
        // as well.
        fileSelectorFragment.setSelectionListener(count -> updateSelectionCount(count));

        actionButton = findViewById(R.id.tv_action);
        actionButton.setOnClickListener(view -> startSending(view));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and returns true, because handleBackPress itself decides whether
        // to call onBackPressed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
