/*
 * Receives two files from the loopback peer from start to end. The offer dialog is accepted, the
 * peer's HTTP server serves the bytes, and they must land unchanged in the app's receive folder.
 * The result dialog then leads to ReceiveActivity, where the pdf is removed through the picker's
 * edit mode. Every step waits through await or awaitDialog, which idle the main looper, because
 * the transfer runs on other threads.
 */
package com.iqiyi.amoeba.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.iqiyi.amoeba.AppTransState;
import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.filepicker.fragment.FileSelectorFragment;
import com.iqiyi.amoeba.filepicker.fragment.StorageFragment;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.ui.MainActivity;
import com.iqiyi.amoeba.util.HotspotNames;
import com.iqiyi.shareeasy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Accept, progress, result and the received-files screen, with the peer on loopback. */
public class FileReceiveManagerTest extends LoopbackPeerTest {
    @Test
    public void acceptedFilesAreReceivedShownAndRemoved() throws Exception {
        MainActivity main = startAppAndPeer(StartApp::launch);
        // 300 * 1024 = 307200 bytes for the pdf. Each array is seeded by its own length, so the
        // content is the same on every run.
        byte[] pdf = randomBytes(300 * 1024), txt = randomBytes(1000);
        // The resource ids key the server's replies. An id missing from peerFiles would be served
        // as 10 zero bytes instead.
        peerFiles.put("r1", pdf);
        peerFiles.put("r2", txt);
        peerSendsList("L1", file("r1", "a.pdf", pdf.length), file("r2", "b.txt", txt.length));

        android.app.AlertDialog offer = (android.app.AlertDialog) awaitDialog(null);
        // Not cancelable, so back cannot dismiss the offer; only its buttons end it.
        assertFalse(shadowOf(offer).isCancelable());
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Peer phone wants to send you 2 files"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> main.findViewById(R.id.progress_container).getVisibility() == View.VISIBLE);

        // Passing the offer makes awaitDialog wait for a newer dialog. The files are checked only
        // after this result dialog appears.
        android.support.v7.app.AlertDialog result = (android.support.v7.app.AlertDialog) awaitDialog(offer);
        File folder = new File(HotspotNames.getPath());
        assertArrayEquals(pdf, Files.readAllBytes(new File(folder, "a.pdf").toPath()));
        assertArrayEquals(txt, Files.readAllBytes(new File(folder, "b.txt").toPath()));
        assertEquals(View.GONE, main.findViewById(R.id.progress_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.red_dot).getVisibility());
        assertEquals(AppTransState.State.IDLE, AppTransState.getInstance().getState());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. Each poll takes the
        // intent off the shadow's queue.
        await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent next = started[0];
        assertEquals(ReceiveActivity.class.getName(), next.getComponent().getClassName());

        // The received files in the picker's storage tab, "Documents" category.
        ReceiveActivity receive = Robolectric.buildActivity(ReceiveActivity.class, next).setup().get();
        FileSelectorFragment selector = (FileSelectorFragment) receive.getSupportFragmentManager().findFragmentByTag("FileSelector");
        StorageFragment storage = selector.apkFragment;
        selector.viewPager.setCurrentItem(4);
        await(() -> storage.documents.size() == 2);
        RecyclerView list = storage.getView().findViewById(R.id.rv_list);
        // Laying out gives the RecyclerView a size. Without it no view holders exist, and
        // findViewHolderForAdapterPosition returns null.
        layout(receive);
        // Clicking the first row and laying out again brings the category's files into the list.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        layout(receive);
        assertEquals(3, list.getAdapter().getItemCount()); // two files and the trailing row

        // tv_action enters edit mode, in which toggleSelection marks rows for removal.
        receive.findViewById(R.id.tv_action).performClick();
        // The documents' order is not fixed, so the pdf's row is looked up by name.
        int pdfRow = storage.documents.get(0).getFileName().equals("a.pdf") ? 0 : 1;
        storage.toggleSelection(pdfRow);
        assertEquals("Remove(1)", ((Button) receive.findViewById(R.id.id_edit_action)).getText().toString());
        receive.findViewById(R.id.id_edit_action).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm is accepted, both the documents list and the adapter must drop to one
        // file, the adapter keeping its trailing row.
        await(() -> storage.documents.size() == 1 && list.getAdapter().getItemCount() == 2);
        assertFalse(new File(folder, "a.pdf").exists());
        assertEquals("b.txt", storage.documents.get(0).getFileName());
        assertEquals(View.GONE, receive.findViewById(R.id.id_container_remove).getVisibility());
    }

}
