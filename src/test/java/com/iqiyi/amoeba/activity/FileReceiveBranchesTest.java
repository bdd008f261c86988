package com.iqiyi.amoeba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import com.iqiyi.amoeba.AppTransState;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.ui.MainActivity;
import com.iqiyi.shareeasy.R;
import com.qualafen.crashreporter.d.ReportUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The offer's other ends: no free space, background, reject, an end in background; and a crash. */
public class FileReceiveBranchesTest extends LoopbackPeerTest {
    @Test
    public void offersRefusedForSpaceWaitInBackgroundAndEndRejectedOrByCrash() throws Exception {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class);
        startAppAndPeer(() -> mainController.setup().get());

        // More than the free space: refused at once, the peer hears why, no offer shown.
        peerSendsList("L3", file("r3", "huge.iso", Environment.getExternalStorageDirectory().getFreeSpace() + 1));
        assertEquals("RESOURCE_RESULT_FAIL_FREE_SPACE", nextMessage("list_fail", "L3").getString("reason"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AppTransState.State.IDLE, AppTransState.getInstance().getState());

        // In background the offer waits; it is shown when the app comes back. Reject ends it.
        mainController.pause().stop();
        peerSendsList("L1", file("r1", "c.txt", 10));
        awaitState(AppTransState.State.RECEIVING);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        mainController.restart().resume();
        android.app.AlertDialog offer = (android.app.AlertDialog) awaitDialog(null);
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> app.getString(R.string.receive_rejected_by_self_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AppTransState.State.IDLE, AppTransState.getInstance().getState());

        // A list that ends in background leaves no receiving status for the screen that comes back.
        peerSendsList("L5", file("slow", "e.txt", 10));
        ((android.app.AlertDialog) awaitDialog(offer)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> mainController.get().findViewById(R.id.progress_container).getVisibility() == View.VISIBLE);
        mainController.pause().stop();
        slowFile.countDown();
        awaitState(AppTransState.State.IDLE);
        mainController.restart().resume();
        assertEquals(View.GONE, mainController.get().findViewById(R.id.progress_container).getVisibility());

        // An uncaught exception: the crash listener stops the transfer service.
        ReportUtils.sReportUrl = "http://127.0.0.1:9/crash";
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join();
        assertFalse(AmoebaService.isRunning());
    }
}
