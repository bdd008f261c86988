/*
 * Android service that publishes itself through a static reference and owns one shared static
 * worker HandlerThread, which static helpers use to post work. onStartCommand sets the instance
 * and, for the START action, creates the worker thread. getWorkerHandler also rebuilds the thread
 * on demand when it is missing or dead. shutdown posts a WifiDirectManager stop to the worker and
 * then polls for it to finish before clearing the instance. onDestroy runs shutdown first and
 * quits the worker only afterwards, so the posted stop gets a chance to run.
 */
package com.iqiyi.amoeba.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;

public class AmoebaService extends Service {

    private ServiceBinder binder = new ServiceBinder();

    private static AmoebaService instance;

    private static HandlerThread workerThread;
    private static Handler workerHandler;

    public AmoebaService() {
        Log.i("AmoebaSdk", "service create");
    }

    public static Handler getWorkerHandler() {
        // A quit or dead thread is replaced here, so posting after onDestroy cleared the fields
        // starts a fresh worker instead of posting to a dead looper.
        if (workerHandler == null || workerThread == null || !workerThread.isAlive()) {
            workerThread = new HandlerThread(AmoebaService.class.getSimpleName());
            workerThread.start();

            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    public static boolean post2(Runnable r) {
        return getWorkerHandler().post(r);
    }

    public static boolean postDelayed2(Runnable r, long delayMillis) {
        return getWorkerHandler().postDelayed(r, delayMillis);
    }

    public static Context getContext() {
        if (instance != null) {
            return instance.getBaseContext();
        }
        return null;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static void shutdown() {
        post2(() -> {
            stopSdk();
        });

        // Waits at most 20 × 100 ms, about 2 s, for the posted stop to take effect, and leaves
        // early once WifiDirectManager reports it is not started; interrupts are swallowed and the
        // loop continues.
        for (int i = 20; i > 0; i--) {
            if (WifiDirectManager.isStarted()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {

                }
            } else {
                break;
            }
        }

        instance = null;
    }

    public static AmoebaService getInstance() {
        return instance;
    }

    private static void stopSdk() {
        WifiDirectManager.getInstance().stop();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.i("AmoebaSdk", "service destroyed");
        // Must come before workerThread.quit(), because quitting a looper discards pending
        // messages, which would drop the stopSdk task that shutdown has just posted.
        shutdown();

        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
            workerHandler = null;
        }

        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("AmoebaSdk", "service receive intent: " + intent);
        // Only the START action creates the worker thread here; the instance is published for
        // every delivered intent.
        if (intent.getAction().equals("com.iqiyi.amoeba.sdk.service.START")) {
            if (workerThread == null) {
                workerThread = new HandlerThread(AmoebaService.class.getSimpleName());
                workerThread.start();

                workerHandler = new Handler(workerThread.getLooper());
            }
        }
        super.onStartCommand(intent, flags, startId);
        instance = this;
        return Service.START_REDELIVER_INTENT | Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("AmoebaSdk", "service onTaskRemoved");
        // Wi-Fi is reset before stopSelf, and stopSelf leads to onDestroy, which runs shutdown.
        AmoebaConnection.getInstance().resetWifi();
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * Has no methods, so a bound client gets nothing beyond the plain Binder.
     */
    public class ServiceBinder extends Binder {

    }
}
