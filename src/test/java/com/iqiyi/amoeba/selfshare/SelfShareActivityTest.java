/*
 * Checks, under Robolectric, the launcher's invite through to the Bluetooth share. It clicks the
 * invite button on the main screen and builds the invite screen from the intent that click
 * recorded. It then clicks the Bluetooth option, confirms the dialog and checks the send intent
 * that results. The main looper is idled after each click, so posted work and the dialog have run
 * before the next step reads their results.
 */
package com.iqiyi.amoeba.selfshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.iqiyi.amoeba.StartApp;
import com.iqiyi.shareeasy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelfShareActivityTest {

    @Test
    public void launcherInviteSendsOwnApkOverBluetooth() throws Exception {
        Activity main = StartApp.launch();
        main.findViewById(R.id.btn_invite).performClick();
        // The click only records the intent; Robolectric does not start it, so the invite screen
        // is built by hand from this same intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfShareActivity.class.getName(), open.getComponent().getClassName());
        SelfShareActivity invite = Robolectric.buildActivity(SelfShareActivity.class, open).setup().get();

        invite.findViewById(R.id.btn_self_share_bluetooth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the last dialog shown; the cast expects the Bluetooth click to have shown a
        // support AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent send = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.android.bluetooth", send.getPackage());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(invite.getPackageName() + ".provider", uri.getAuthority());
        // file_paths.xml's root-path maps the installed APK's own path into the URI.
        File apk = new File(invite.getPackageResourcePath());
        // Worked example: if the canonical APK path is /data/app/x/base.apk, the URI path must be
        // /root/data/app/x/base.apk.
        assertEquals("/root" + apk.getCanonicalPath(), uri.getPath());
    }
}
