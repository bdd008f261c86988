/*
 * Shows received files in an embedded file selector fragment, with an edit mode for picking files
 * and deleting them after a confirmation dialog. The fragment reports selection counts and empty
 * state through listeners set in onCreate, and these drive the remove bar and the action text.
 * While the activity is resumed, a local broadcast receiver refreshes the list two seconds after
 * each notification. Deletion runs on a background thread over FileManager's file map, then
 * returns to the UI thread to call resumeFragments and pauseFragments and hide the remove bar.
 */
package com.iqiyi.amoeba.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.fragment.BackPressActivity;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.fragment.FileSelectorFragment;
import com.iqiyi.amoeba.filepicker.listener.NoDataEditVisibleListener;
import com.iqiyi.amoeba.filepicker.listener.IndexChangeListener;
import com.iqiyi.shareeasy.R;

import java.io.File;

public class ReceiveActivity extends BackPressActivity {
    private FileSelectorFragment fileSelector;
    private TextView actionText;
    private View removeContainer;
    private Button editButton;
    /**
     * A new instance is created in every onResume and unregistered in onPause, so each
     * registration is paired with one resume/pause cycle.
     */
    private BroadcastReceiver receiver = null;

    /**
     * Assigned only in onResume; onPause relies on the lifecycle running onResume first.
     */
    LocalBroadcastManager localBroadcastManager;

    // Refreshes the file list shortly after a notification broadcast.
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            Runnable runnable = () -> {
                this.refreshFiles();
            };
            // The Handler binds to the looper of the thread that creates it, and
            // LocalBroadcastManager delivers on the main thread, so the refresh runs on the UI
            // thread 2000 ms later.
            new Handler().postDelayed(runnable, 2000L);
        }

        private void refreshFiles() {
            fileSelector.resumeFragments();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        findViewById(R.id.toolbar_divider).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_page_title)).setText(getString(R.string.received_files));
        findViewById(R.id.button_back).setOnClickListener((view) -> {
            this.onBackClick(view);
        });

        actionText = findViewById(R.id.tv_action);
        removeContainer = findViewById(R.id.id_container_remove);
        editButton = findViewById(R.id.id_edit_action);
        actionText.setText(R.string.edit);
        actionText.setVisibility(View.VISIBLE);
        actionText.setOnClickListener((view) -> {
            this.onEditClick(view);
        });

        editButton.setOnClickListener((view) -> {
            this.onRemoveClick(view);
        });

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // On recreation the fragment manager restores the fragment, so it is found by its
        // "FileSelector" tag instead of adding a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            this.fileSelector = new FileSelectorFragment();
            Bundle arguments = new Bundle();
            // The selector opens in receiver mode with checkboxes hidden until edit mode is
            // entered.
            arguments.putBoolean("is_sender_mode", false);
            arguments.putBoolean("is_checkbox_visible", false);
            this.fileSelector.setArguments(arguments);
            transaction.add(R.id.id_fragment_container_file_selector, this.fileSelector, "FileSelector");
            transaction.commit();
        } else {
            this.fileSelector = (FileSelectorFragment) fragmentManager.findFragmentByTag("FileSelector");
        }

        // Listeners are set after both branches because they call into this activity instance; the
        // value passed is used as the count shown on the remove button.
        fileSelector.setSelectionListener((IndexChangeListener) position -> updateRemoveButton((int) position));
        fileSelector.setNoDataListener((NoDataEditVisibleListener) visible -> setActionVisible(visible));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is the back key, routed through handleBack. True is returned for every key
        // code, so all key-down events are consumed here.
        if (keyCode == 4) {
            this.handleBack();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.receiver = new ReceiveActivity.RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.iqiyi.amoeba.notification");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(this.receiver, filter);
    }

    private void setActionVisible(boolean visible) {
        actionText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onEditClick(View view) {
        // The current mode is read from the label: the Edit text means edit mode is off, so this
        // click turns it on.
        if (actionText.getText().equals(getResources().getString(R.string.edit))) {
            actionText.setText(R.string.button_cancel);
            fileSelector.setCheckboxVisible(true);
            fileSelector.setEditMode(true);
            PingbackSender.getInstance().sendRseatClick(SessionStore.getInstance().getS2(), SessionStore.getInstance().getS2(), SessionStore.getInstance().getS3(), StatConstants.EVENT_EDIT);

        } else {
            actionText.setText(R.string.edit);
            // Leaving edit mode clears FileManager's files and hides the remove bar, so nothing
            // stays queued for deletion.
            FileManager.getInstance().clearFiles();
            fileSelector.pauseFragments();
            removeContainer.setVisibility(View.GONE);
            fileSelector.setCheckboxVisible(false);
            fileSelector.setEditMode(false);
            PingbackSender.getInstance().sendRseatClick(SessionStore.getInstance().getS2(), SessionStore.getInstance().getS2(), SessionStore.getInstance().getS3(), StatConstants.EVENT_CANCEL_EDIT);
        }
    }

    private void updateRemoveButton(int count) {

        // For a count of 3 the button shows the remove string followed by "(3)"; a count of zero
        // or below resets the text and hides the bar.
        if (count > 0) {
            editButton.setText(getString(R.string.remove) + "(" + count + ")");
            removeContainer.setVisibility(View.VISIBLE);
        } else {
            editButton.setText(R.string.remove);
            removeContainer.setVisibility(View.GONE);
        }
    }

    private void onRemoveClick(View view) {
        showRemoveConfirmDialog();
    }

    private void onBackClick(View view) {
        handleBack();
    }

    private void showRemoveConfirmDialog() {
        PingbackSender.getInstance().sendRseatClick(SessionStore.getInstance().getS2(), SessionStore.getInstance().getS4(), SessionStore.getInstance().getS3(), StatConstants.EVENT_REMOVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setMessage(R.string.confirm_to_remove_files);
        // A null listener only dismisses the dialog, and setCancelable(false) below means the user
        // must press one of the two buttons.
        builder.setNegativeButton(R.string.confirm_to_remove_cancel, null);
        builder.setPositiveButton(R.string.confirm_to_remove_ok, (dialog, which) -> this.onRemoveConfirmed(dialog, which));
        builder.setCancelable(false);
        builder.show();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        // Only the label is reset here; checkbox visibility and edit mode are left as they are.
        actionText.setText(R.string.edit);
        new Thread() {
            private void finishRemoval() {
                fileSelector.resumeFragments();
                fileSelector.pauseFragments();
                removeContainer.setVisibility(View.GONE);
            }

            @Override
            public void run() {
                File file = null;
                // Every entry in FileManager's file map is deleted, whether or not it was
                // selected, and the result of delete is ignored. Each path is then passed to
                // scanMediaFile so media listings can pick up the removal.
                for (FileInfo item : FileManager.getInstance().getFileMap().values()) {
                    file = new File(item.getFilePath());
                    file.delete();
                    MediaFileUtils.scanMediaFile(ReceiveActivity.this, item.getFilePath());
                }
                try {
                    // Waits two seconds before updating the UI; an interrupt is only logged and
                    // the update still happens.
                    sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // View changes must run on the UI thread, not this worker thread.
                runOnUiThread(() -> this.finishRemoval());
            }
        }.start();
    }

    // On page 4 the directory view may keep the back press for itself.
    private void handleBack() {
        // Short-circuit evaluation means goBack is called only when the pager is on page index 4
        // and every reference is non-null. If goBack returns false, the activity's back handling
        // is skipped; any null in the chain or another page lets onBackPressed run.
        boolean isPreviewingFile = fileSelector != null
                && fileSelector.viewPager != null
                && fileSelector.viewPager.getCurrentItem() == 4
                && fileSelector.apkFragment != null
                && !fileSelector.apkFragment.goBack();
        if (!isPreviewingFile) onBackPressed();
    }
}
