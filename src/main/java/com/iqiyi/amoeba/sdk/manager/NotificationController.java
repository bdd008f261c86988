/*
 * Keeps the AmoebaService foreground notification in step with two flags, taskActive and
 * transferActive, and with transfer progress. Callers change the flags or supply progress and
 * results, and most of these calls end in refreshNotification. That method picks a message from
 * notifyState and the byte counts, and reposts on the low channel only when the text differs from
 * lastText. notifyNewFile instead posts an alert on the high channel and sets notifyState to 3,
 * which freezes refreshNotification until a transfer start, a result or a timeout resets it.
 * Foreground is stopped by stopTask when no transfer is active, by a timeout when no task is
 * active, or by cancelNotification.
 */
package com.iqiyi.amoeba.sdk.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.util.TextFormatUtil;
import com.iqiyi.amoeba.sdk.AmoebaResources;
import com.iqiyi.amoeba.sdk.device.ResourceList;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.NotificationBroadcastReceiver;

public class NotificationController {
    private static final NotificationController instance = new NotificationController();

    /**
     * The low channel, posted under id 1, carries status from refreshNotification. The high
     * channel, posted under id 2, carries notifyNewFile's alerts.
     */
    private static String lowChannelId = "channel_amoeba_low";
    private static int lowChannelNotifyId = 1;
    private static String highChannelId = "channel_amoeba_high";
    private static int highChannelNotifyId = 2;

    public static NotificationController getInstance() {
        return instance;
    }

    // state
    private boolean channelsCreated = false;

    // parameters
    private Intent contentIntent = null;
    /**
     * Set by startTask and cleared by stopTask; notifyNewFile does nothing while it is false.
     */
    private boolean taskActive = false;
    /**
     * Set by startTransferNotification and cleared by stopTransferNotification or a timeout; while
     * it is true, stopTask keeps the foreground notification.
     */
    private boolean transferActive = false;
    /**
     * State 3 is left only through setTransferResult, startTransferNotification or a timeout;
     * startTask does not reset it.
     */
    private int notifyState = 0; // 0: waiting/progress, 1: success, 2: fail, 3: new file shown
    private long totalBytes;
    private long transferredBytes;
    /**
     * Text of the last posted notification. refreshNotification skips reposting when the new text
     * matches, and startTask and startTransferNotification clear it to force the next post.
     */
    private String lastText = "";
    /**
     * Wall-clock deadline in ms, where 0 means none. setTransferResult sets now plus 20 s, and
     * startTransferNotification sets now plus 24 h (86,400,000 ms).
     */
    private long timeoutTime;

    /**
     * Runs once per instance. Before Android O there are no channels, so only the flag is set.
     */
    private void createChannels(Context context) {
        if (!channelsCreated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                {
                    // Low channel: low importance, with no vibration and no badge, for ongoing
                    // status.
                    NotificationChannel notificationChannel = new NotificationChannel(lowChannelId,
                            context.getString(AmoebaResources.StringResources.notify_channel_name_low),
                            NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.setShowBadge(false);
                    nm.createNotificationChannel(notificationChannel);
                }

                {
                    // High channel: high importance, with vibration and a badge, for new-file
                    // alerts.
                    NotificationChannel notificationChannel = new NotificationChannel(highChannelId,
                            context.getString(AmoebaResources.StringResources.notify_channel_name_high),
                            NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.setShowBadge(true);
                    nm.createNotificationChannel(notificationChannel);
                }
            }
            channelsCreated = true;
        }
    }

    private void cancelForeground() {
        AmoebaService service = AmoebaService.getInstance();
        if (service == null) {
            Log.i("AmoebaSdkNotify", "stopForeground: Service not started!!!");
            return;
        }

        // stopForeground(true) also removes the notification; contentIntent is cleared, so a later
        // post without a new intent has no tap action.
        service.stopForeground(true);
        contentIntent = null;
    }

    void startTask(Intent contentIntent) {
        Log.i("AmoebaSdkNotify", "start notification");

        this.contentIntent = contentIntent;
        this.taskActive = true;
        this.lastText = "";
        refreshNotification();
    }

    void notifyNewFile(ResourceList resources) {
        if (!taskActive) {
            return;
        }

        Context context = AmoebaService.getContext();
        AmoebaService service = AmoebaService.getInstance();
        if (context == null || service == null) {
            Log.i("AmoebaSdkNotify", "Service not started!!!");
            return;
        }

        // Example: 3 incoming files give the notify_new_file string filled with resources.fromName
        // and the count text for 3.
        int count = resources.files.size();
        String message = context.getString(AmoebaResources.StringResources.notify_new_file,
                resources.fromName, TextFormatUtil.getFileCountText(context, count));
        // State 3 makes later refreshNotification calls return early, so progress updates cannot
        // overwrite this alert.
        notifyState = 3;

        createChannels(context);

        Log.i("AmoebaSdkNotify", "notify: " + message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                highChannelId);
        builder.setContentTitle(context.getString(AmoebaResources.StringResources.notify_title))
                .setContentText(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(AmoebaResources.DrawableResources.ic_logo)
                .setDefaults(Notification.DEFAULT_ALL);

        if (contentIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, 0));
        }
        Notification notification = builder.build();
        // Posted without the lastText check, so every call posts and alerts with default sound and
        // vibration; lastText is set afterwards.
        service.startForeground(highChannelNotifyId,
                notification);
        lastText = message;
    }

    void setTransferResult(boolean success) {
        notifyState = success ? 1 : 2;
        // The result stays on screen for 20 s. totalBytes is zeroed, so after the timeout the
        // default branch shows the waiting text if a task is still active.
        timeoutTime = System.currentTimeMillis() + 20000;
        totalBytes = 0;
        refreshNotification();
    }

    void stopTask() {
        Log.i("AmoebaSdkNotify", "stop notification");

        // The foreground notification is kept while a transfer runs; the refresh below then still
        // shows transfer status because transferActive remains set.
        if (taskActive) {
            if (!transferActive) {
                cancelForeground();
            }
        }
        taskActive = false;
        refreshNotification();
    }

    void startTransferNotification(Intent contentIntent) {
        Log.i("AmoebaSdkNotify", "start transfer notification");

        this.contentIntent = contentIntent;
        this.transferActive = true;
        this.notifyState = 0;
        this.lastText = "";
        // A transfer that is started but never finished times out on the first refresh after 24
        // hours.
        timeoutTime = System.currentTimeMillis() + 24 * 3600 * 1000;
        refreshNotification();
    }

    void stopTransferNotification() {
        Log.i("AmoebaSdkNotify", "stop transfer notification");

        // Foreground is not stopped here; if no task is active, the refresh returns early and the
        // last notification stays.
        this.transferActive = false;
        refreshNotification();
    }

    void updateProgress(long totalBytes, long transferredBytes) {
        this.totalBytes = totalBytes;
        this.transferredBytes = transferredBytes;
        refreshNotification();
    }

    void cancelNotification() {
        cancelForeground();
    }

    void refreshNotification() {
        Context context = AmoebaService.getContext();
        AmoebaService service = AmoebaService.getInstance();
        if (context == null || service == null) {
            Log.i("AmoebaSdkNotify", "Service not started!!!");
            return;
        }

        if (!transferActive && !taskActive) {
            return;
        }

        // A timeout resets transfer state. With no task, foreground is dropped. With a task, the
        // refresh continues and, since totalBytes is now 0, shows the waiting text.
        if (timeoutTime != 0 && System.currentTimeMillis() > timeoutTime) {
            Log.i("AmoebaSdkNotify", "Timeout");
            transferActive = false;
            timeoutTime = 0;
            notifyState = 0;
            totalBytes = 0;
            if (!taskActive) {
                cancelForeground();
                return;
            }
        }

        String message;
        boolean onGoing;
        switch (notifyState) {
            // Keeps the new-file alert and posts nothing.
            case 3:
                return;
            case 1:
                message = context.getString(AmoebaResources.StringResources.notify_transmit_success);
                onGoing = false;
                break;
            case 2:
                message = context.getString(AmoebaResources.StringResources.notify_transmit_fail);
                onGoing = false;
                break;
            default:
                // Example: total 1000 with 400 transferred shows the notify_transmit_going text
                // with 400 bytes formatted. 1000 of 1000 shows the success text and clears
                // ongoing.
                if (0 == totalBytes) {
                    message = context.getString(AmoebaResources.StringResources.notify_transmit_waiting);

                    onGoing = false;
                } else if (totalBytes != transferredBytes) {
                    message = context.getString(AmoebaResources.StringResources.notify_transmit_going,
                            MediaFileUtils.formatFileSize(transferredBytes));
                    onGoing = true;
                } else {
                    message = context.getString(AmoebaResources.StringResources.notify_transmit_success);
                    onGoing = false;
                }
                break;
        }

        createChannels(context);

        // Because posting depends on changed text, a progress update whose formatted size is
        // unchanged posts nothing.
        if (!message.equals(lastText)) {
            Log.i("AmoebaSdkNotify", "notify: " + message + "  ongoing: " + onGoing);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context,
                    lowChannelId)
                    .setOngoing(onGoing)
                    .setContentTitle(context.getString(AmoebaResources.StringResources.notify_title))
                    .setContentText(message)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setSmallIcon(AmoebaResources.DrawableResources.ic_logo);

            if (contentIntent != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, 0));
            }
            // Swiping the notification away sends ACTION_CANCELLED to
            // NotificationBroadcastReceiver; FLAG_CANCEL_CURRENT replaces any earlier delete
            // intent.
            Intent cancelIntent = new Intent(context, NotificationBroadcastReceiver.class);
            cancelIntent.setAction(NotificationBroadcastReceiver.ACTION_CANCELLED);
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            Notification notification = builder.build();
            service.startForeground(lowChannelNotifyId,
                    notification);
            lastText = message;
        }
    }
}
