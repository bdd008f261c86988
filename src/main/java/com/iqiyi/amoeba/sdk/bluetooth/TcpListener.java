/*
 * Accepts incoming TCP connections and hands each accepted socket to
 * WifiDirectManager.onSocketAccepted through AmoebaService.post2. run keeps calling listen, which
 * binds a ServerSocket, records the bound port on the local device, then blocks in accept until
 * the socket fails; a failed listen is retried after a one-second pause. shutdown clears running
 * and closes the server socket, which makes the blocked accept throw and ends both loops.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.util.Log;

import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpListener extends Thread {
    private int port = 9455;
    private ServerSocket serverSocket = null;
    private boolean running = true;

    public TcpListener() {
        setName("AmbTcpListen");
    }

    private static void handleSocket(Socket socket) {
        WifiDirectManager.getInstance().onSocketAccepted(socket);
    }


    private boolean listen() {
        while (running) {
            try {
                // Only 9455 is ever tried: a failed bind bumps port to 9456, which exceeds 9455,
                // so port is reset and listen returns false for run to retry after its pause.
                serverSocket = new ServerSocket(port);
                break;
            } catch (IOException e) {
                ++port;
                if (port > 9455) {
                    port = 9455;
                    Log.i("AmoebaSdkTcpMsg", "tcp: start fail");
                    return false;
                }
            }
        }

        Log.i("AmoebaSdkTcpMsg", "listening to: " + port);
        AmoebaService.post2(() -> registerPort());

        while (true) {
            if (!running) {
                return true;
            }
            try {
                // Blocks; when shutdown closes serverSocket this throws, the loop breaks and
                // listen returns false, after which run sees running cleared and exits.
                final Socket socket = serverSocket.accept();
                Log.i("AmoebaSdkTcpMsg", "socket accept " + socket);
                AmoebaService.post2(() -> handleSocket(socket));
            } catch (IOException e) {
                break;
            }
        }
        Log.i("AmoebaSdkTcpMsg", "broken");
        return false;
    }

    private void registerPort() {
        WifiDirectManager.getInstance().getLocalDevice().setTcpPort(port);
    }

    public void shutdown() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
        Log.i("AmoebaSdkTcpMsg", "stop");
    }

    public void run() {
        while (running) {
            boolean ok = listen();
            if (!ok) {
                Log.i("AmoebaSdkTcpMsg", "tcp: will retry...");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
