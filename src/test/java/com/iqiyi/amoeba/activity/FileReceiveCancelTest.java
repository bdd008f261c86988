/*
 * Accepts a list whose single file the peer's server holds back, then presses cancel while the
 * progress panel shows. The peer must get a USER_CANCEL list_fail, and the app must toast zero
 * received files and hide the panel.
 */
package com.iqiyi.amoeba.activity;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;

import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.ui.MainActivity;
import com.iqiyi.shareeasy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** Cancel from the launcher while a list comes in. */
public class FileReceiveCancelTest extends LoopbackPeerTest {
    @Test
    public void cancelWhileReceivingEndsAsCancelledByThisDevice() throws Exception {
        MainActivity main = startAppAndPeer(StartApp::launch);
        // The resource id "slow" makes the peer's server wait on a latch that only tearDown
        // releases, so the download stays in progress.
        peerSendsList("L4", file("slow", "d.txt", 10));
        ((android.app.AlertDialog) awaitDialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> main.findViewById(R.id.progress_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_cancel_receive).performClick();
        assertEquals("RESOURCE_RESULT_USER_CANCEL", nextMessage("list_fail", "L4").getString("reason"));
        await(() -> "You cancelled receiving 0 files".equals(ShadowToast.getTextOfLatestToast())
                && main.findViewById(R.id.progress_container).getVisibility() == View.GONE);
    }
}
