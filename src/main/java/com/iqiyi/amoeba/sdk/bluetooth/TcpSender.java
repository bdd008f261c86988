/*
 * Owns the outgoing side of one TCP link: it either connects to a given address or adopts an
 * already accepted socket, starts a TcpReceiver on that socket, then drains two queues to it.
 * Callers enqueue PeerMessages through send, which signals notEmpty; run holds the lock for its
 * whole life and releases it only while waiting, so enqueuing and flushing never overlap. An
 * IOException while running triggers close and a posted sendPortToPeer, and the finally block
 * always closes the socket and stops the receiver.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.util.Log;

import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.ControlMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TcpSender implements Runnable {
    private Socket socket = null;
    private InetSocketAddress address = null;

    private List<ControlMessage> controlQueue = new ArrayList<>();
    private List<PeerMessage> messageQueue = new ArrayList<>();
    /**
     * send can only take this lock while run sits in await, or before run starts or after it ends,
     * so a queued message is written on the next pass; the 500 ms wait timeout also rechecks
     * stopped and the socket state.
     */
    private Lock lock = new ReentrantLock();
    private Condition notEmpty = lock.newCondition();
    private String localId;
    private int port;
    private boolean stopped = false;
    private TcpReceiver receiver;


    public TcpSender(String localId, int port, InetSocketAddress address) {
        this.localId = localId;
        this.port = port;
        this.address = address;
    }

    public TcpSender(String localId, int port, Socket socket) {
        this.localId = localId;
        this.port = port;
        this.socket = socket;
    }

    /**
     * Each control message is framed as the bytes of "_amb_", then the JSON byte length as a
     * 4-byte big-endian int from ByteBuffer, then the JSON bytes; for example, 20 bytes of JSON
     * give 5 + 4 + 20 = 29 bytes. The length counts encoded bytes, not characters.
     */
    private void flushControlMessages() throws IOException {
        while (true) {
            if (controlQueue.isEmpty()) {
                break;
            }
            ControlMessage message = controlQueue.get(0);
            String json = message.toJson();
            Log.d("AmoebaSdkTcpMsg", "Sending ControlMessage: "+ json);
            OutputStream os = socket.getOutputStream();
            os.write("_amb_".getBytes());
            ByteBuffer temp = ByteBuffer.allocate(4);
            temp.putInt(json.getBytes().length);
            os.write(temp.array());
            os.write(json.getBytes());
            // Removed only after all its writes succeed, so a message whose write throws stays at
            // the head of the queue.
            controlQueue.remove(0);
        }
    }

    private void flushMessages() throws IOException {
        while (true) {
            if (messageQueue.isEmpty()) {
                break;
            }
            PeerMessage message = messageQueue.get(0);
            Log.i("AmoebaSdkTcpMsg", "Sending: "+ message);
            byte[] msg = message.toBytes();
            socket.getOutputStream().write(msg);
            messageQueue.remove(0);
        }
    }

    public int getPort() {
        return port;
    }

    public void send(PeerMessage message) {
        lock.lock();
        messageQueue.add(message);
        notEmpty.signal();
        lock.unlock();
    }

    public void setLocalId(String localId) {
        this.localId = localId;
        if (receiver != null) {
            receiver.setLocalId(localId);
        }
    }

    /**
     * Also clears stopped, so a closed sender can run a new connection attempt to the new address.
     */
    public void setAddress(InetSocketAddress address) {
        this.address = address;
        stopped = false;
    }

    /**
     * True only when no connect is pending (address is cleared once run passes its connect phase)
     * and there is no open socket.
     */
    public boolean isDisconnected() {
        return ((address == null) && ((socket == null) || socket.isClosed()));
    }

    public void close() {
        stopped = true;
        if (receiver != null) {
            receiver.requestStop();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {

            }
        }
    }

    @Override
    public void run() {
        Log.i("AmoebaSdkTcpMsg", "thread start");
        try {
            lock.lock();

            if (address != null) {
                int retries = 0;
                // At most 5 attempts, each with a 2 s connect timeout and a 1 s pause after a
                // failure, so giving up takes at most about 15 s.
                while (!stopped && retries < 5) {
                    try {
                        Log.i("AmoebaSdkTcpMsg", "connecting " + address);
                        socket = new Socket();
                        socket.bind(null);
                        socket.connect(address, 2000);
                        Log.i("AmoebaSdkTcpMsg", "connected to " + address);
                        break;
                    } catch (IOException ie) {
                        Log.i("AmoebaSdkTcpMsg", "connect fail");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    ++retries;
                }
            }
            // Cleared whatever the outcome, so afterwards isDisconnected depends only on the
            // socket.
            address = null;

            if (socket != null) {
                // The receiver reads from the same socket this thread writes to, and close stops
                // both.
                receiver = new TcpReceiver(localId, port, socket);
                receiver.start();
            }

            while (!stopped && socket != null && !socket.isClosed()) {
                flushControlMessages();
                flushMessages();
                try {
                    notEmpty.await(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {

                }
            }

            if (!stopped && (socket == null || socket.isClosed())) {
                Log.d("AmoebaSdkTcpMsg", "run: socket is closed.");
            }

        } catch (IOException e) {
            if (!stopped) {
                e.printStackTrace();
                close();
                AmoebaService.post2(new Runnable() {
                    @Override
                    public void run() {
                            WifiDirectManager.getInstance().sendPortToPeer(localId, port);
                    }
                });
            }
        } finally {
            lock.unlock();
            close();
        }
        Log.i("AmoebaSdkTcpMsg", "thread finished");
    }
}
