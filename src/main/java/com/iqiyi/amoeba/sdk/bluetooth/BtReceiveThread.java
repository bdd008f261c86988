/*
 * Reads framed peer messages from a Bluetooth socket's input stream on its own thread and hands
 * each one to the owning BtMessageThread. Each pass reads a PeerMessage from the stream, then,
 * depending on its type, lets JsonPeerMessage or DataMessage read the rest.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.iqiyi.amoeba.sdk.message.DataMessage;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;

import java.io.IOException;
import java.io.InputStream;

public class BtReceiveThread extends Thread {
    /**
     * Set by shutdown; it ends the loop only between messages, and a read that is blocked on the
     * stream ends when the owner closes the socket.
     */
    private boolean stopped = false;

    private BtMessageThread owner;
    private BluetoothSocket socket;

    BtReceiveThread(BtMessageThread owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
        super.setName("AmbBtRecv");
    }

    public void shutdown() {
        stopped = true;
    }

    @Override
    public void run() {
        Log.i("AmoebaSdkBtRecv", "thread start");
        try {
            InputStream stream = socket.getInputStream();
            while (!stopped) {
                PeerMessage message = new PeerMessage(stream);
                final short type = message.getType();
                // Type 8 becomes a JSON message and type 1 a data message; any other type is only
                // logged.
                if (type == 8) {
                    JsonPeerMessage peerMessage = new JsonPeerMessage(message, stream);
                    owner.postReceived(peerMessage);
                } else if (type == 1) {
                    DataMessage dataMessage = new DataMessage(message, stream);
                    owner.postReceived(dataMessage);
                } else {
                    Log.i("AmoebaSdkBtRecv", "TODO handle type: " + type);
                }
            }
        } catch (IOException e) {
            // An exception after shutdown comes from the owner closing the socket, so it is not
            // reported; otherwise the owner posts a close to its listener.
            if (!stopped) {
                e.printStackTrace();
                owner.postClosed();
            }
        }
        Log.i("AmoebaSdkBtRecv", "thread finished");
    }
}
