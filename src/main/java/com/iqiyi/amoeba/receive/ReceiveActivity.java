package com.iqiyi.amoeba.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.q;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.iqiyi.amoeba.common.data.FileItem;
import com.iqiyi.amoeba.common.data.SelectedFiles;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.common.stat.StatReporter;
import com.iqiyi.amoeba.common.stat.StatSession;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.FileUtils;
import com.iqiyi.amoeba.filepicker.fragment.FileSelectorFragment;
import com.iqiyi.amoeba.filepicker.listener.OnEditVisibilityChangedListener;
import com.iqiyi.amoeba.filepicker.listener.OnSelectionCountChangedListener;
import com.iqiyi.shareeasy.R;

import java.io.File;

public class ReceiveActivity extends BaseActivity {
    private FileSelectorFragment fileSelector;
    private TextView actionText;
    private View removeContainer;
    private Button editButton;
    private BroadcastReceiver receiver = null;

    LocalBroadcastManager localBroadcastManager;

    // Refreshes the file list shortly after a notification broadcast.
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            Runnable runnable = () -> {
                this.refreshFiles();
            };
            // Defer the refresh by 2000 ms, so files announced by the broadcast can settle before
            // the list is reloaded. The Handler binds to the looper of the thread running
            // onReceive.
            new Handler().postDelayed(runnable, 2000L);
        }

        private void refreshFiles() {
            fileSelector.refresh();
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

        actionText = (TextView) findViewById(R.id.tv_action);
        removeContainer = findViewById(R.id.id_container_remove);
        editButton = (Button) findViewById(R.id.id_edit_action);
        actionText.setText(R.string.edit);
        actionText.setVisibility(View.VISIBLE);
        actionText.setOnClickListener((view) -> {
            this.onEditClick(view);
        });

        editButton.setOnClickListener((view) -> {
            this.onRemoveClick(view);
        });

        FragmentManager fragmentManager = this.f();
        // The fragment is created only on a first launch. After recreation it is looked up again
        // by the same "FileSelector" tag used when adding it.
        if (savedInstanceState == null) {
            q transaction = fragmentManager.beginTransaction();
            this.fileSelector = new FileSelectorFragment();
            Bundle arguments = new Bundle();
            // Receiver mode with checkboxes hidden.
            arguments.putBoolean("is_sender_mode", false);
            arguments.putBoolean("is_checkbox_visible", false);
            this.fileSelector.b(arguments);
            transaction.a(R.id.id_fragment_container_file_selector, this.fileSelector, "FileSelector");
            transaction.c();
        } else {
            this.fileSelector = (FileSelectorFragment) fragmentManager.findFragmentByTag("FileSelector");
        }

        fileSelector.setOnSelectionCountChangedListener((OnSelectionCountChangedListener) position -> updateRemoveButton((int) position));
        fileSelector.setOnEditVisibilityChangedListener((OnEditVisibilityChangedListener) visible -> setActionVisible(visible));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // 4 is KEYCODE_BACK. The method returns true for every key, so no key press reaches the
        // default handling.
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
        // A fresh receiver is registered on every resume and unregistered in onPause, so at most
        // one is active while the activity is in the foreground.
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
        // Edit mode is inferred from the current label text, so both branches must keep the label
        // in step with the mode.
        if (actionText.getText().equals(getResources().getString(R.string.edit))) {
            actionText.setText(R.string.button_cancel);
            fileSelector.setEditMode(true);
            fileSelector.setEditMode(true);
            StatReporter.getInstance().report(StatSession.getInstance().getPage(), StatSession.getInstance().getBlock(), StatSession.getInstance().getPage(), StatConstants.EVENT_EDIT);

        } else {
            actionText.setText(R.string.edit);
            // Leaving edit mode clears both the shared selection and the fragment's selection, and
            // hides the remove bar.
            SelectedFiles.getInstance().clear();
            fileSelector.clearSelection();
            removeContainer.setVisibility(View.GONE);
            fileSelector.setEditMode(false);
            StatReporter.getInstance().report(StatSession.getInstance().getPage(), StatSession.getInstance().getBlock(), StatSession.getInstance().getPage(), StatConstants.EVENT_CANCEL_EDIT);
        }
    }

    private void updateRemoveButton(int count) {

        // For example, a count of 3 shows the remove label followed by "(3)". Zero or less hides
        // the bar.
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
        StatReporter.getInstance().report(StatSession.getInstance().getPage(), StatSession.getInstance().getBlock(), StatSession.getInstance().getLastPage(), StatConstants.EVENT_REMOVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.a("").a(R.string.confirm_to_remove_files);
        // A null listener means cancelling only dismisses the dialog.
        builder.b(R.string.confirm_to_remove_cancel, null);
        builder.a(R.string.confirm_to_remove_ok, (dialog, which) -> this.onRemoveConfirmed(dialog, which));
        builder.a(false);
        builder.c();
    }

    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        actionText.setText(R.string.edit);
        // Deletion runs off the UI thread. View updates are posted back with runOnUiThread.
        new Thread() {
            private void finishRemoval() {
                fileSelector.refresh();
                fileSelector.clearSelection();
                removeContainer.setVisibility(View.GONE);
            }

            @Override
            public void run() {
                File file = null;
                for (FileItem item : SelectedFiles.getInstance().getSelectedItems()) {
                    file = new File(item.getPath());
                    // The result of delete() is ignored, and the removal is reported for every
                    // selected path either way.
                    file.delete();
                    FileUtils.notifyFileRemoved(ReceiveActivity.this, item.getPath());
                }
                try {
                    // The wait gives the removal notifications time to take effect before the
                    // refresh. If the thread is interrupted, the refresh still runs.
                    sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(() -> this.finishRemoval());
            }
        }.start();
    }

    // On page 4 the directory view may keep the back press for itself.
    private void handleBack() {
        // If any of these parts is missing, the back press falls through to onBackPressed.
        boolean isPreviewingFile = fileSelector != null
                && fileSelector.viewPager != null
                && fileSelector.viewPager.getCurrentItem() == 4
                && fileSelector.directoryFragment != null
                && !fileSelector.directoryFragment.isAtRoot();
        if (!isPreviewingFile) onBackPressed();
    }
}
