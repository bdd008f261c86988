/*
 * Runs one Bluetooth RFCOMM connection as a sender thread. It is built either with a device to
 * dial or with a socket that is already connected. It connects if needed, starts a BtReceiveThread
 * on the socket, then drains a shared outbox onto the socket's output stream until it is closed or
 * a write fails. Other threads add messages through enqueue under the same lock. Received
 * messages, closure and errors reach the BluetoothNetwork listener through AmoebaService.post2.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.iqiyi.amoeba.sdk.identity.SdkUuids;
import com.iqiyi.amoeba.sdk.kcp.BluetoothNetwork;
import com.iqiyi.amoeba.sdk.message.DataMessage;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BtMessageThread extends Thread {
    /**
     * Set by close from any thread and polled by the connect and send loops; the receiver thread
     * is stopped through its own flag.
     */
    private boolean closed = false;
    /**
     * Guarded by lock; a message leaves the head only after its bytes are written, so a failed
     * write leaves it queued.
     */
    private List<PeerMessage> outbox = new ArrayList<>();
    private Lock lock = new ReentrantLock();
    /**
     * Signalled by enqueue so the sender wakes before its 500 ms wait runs out.
     */
    private Condition queueCondition = lock.newCondition();

    private BluetoothNetwork listener;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private BtReceiveThread receiver;

    public BtMessageThread(BluetoothNetwork listener, BluetoothDevice device) {
        this.listener = listener;
        this.device = device;
        super.setName("AmbBtMsg");
    }

    public BtMessageThread(BluetoothNetwork listener, BluetoothSocket socket) {
        this.listener = listener;
        this.socket = socket;
        super.setName("AmbBtMsg");
    }

    /**
     * Data messages go to bindConnection, while JSON messages in the overload below go to
     * handleMessage.
     */
    private void notifyReceived(DataMessage message) {
        listener.bindConnection(this, message);
    }

    private void notifyReceived(JsonPeerMessage message) {
        listener.handleMessage(this, message);
    }


    private void notifyClosed() {
        listener.removeConnection(this);
    }

    private void notifyError() {
        listener.removeConnection(this);
    }

    /**
     * The receiver is told to stop before the socket is closed, so the read that the closing
     * socket aborts ends without the receiver posting a close. This also runs from the sender's
     * finally block, and because socket is nulled after closing, a second call does not close it
     * again.
     */
    public void close() {
        Log.d("AmoebaSdkBtMsg", "close called");
        closed = true;
        if (receiver != null) {
            receiver.shutdown();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            socket = null;
        }
        device = null;
    }

    /**
     * Called from the receive thread; the listener is invoked later through AmoebaService.post2,
     * not directly.
     */
    public void postReceived(DataMessage message) {
        AmoebaService.post2(() -> notifyReceived(message));
    }

    public void postReceived(JsonPeerMessage message) {
        AmoebaService.post2(() -> notifyReceived(message));
    }

    /**
     * The sender holds the lock except while it waits, so this blocks until any write in progress
     * has finished.
     */
    public void enqueue(PeerMessage message) {
        lock.lock();
        outbox.add(message);
        queueCondition.signal();
        lock.unlock();
    }

    public void postClosed() {
        AmoebaService.post2(() -> notifyClosed());
    }

    @Override
    public void run() {
        Log.i("AmoebaSdkBtMsg", "thread start");
        // Held for the whole run and released only inside queueCondition.await, which is the
        // window in which enqueue can get in.
        lock.lock();
        try {
            if (!closed) {
                if (device != null) {
                    // Up to five attempts, one second apart; if every attempt fails, socket stays
                    // null and the send loop below ends at once.
                    int retries = 0;
                    while (!closed && retries < 5) {
                        try {
                            Log.i("AmoebaSdkBtMsg", "connecting " + device);
                            socket = device.createInsecureRfcommSocketToServiceRecord(SdkUuids.CHARACTERISTIC_UUID);
                            socket.connect();
                        } catch (IOException e) {
                            Log.i("AmoebaSdkBtMsg", "connect fail");
                            retries++;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignore) {
                            }
                            // Drops the failed socket so that no receiver is started on it if the
                            // loop ends here.
                            socket = null;
                            continue;
                        }
                        Log.i("AmoebaSdkBtMsg", "connected to " + device);
                        break;
                    }
                    device = null;
                }
                if (socket != null) {
                    receiver = new BtReceiveThread(this, socket);
                    receiver.start();
                }
            }

            while (!closed) {
                if (socket == null) {
                    Log.d("AmoebaSdkBtMsg", "run: socket is closed.");
                    break;
                }
                OutputStream stream = socket.getOutputStream();
                for (; ; ) {
                    if (outbox.isEmpty()) {
                        break;
                    }
                    PeerMessage message = outbox.get(0);
                    byte[] data = message.toBytes();
                    Log.d("AmoebaSdkBtMsg", "send: " + message);
                    stream.write(data);
                    outbox.remove(0);
                }

                try {
                    // Releases the lock while waiting, wakes on a signal from enqueue or after 500
                    // ms, then checks closed and the outbox again.
                    queueCondition.await(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignore) {
                }
            }

        } catch (IOException e1) {
            // A write failure after close() was called is expected and goes unreported; otherwise
            // the connection is closed and the listener is told through notifyError.
            if (!closed) {
                e1.printStackTrace();
                close();
                AmoebaService.post2(() -> notifyError());
            }
        } finally {
            lock.unlock();
            // Runs on every exit path, including the break when no socket was obtained.
            close();
        }

        Log.i("AmoebaSdkBtMsg", "thread end");
    }
}
