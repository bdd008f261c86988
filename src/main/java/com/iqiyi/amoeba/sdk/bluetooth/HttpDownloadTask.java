/*
 * Downloads one ResourceData over HTTP on an AsyncTask background thread into a .temp file next to
 * the target path, and renames it into place once the body has been fully read. Connection
 * attempts run in a retry loop that also retries non-200 replies. Progress and failures are posted
 * through AmoebaService.post2 to WifiDirectManager and AppController. cancel may run on another
 * thread: it sets a volatile flag that the loops poll and disconnects the current connection so
 * that a blocked read fails. A cancelled run returns without reporting any result.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.os.AsyncTask;
import android.util.Log;

import com.iqiyi.amoeba.sdk.app.AppController;
import com.iqiyi.amoeba.sdk.callback.TransferCallback;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ShareItem;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpDownloadTask extends AsyncTask<Void, Void, Void> {

    /**
     * Set from outside through setClientId; when it is present, a failure also cancels the list
     * download for that client.
     */
    private String clientId;
    private ResourceData task;
    /**
     * Shared with cancel, which disconnects it from another thread.
     */
    private HttpURLConnection connection = null;
    private volatile boolean cancelled = false;
    private long startTime;

    public HttpDownloadTask(ResourceData task) {
        this.task = task;
    }

    private void postProgress(final long progress) {
        AmoebaService.post2(() -> reportProgress(progress));
    }

    private void postResult(final TransferCallback.ResourceResult result) {
        AmoebaService.post2(() -> reportResult(result));
    }

    /**
     * Reports bytes copied against task.length, the size the request expects, not the HTTP content
     * length.
     */
    private void reportProgress(long progress) {
        WifiDirectManager.getInstance().onFileProgress(task.resourceId, progress, task.length, true);
    }

    /**
     * The only failure path: it marks the file as failed, cancels the client's list download if
     * clientId is set, sends the result, and removes the task from AppController.
     */
    private void reportResult(TransferCallback.ResourceResult result) {
        WifiDirectManager.getInstance().onFileFailed(task.resourceId, result);
        if (clientId != null) {
            WifiDirectManager.getInstance().cancelListDownload(clientId, result);
        }

        WifiDirectManager.getInstance().sendFileResult(task.resourceId, result);

        AppController.getInstance().removeTask(task.resourceId);
    }

    private void removeFromDownloads() {
        AppController.getInstance().removeTask(task.resourceId);
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cancelled before the download starts, so no result is posted.
        if (cancelled) {
            Log.i("AmoebaSdkHttpDown", "cancelled: " + task.resourceId);
            return null;
        }

        String targetPath = task.pathName;
        String tmpPath = targetPath + ".temp";

        File tmpFile = new File(tmpPath), targetFile = new File(targetPath);

        try {
            startTime = System.currentTimeMillis();

            URL url = new URL(task.uri);
            Log.i("AmoebaSdkHttpDown", "start " + task.protocol + " : " + task.uri);
            // Shared by connect failures and non-200 replies. Each failure checks retries > 10
            // before incrementing, so plain failures give up on the 12th. A timeout adds two and
            // retries without sleeping, so the 7th timeout in a row gives up.
            int retries = 0;
            for (; !cancelled; ) {
                try {
                    if (task.protocol == ShareItem.Protocol.PROTOCOL_KCP) {
                        // KCP transfers go through the local HTTP proxy
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 8992));
                        connection = (HttpURLConnection) url.openConnection(proxy);
                    } else {
                        connection = (HttpURLConnection) url.openConnection();
                    }
                    connection.setRequestProperty("resourceid", task.resourceId);
                    // The clientid header carries the local device id, not the clientId field.
                    connection.setRequestProperty("clientid", WifiDirectManager.getInstance().getLocalDevice().getId());
                    connection.setConnectTimeout(3000);
                    connection.connect();
                } catch (IOException e) {
                    Log.i("AmoebaSdkHttpDown", "connect got exception: " + e);
                    if (retries > 10) {
                        postResult(TransferCallback.ResourceResult.RESOURCE_RESULT_FAIL_NETWORK);
                        return null;
                    }
                    if (e instanceof SocketTimeoutException) {
                        Log.i("AmoebaSdkHttpDown", "connect timeout");
                        retries++;
                        retries++;
                        continue;
                    }
                    retries++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                // Any reply other than 200 counts as a retry and reconnects after a one-second
                // pause.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    break;
                }

                Log.i("AmoebaSdkHttpDown", "server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                if (retries > 10) {
                    postResult(TransferCallback.ResourceResult.RESOURCE_RESULT_FAIL_NETWORK);
                    return null;
                }
                retries++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }

            // The loop also ends when cancel sets the flag, and then there is no usable
            // connection.
            if (cancelled) {
                return null;
            }

            Log.i("AmoebaSdkHttpDown", "http length " + connection.getContentLength() + " request length " + task.length);

            InputStream is = connection.getInputStream();
            File folder = new File(targetFile.getParent());
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    Log.i("AmoebaSdkHttpDown", "mkdirs fail! ");
                    postResult(TransferCallback.ResourceResult.RESOURCE_RESULT_FAIL_FILE);
                    return null;
                }
            }
            // createNewFile returns false if the temp file already exists, so a leftover .temp
            // file fails the download with FAIL_FILE.
            if (!tmpFile.createNewFile()) {
                Log.i("AmoebaSdkHttpDown", "createNewFile fail! ");
                postResult(TransferCallback.ResourceResult.RESOURCE_RESULT_FAIL_FILE);
                return null;
            }

            Log.i("AmoebaSdkHttpDown", "copying files " + targetFile.toString());
            long copied = 0;
            postProgress(copied);
            long lastProgress = 0;
            // Progress is posted each time another 128 KiB (131072 bytes) has been copied since
            // the last report; with full 4096-byte reads, that is every 32 reads.
            int thresh = 128 * 1024;

            OutputStream os = new FileOutputStream(tmpFile);
            byte[] buff = new byte[4096];
            int rb;
            // Checks the cancelled field set by cancel().
            for (; !cancelled && (rb = is.read(buff)) != -1; ) {
                copied += rb;
                os.write(buff, 0, rb);
                if (copied >= lastProgress + thresh) {
                    lastProgress = copied;
                    postProgress(copied);
                }
            }
            os.close();
            is.close();
            // A cancel during the copy leaves a partial temp file, which the finally block
            // deletes.
            if (cancelled) {
                return null;
            }

            if (!tmpFile.renameTo(targetFile)) {
                Log.i("AmoebaSdkHttpDown", "rename fail");
                postResult(TransferCallback.ResourceResult.RESOURCE_RESULT_FAIL_FILE);
                return null;
            }
            // the temp file became the target, so it must not be deleted
            tmpFile = null;

            // Speed uses the expected length and the total elapsed time, including connect
            // retries; for example, 2048 KB in 1000 ms logs 2048.00 KB/s.
            long length = task.length;
            double kb = length / 1024d;
            long elapsed = System.currentTimeMillis() - startTime;
            double speed = kb / elapsed * 1000;
            Log.i("AmoebaSdkHttpDown", "copying files done speed: " + String.format("%.2f KB/s", speed));
            // Final progress is reported as task.length, whatever was actually copied; success
            // posts no result and only removes the task.
            postProgress(task.length);
            AmoebaService.post2(() -> removeFromDownloads());

            return null;
        } catch (IOException e) {
            Log.i("AmoebaSdkHttpDown", "" + e.getMessage());
            if (cancelled) {
                return null;
            }
            postResult(TransferCallback.ResourceResult.RESOURCE_RESULT_FAIL_NETWORK);
            return null;
        } finally {
            // Removes a partial download after a failure or cancel. If createNewFile failed
            // because a stale .temp file existed, this deletes that file so that a later attempt
            // can create it; if no file exists, the failed delete is only logged.
            if (tmpFile != null && !tmpFile.delete()) {
                Log.i("AmoebaSdkHttpDown", "delete tmp file fail");
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Sets the flag the retry and copy loops check, and also disconnects any current connection.
     */
    public void cancel() {
        Log.i("AmoebaSdkHttpDown", "close");
        cancelled = true;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Cancels when the ids match; a null task is treated as a match.
     */
    public void stopByResourceId(String resourceId) {
        Log.i("AmoebaSdkHttpDown", "stopDownload by resourceId");

        if (task == null || task.resourceId.equals(resourceId)) {
            cancel();
        }
    }

    public void stopByClientId(String clientId) {
        Log.i("AmoebaSdkHttpDown", "stopDownload by clientId");

        // Compares against the task's own clientId field, not the clientId set through
        // setClientId.
        if (task == null || task.clientId.equals(clientId)) {
            cancel();
        }
    }
}
