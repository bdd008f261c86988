/*
 * Turns JSON control and peer messages into transfer, list and live-session events for
 * WifiDirectManager, and owns the local HTTP file server and the running download tasks.
 * handleControlMessage and handlePeerMessage both feed dispatchJsonMessage. It routes each message
 * by its "type" field to list handling, to file handling or to a small report task. Almost every
 * callback is wrapped in a Runnable and handed to postTask, so WifiDirectManager is reached
 * through AmoebaService's posting path rather than on the caller's thread. The message handlers
 * and the public cancel, stop and timeout methods share two pieces of state: the tasks map, keyed
 * by resourceId, and liveState.
 */
package com.iqiyi.amoeba.sdk.app;

import android.os.Environment;
import android.util.Log;

import com.iqiyi.amoeba.sdk.bluetooth.HttpDownloadTask;
import com.iqiyi.amoeba.sdk.bluetooth.WebServer;
import com.iqiyi.amoeba.sdk.callback.TransferCallback;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ResourceList;
import com.iqiyi.amoeba.sdk.device.ShareItem;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.ControlMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.LocalDevice;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppController {
    /**
     * Created eagerly; the constructor is private, so getInstance is the only way in.
     */
    private static final AppController sInstance = new AppController();

    private WebServer webServer = null;
    private boolean webServerStarted = false;
    /**
     * Running downloads keyed by resourceId; a second download for the same id replaces the
     * earlier entry, so only the latest task can be found by cancelResource or removeTask.
     */
    private Map<String, HttpDownloadTask> tasks = new HashMap<String, HttpDownloadTask>();
    private int liveState = 0;    //0: idle, 1: in request, 2: established
    /**
     * Reference time for the five-second request timeout tested in checkLiveTimeout.
     */
    private long lastLiveTime = 0;

    private AppController() {
    }

    public static AppController getInstance() {
        return sInstance;
    }

    /**
     * Builds one ResourceData from a single-file message whose "type" matched no control action,
     * so that action string becomes the resource type. If to is this device's id, the file is
     * announced and then either downloaded or, when already on disk, reported finished; otherwise
     * it is passed on as a file for client to. A missing key throws JSONException to the caller
     * before anything is posted.
     */
    private void handleFileMessage(JSONObject json, String clientId, final String to, final String action) throws JSONException {
        final ResourceData f = new ResourceData();
        f.resourceId = json.getString("resourceId");
        f.clientId = clientId;
        f.type = action;
        f.displayName = json.getString("filename");
        f.length = json.getLong("filesize");
        f.uri = json.getString("uri");
        f.crc = json.getLong("crc");
        f.pathName = LocalDevice.resolvePath(f);
        String protocol = json.getString("protocol");
        // Only the exact string "kcp" selects KCP; any other value, including a different case,
        // falls back to HTTP.
        f.protocol = "kcp".equals(protocol) ? ShareItem.Protocol.PROTOCOL_KCP : ShareItem.Protocol.PROTOCOL_HTTP;

        Runnable task;
        // A match with the local Wi-Fi Direct device id means this device is the receiver.
        if (to.equals(WifiDirectManager.getInstance().getLocalDevice().getId())) {
            // Posted first so the resource is announced before any completion report for it is
            // posted.
            postTask(new Runnable() {
                @Override
                public void run() {
                    reportFileAdded(f);
                }
            });
            File file = new File(f.pathName);
            if (!file.exists()) {
                // Started without setClientId, unlike startDownloads. The early return skips the
                // postTask at the end, so nothing more is posted for this file here.
                HttpDownloadTask task1 = new HttpDownloadTask(f);
                task1.execute();
                tasks.put(f.resourceId, task1);
                return;
            } else {
                // An existing file is touched and reported complete at its full length instead of
                // being fetched again.
                file.setLastModified(System.currentTimeMillis());
                task = new Runnable() {
                    @Override
                    public void run() {
                        reportFileComplete(f);
                    }
                };
            }
        } else {
            task = new Runnable() {
                @Override
                public void run() {
                    notifyFileToClient(f, to);
                }
            };
        }

        postTask(task);
    }

    /**
     * Parses a multi-file offer into a ResourceList, sums the file sizes, and reports the list
     * either as ready or as lacking space. The connect task is posted before the files are parsed,
     * so it still runs if a later key is missing and the method throws.
     */
    private void handleListMessage(JSONObject json, final String clientId, final String to) throws JSONException {
        final ResourceList list = new ResourceList();
        list.listId = json.getString("listId");
        list.needConnect = json.getBoolean("needConnect");
        list.fromName = json.getString("fromName");
        if (list.needConnect) {
            // Read only when needConnect is true; it is the SSID handed to connectWifiDirect.
            final String ssid = json.getString("connectInfo");
            postTask(new Runnable() {
                @Override
                public void run() {
                    connectWifiDirect(ssid);
                }
            });
        }
        list.fromId = clientId;
        list.toId = to;
        JSONArray files = json.getJSONArray("files");
        long totalSize = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            ResourceData f = new ResourceData();
            f.resourceId = item.getString("resourceId");
            f.clientId = clientId;
            f.type = item.getString("type");
            f.displayName = item.getString("filename");
            f.length = item.getLong("filesize");
            f.uri = item.getString("uri");
            f.crc = item.getLong("crc");
            f.pathName = LocalDevice.resolvePath(f);
            String protocol = item.getString("protocol");
            f.protocol = "kcp".equals(protocol) ? ShareItem.Protocol.PROTOCOL_KCP : ShareItem.Protocol.PROTOCOL_HTTP;
            list.files.add(f);
            totalSize += f.length;
        }

        Runnable task;
        // The check fails only when the total is strictly greater. For example, files of 100, 200
        // and 300 bytes give 600: with 500 bytes free the list goes to onNoFreeSpace, and with 600
        // free it is reported ready. No download starts here in either case.
        if (totalSize > Environment.getExternalStorageDirectory().getFreeSpace()) {
            task = new Runnable() {
                @Override
                public void run() {
                    reportListChanged(list);
                }
            };
        } else {
            task = new Runnable() {
                @Override
                public void run() {
                    reportListReady(list);
                }
            };
        }
        postTask(task);
    }

    /**
     * Downloads each file of an accepted list that is not yet at its resolved path; existing files
     * are touched and reported complete instead. Each task is tagged with the list id so that
     * stopTasksFor can later cancel the whole list.
     */
    public void startDownloads(final ResourceList list) {
        for (final ResourceData f : list.files) {
            File file = new File(f.pathName);
            if (!file.exists()) {
                HttpDownloadTask task = new HttpDownloadTask(f);
                task.setClientId(list.listId);
                task.execute();
                tasks.put(f.resourceId, task);
            } else {
                file.setLastModified(System.currentTimeMillis());
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        reportFileComplete(f);
                    }
                });
            }
        }
    }

    private void handleJsonMessage(final JsonMessage msg) {
        dispatchJsonMessage(msg.getJson(), msg.getFrom(), msg.getTo());
    }

    /**
     * Only CTRL_MSG_JSON is handled, and every other type is logged and dropped. The cast relies
     * on JSON-typed messages being JsonMessage instances.
     */
    public void handleControlMessage(final ControlMessage msg) {
        Log.d("AmoebaSdkAppService", "handleControlMessage: " + msg);
        switch (msg.getMsgType()) {
            case CTRL_MSG_JSON:
                final JsonMessage msg2 = (JsonMessage) msg;
                handleJsonMessage(msg2);
                Log.i("AmoebaSdkAppService", "Json Control message: " + msg2.getJson());
                break;
            default:
                Log.i("AmoebaSdkAppService", "handleControlMessage: Unsupported message:" + msg.getMsgType().toString());
        }
    }

    /**
     * Maps "type" to a case number, then either posts a report task or delegates to
     * handleListMessage or handleFileMessage. For example, "file_progress" gives 12 and posts
     * reportProgress, while an unlisted type such as "image" leaves -1 and goes to
     * handleFileMessage with "image" as the resource type. JSON errors and unknown result names
     * are caught and only printed.
     */
    private void dispatchJsonMessage(String json, final String clientId, final String to) {
        try {
            final JSONObject obj = new JSONObject(json);
            final String action = obj.getString("type");
            // The numbers 9 to 15 are local labels only; -1 means that no control action matched.
            int index = -1;
            switch (action) {
                case "list":
                    index = 9;
                    break;
                case "list_fail":
                    index = 10;
                    break;
                case "file_result":
                    index = 11;
                    break;
                case "file_progress":
                    index = 12;
                    break;
                case "file_cancel":
                    index = 13;
                    break;
                case "livereply":
                    index = 14;
                    break;
                case "live":
                    index = 15;
                    break;
            }
            Runnable task;
            switch (index) {
                case 11: {
                    final String error = obj.getString("result");
                    final String resourceId = obj.getString("resourceId");
                    // valueOf needs the exact enum constant name; any other string throws
                    // IllegalArgumentException, which is caught below.
                    final TransferCallback.ResourceResult fail = TransferCallback.ResourceResult.valueOf(error);
                    task = new Runnable() {
                        @Override
                        public void run() {
                            reportResult(resourceId, fail);
                        }
                    };
                    break;
                }
                case 12: {
                    final String resourceId = obj.getString("resourceId");
                    final long progress = obj.getLong("progress");
                    final long length = obj.getLong("length");
                    task = new Runnable() {
                        @Override
                        public void run() {
                            reportProgress(resourceId, progress, length);
                        }
                    };
                    break;
                }
                case 10: {
                    final String listId = obj.getString("listId");
                    final TransferCallback.ResourceResult error = TransferCallback.ResourceResult.valueOf(obj.getString("reason"));
                    postTask(new Runnable() {
                        @Override
                        public void run() {
                            reportFailure(listId, error);
                        }
                    });
                    return;
                }
                case 13: {
                    final String resourceId = obj.getString("resourceId");
                    postTask(new Runnable() {
                        @Override
                        public void run() {
                            cancelFileByUser(resourceId);
                        }
                    });
                    return;
                }
                case 14: {
                    // Result 1 means the peer accepted; any other value resets the state to idle
                    // and reports the session as busy.
                    final int error = obj.getInt("result");
                    if (error == 1) {
                        // A reply that arrives in any state other than in-request is only logged,
                        // and the session is still marked established.
                        if (liveState != 1) {
                            Log.i("AmoebaSdkAppService", "livereply state wrong: " + liveState);
                        }
                        liveState = 2;
                        // startLive runs two seconds later on the worker handler and sends the
                        // live reply to the peer.
                        postTaskDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startLive(clientId);
                            }
                        }, 2 * 1000);
                        return;
                    }
                    liveState = 0;
                    task = new Runnable() {
                        @Override
                        public void run() {
                            reportLiveBusy();
                        }
                    };
                    break;
                }
                // joinLive reads liveState when it runs, not now, so a state change between
                // dispatch and execution alters the reply.
                case 15: {
                    task = new Runnable() {
                        @Override
                        public void run() {
                            joinLive(clientId);
                        }
                    };
                    break;
                }
                // The list and file handlers post their own tasks, so these cases return directly
                // instead of reaching postTask below.
                case 9: {
                    handleListMessage(obj, clientId, to);
                    return;
                }
                default: {
                    handleFileMessage(obj, clientId, to, action);
                    return;
                }
            }
            postTask(task);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void handlePeerMessage(final JsonPeerMessage msg) {
        Log.i("AmoebaSdkAppService", "onJsonPeerMsg: " + msg.msg + " from: " + msg.clientId + " to: " + msg.to);
        dispatchJsonMessage(msg.msg, msg.clientId, msg.to);
    }

    private static void reportFileAdded(final ResourceData f) {
        WifiDirectManager.getInstance().addResource(f);
    }

    private static void reportFileComplete(final ResourceData f) {
        // Reported as progress equal to length with the done flag set; reportProgress uses the
        // same call with the flag cleared.
        WifiDirectManager.getInstance().onFileProgress(f.resourceId, f.length, f.length, true);
    }

    private static void reportListReady(final ResourceList list) {
        WifiDirectManager.getInstance().addResourceList(list);
    }

    private static void reportListChanged(final ResourceList list) {
        WifiDirectManager.getInstance().onNoFreeSpace(list);
    }

    private static void notifyFileToClient(final ResourceData f, final String to) {
        WifiDirectManager.getInstance().addResourceTo(f, to);
    }

    private static void reportProgress(String resourceId, long progress, long length) {
        WifiDirectManager.getInstance().onFileProgress(resourceId, progress, length, false);
    }

    /**
     * The list's downloads are cancelled before the manager hears of the failure.
     */
    private void reportFailure(String listId, TransferCallback.ResourceResult error) {
        stopTasksFor(listId);
        WifiDirectManager.getInstance().onListFailed(listId, error);
    }

    private static void reportResult(String resourceId, TransferCallback.ResourceResult fail) {
        WifiDirectManager.getInstance().onFileFailed(resourceId, fail);
    }

    private static void reportLiveBusy() {
        WifiDirectManager.getInstance().notifyLiveError(TransferCallback.LiveError.LIVE_ERROR_USING);
    }

    /**
     * Stops the download and removes the web content for the resource, then reports it as failed
     * with the user-cancel result.
     */
    private void cancelFileByUser(String resourceId) {
        cancelResource(resourceId);
        WifiDirectManager.getInstance().onFileFailed(resourceId, TransferCallback.ResourceResult.RESOURCE_RESULT_USER_CANCEL);
    }

    private static void startLive(String to) {
        WifiDirectManager.getInstance().sendLiveReply(to, true, true);
    }

    /**
     * Accepts only when idle. From state 0 the reply carries true and the session becomes
     * established; in state 1 or 2 it carries false and the state is left unchanged.
     */
    private void joinLive(String to) {
        WifiDirectManager.getInstance().sendLiveReply(to, false, liveState == 0);
        if (liveState == 0) {
            liveState = 2;
        }
    }

    private static void reportLiveTimeout() {
        WifiDirectManager.getInstance().notifyLiveError(TransferCallback.LiveError.LIVE_ERROR_TIMEOUT);
    }

    /**
     * Feeds the SSID in as a discovered Wi-Fi Direct name and restarts peer discovery so that the
     * group can be found.
     */
    private static void connectWifiDirect(String ssid) {
        WifiDirectManager.getInstance().onWifiNameDiscovered(ssid, CommonDevice.DeviceType.WIFI_DIRECT);
        WifiDirectManager.getInstance().restartP2pDiscovery();
    }

    /**
     * Returns the web server's result for the added content, or null when startWebServer has not
     * yet created the server.
     */
    public String registerContent(String name, String pathName) {
        if (webServer != null) {
            return webServer.addContent(name, pathName);
        }
        Log.i("AmoebaSdkAppService", "registerContent: webserver not started");
        return null;
    }

    /**
     * Every report in this class reaches AmoebaService through here or through postTaskDelayed.
     */
    public void postTask(final Runnable task) {
        AmoebaService.post2(task);
    }

    public void postTaskDelayed(Runnable task, long delayMillis) {
        AmoebaService.getWorkerHandler().postDelayed(task, delayMillis);
    }

    /**
     * Stops any download registered under resourceId, then removes that id from the web server.
     * webServer is used without a null check, so startWebServer must have run first.
     */
    public void cancelResource(String resourceId) {
        for (Map.Entry<String, HttpDownloadTask> entry : tasks.entrySet()) {
            if (entry.getKey().equals(resourceId)) {
                entry.getValue().stopByResourceId(resourceId);
            }
        }
        webServer.removeContent(resourceId);
    }

    /**
     * Creates the server once, listening on all interfaces at port 8080 with "/" as its root, and
     * registers the app's own package file. The server is started when it was never started or is
     * no longer alive. The started flag is set even if start throws, so a retry depends on isAlive
     * returning false.
     */
    public void startWebServer() {
        if (webServer == null) {
            webServer = new WebServer("0.0.0.0", 8080, new File("/"), true);
            webServer.addFile("ShareEasy.apk", AmoebaService.getContext().getPackageResourcePath());
        }
        if (!webServerStarted || !webServer.isAlive()) {
            try {
                webServer.start();
                Log.i("AmoebaSdkAppService", "startWebServer: started");
            } catch (IOException e) {
                Log.i("AmoebaSdkAppService", "startWebServer: failed!");
                e.printStackTrace();
            }
            webServerStarted = true;
        } else {
            Log.i("AmoebaSdkAppService", "startWebServer: already started");
        }
    }

    public void removeTask(String resourceId) {
        this.tasks.remove(resourceId);
    }

    /**
     * Cancels every task whose client id equals listId, which is the id startDownloads stored;
     * listId must not be null. Entries stay in the map until removeTask is called.
     */
    public void stopTasksFor(String listId) {
        for (Map.Entry<String, HttpDownloadTask> entry : this.tasks.entrySet()) {
            String clientId = entry.getValue().getClientId();
            if (listId.equals(clientId)) {
                entry.getValue().cancel();
            }
        }
    }

    /**
     * Cancels every download but leaves the map entries in place.
     */
    public void stopAllTasks() {
        for (Map.Entry<String, HttpDownloadTask> entry : tasks.entrySet()) {
            entry.getValue().cancel();
        }
    }

    /**
     * Passes listId to stopByClientId on every task; what each task does with it is decided inside
     * HttpDownloadTask.
     */
    public void updateTaskListId(String listId) {
        for (Map.Entry<String, HttpDownloadTask> entry : tasks.entrySet()) {
            entry.getValue().stopByClientId(listId);
        }
    }

    /**
     * Acts only while a request is pending (state 1). For example, with lastLiveTime 10000 and now
     * 15001, the gap of 5001 ms exceeds 5000, so the state returns to idle and a timeout error is
     * posted.
     */
    public void checkLiveTimeout() {
        if (liveState == 1 && System.currentTimeMillis() - lastLiveTime > 5 * 1000) {
            liveState = 0;
            postTask(new Runnable() {
                @Override
                public void run() {
                    reportLiveTimeout();
                }
            });
        }
    }

}
