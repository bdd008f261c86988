package com.iqiyi.amoeba.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.AppTransState;
import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.filepicker.fragment.FileSelectorFragment;
import com.iqiyi.amoeba.filepicker.fragment.StorageFragment;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.amoeba.sdk.manager.PeerTransferTest;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.DataMessage;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.LocalDevice;
import com.iqiyi.amoeba.ui.MainActivity;
import com.iqiyi.amoeba.util.HotspotNames;
import com.iqiyi.shareeasy.R;
import com.qualafen.crashreporter.d.ReportUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The offer's other ends: no free space, background, reject; and a crash. */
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
