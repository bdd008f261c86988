/*
 * Runs one insecure RFCOMM server socket under the SDK UUID on its own thread and loops on accept,
 * passing each connected socket to BluetoothNetwork.onConnected. Calling close2 from another
 * thread sets the stop flag and closes the socket, which unblocks accept and ends the loop.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.iqiyi.amoeba.sdk.identity.SdkUuids;
import com.iqiyi.amoeba.sdk.kcp.BluetoothNetwork;

import java.io.IOException;

// Accepts incoming insecure RFCOMM connections and hands them to the handler
public class BtListenThread extends Thread {

    private BluetoothNetwork handler;
    private BluetoothAdapter adapter;
    private BluetoothServerSocket serverSocket;
    /**
     * Set by close2 so that an accept failure caused by closing is treated as a normal stop.
     */
    private boolean stopped = false;

    public BtListenThread(BluetoothNetwork handler, BluetoothAdapter ba) {
        this.handler = handler;
        adapter = ba;

        super.setName("AmbBtListen");
    }

    public void close2() {
        Log.d("AmoebaSdkBtListen", "close " + this);
        stopped = true;
        // Reads the field once into a local, so the null check and close act on the same
        // reference.
        BluetoothServerSocket current = serverSocket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                Log.i("AmoebaSdkBtListen", "close() of server failed", e);
            }
        }
    }

    @Override
    public void run() {
        String TAG = "AmoebaSdkBtListen";
        Log.i(TAG, "BluetoothListenHandler start");
        // Create a new listening server socket
        BluetoothServerSocket tmp;
        try {
            tmp = adapter.listenUsingInsecureRfcommWithServiceRecord("AmoebaInsecure", SdkUuids.CHARACTERISTIC_UUID);
        } catch (IOException e) {
            Log.i(TAG, "listen() failed", e);
            return;
        }
        Log.i(TAG, "listen() success");
        // Stored in the field so close2 can close it and unblock accept.
        serverSocket = tmp;

        // Accept connections until closed
        while (!stopped) {
            try {
                // This is a blocking call
                BluetoothSocket socket = serverSocket.accept();
                handler.onConnected(socket);
            } catch (IOException e) {
                // Both kinds of accept failure end the loop, but only those that happen without
                // close2 are logged.
                if (!stopped)
                    Log.i(TAG, "accept() failed", e);
                break;
            }
        }
        Log.i(TAG, "BluetoothListenHandler end");
    }
}
