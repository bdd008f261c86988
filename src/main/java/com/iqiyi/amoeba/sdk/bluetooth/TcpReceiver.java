/*
 * Reads framed messages from one connected socket on its own thread and routes them by type: type
 * 8 becomes a JsonPeerMessage for AppController, type 1 a DataMessage passed with the socket to
 * WifiDirectManager.onJoinGroupAck, and other types are only logged. Delivery runs through
 * AmoebaService.post2, not on this reader thread. When the loop ends without requestStop having
 * been called, the socket is closed and WifiDirectManager.sendPortToPeer is posted with the
 * current localId and port.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.util.Log;

import com.iqiyi.amoeba.sdk.app.AppController;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.DataMessage;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.LocalDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class TcpReceiver extends Thread {
    private Socket socket;
    private String localId;
    private int port;
    private boolean stopped = false;

    TcpReceiver(String localId, int port, Socket socket) {
        this.localId =localId;
        this.port = port;
        this.socket = socket;
        setName("AmbTcpRecv");
    }

    private void deliverControl(DataMessage msg) {
        WifiDirectManager.getInstance().onJoinGroupAck(msg, socket);
    }

    private static void deliverPeerMessage(JsonPeerMessage msg) {
        AppController.getInstance().handlePeerMessage(msg);
    }

    private void notifyDisconnected() {
        WifiDirectManager.getInstance().sendPortToPeer(localId, port);
    }

    /**
     * Only sets a flag that is checked between messages; a read blocked in the loop ends when the
     * socket is closed, as TcpSender.close does right after calling this, and the flag then keeps
     * the resulting IOException from being printed or treated as a disconnect.
     */
    public void requestStop() {
        stopped = true;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void run() {
        Log.i("AmoebaSdkTcpMsgRecv", "thread start");
        try {
            if (socket == null) {
                Log.i("AmoebaSdkTcpMsgRecv", "socket null");
                return;
            }

            InputStream is = socket.getInputStream();
            while (!stopped && !socket.isClosed()) {
                final PeerMessage message = new PeerMessage(is);
                short type = message.getType();
                Runnable r = null;
                if (type == 8) {
                    final JsonPeerMessage msg = new JsonPeerMessage(message, is);
                    r = () -> TcpReceiver.deliverPeerMessage(msg);
                } else if (type == 1) {
                    final DataMessage msg = new DataMessage(message, is);
                    // A DataMessage carrying this device's own id means the socket has looped back
                    // to itself; breaking here without stopped set takes the disconnect path
                    // below.
                    if (msg.clientId.equals(LocalDevice.getDeviceId())) {
                        Log.i("AmoebaSdkTcpMsgRecv", "connect to self!!!!");
                        break;
                    }
                    r = () -> deliverControl(msg);
                } else {
                    Log.i("AmoebaSdkTcpMsgRecv", "TODO handle type: "+ type);
                }

                if (r != null) {
                    AmoebaService.post2(r);
                }
            }
        } catch (IOException e) {
            if (!stopped) {
                e.printStackTrace();
            }
        }

        if (!stopped) {
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e1) {}

            AmoebaService.post2(() -> notifyDisconnected());
        }
        Log.i("AmoebaSdkTcpMsgRecv", "thread finished");
    }
}
