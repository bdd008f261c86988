/*
 * Work happens in two phases. Before init, addPingback parks pingbacks in early under that list's
 * lock; init sets the context and storage uri under the same lock, queues loading of stored rows,
 * then re-adds the parked pingbacks. After that, handle, schedule, flushBatch, send and store all
 * run on the single worker thread, so batch, batchFlush and queuedIds need no locking. A retry
 * pingback gets a row id on its first store, and that id links the queue, queuedIds and the table
 * until remove deletes the row.
 */
package org.velreren.android.pingback;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.internal.logger.PingbackLog;

/**
 * The send queue. IMMEDIATELY pingbacks are sent at once, DELAY ones when their delay is up, and
 * ACCUMULATE ones collect until BATCH_SIZE are waiting or BATCH_DELAY_MS after the first, then go
 * out together: those that allow batching in one POST per url (msg=JSON array of their
 * parameters), the others one by one. A pingback with retry is kept in the provider's
 * pingback_storage table from the moment it is added until it is sent or its retries run out; a
 * failed one is sent again after Pingback.handleRetry's wait, and those still stored when the
 * library starts (an earlier run ended before they got through) are sent then. Everything runs on
 * one worker thread.
 */
public final class PingbackManagerInternal {
    private static final String TAG = "PingbackManager.Internal";
    /**
     * With 10, the tenth ACCUMULATE pingback flushes the batch at once instead of waiting for the
     * timer.
     */
    static final int BATCH_SIZE = 10;
    /**
     * Counted from the first pingback of an empty batch, not from the latest one.
     */
    static final long BATCH_DELAY_MS = 10_000L;
    private static final String TABLE = "pingback_storage";
    private static final PingbackManagerInternal INSTANCE = new PingbackManagerInternal();

    /**
     * A single thread, so queued tasks never run concurrently; as a daemon it does not hold up JVM
     * exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "PingbackManager");
        thread.setDaemon(true);
        return thread;
    });
    /** Pingbacks added before init. */
    private final List<Pingback> early = new ArrayList<>();
    /**
     * ACCUMULATE pingbacks waiting for the next flush; used only on the worker thread.
     */
    private final List<Pingback> batch = new ArrayList<>();
    /** Stored ids this run already holds in the queue, so a new start does not load them twice. */
    private final Set<Long> queuedIds = new HashSet<>();
    /**
     * The pending timer flush, or null when none is scheduled.
     */
    private ScheduledFuture<?> batchFlush;
    /**
     * Null until init; addPingback tests it under the lock to choose between parking and queueing.
     */
    private volatile Context context;
    private volatile PingbackContext pingbackContext;
    private volatile Uri storageUri;

    private PingbackManagerInternal() {
    }

    public static PingbackManagerInternal getInstance() {
        return INSTANCE;
    }

    public PingbackContext getPingbackContext() {
        return pingbackContext;
    }

    void init(Context ctx, PingbackContext pbContext) {
        List<Pingback> waiting;
        synchronized (early) {
            // The application context keeps this long-lived singleton from holding a shorter-lived
            // context.
            context = ctx.getApplicationContext();
            pingbackContext = pbContext;
            storageUri = Uri.parse("content://" + context.getPackageName() + ".pingback.provider/" + TABLE);
            // Copied and cleared under the lock, so a concurrent addPingback either lands in early
            // before the copy or sees the context and queues directly.
            waiting = new ArrayList<>(early);
            early.clear();
        }
        // Queued before the parked pingbacks are re-added. On the single worker the stored-row
        // query therefore runs before any of them inserts its own row, and none is loaded twice.
        executor.execute(this::sendStored);
        for (Pingback pingback : waiting) {
            // Re-adding stamps each parked pingback with a new add time.
            addPingback(pingback);
        }
    }

    public void addPingback(final Pingback pingback) {
        pingback.setAddTimestamp(System.currentTimeMillis());
        synchronized (early) {
            if (context == null) {
                early.add(pingback);
                return;
            }
        }
        // All handling happens on the worker, so callers return immediately.
        executor.execute(() -> handle(pingback, PbTrigger.ADD));
    }

    private void handle(Pingback pingback, PbTrigger trigger) {
        PingbackLog.v(TAG, "Handle ", trigger, ": ", pingback);
        // Scheduled and stored pingbacks were prepared and stored when first added, so they skip
        // preparation, storing and policy and are sent one by one.
        if (trigger != PbTrigger.ADD) {
            send(Collections.singletonList(pingback), false);
            return;
        }
        // Runs before store, so the stored row is written after preparation.
        pingback.processBeforeSend();
        if (pingback.isRetryPingback()) {
            store(pingback);
        }
        switch (pingback.getSendPolicy()) {
            case DELAY:
                schedule(pingback);
                break;
            case ACCUMULATE:
                batch.add(pingback);
                // For example, with nine waiting, the tenth flushes at once and cancels the timer
                // the first one started.
                if (batch.size() >= BATCH_SIZE) {
                    flushBatch();
                } else if (batchFlush == null) {
                    batchFlush = executor.schedule(this::flushBatch, BATCH_DELAY_MS, TimeUnit.MILLISECONDS);
                }
                break;
            default:
                send(Collections.singletonList(pingback), false);
                break;
        }
    }

    private void schedule(final Pingback pingback) {
        // The wait is the due time minus now. A time already past gives a negative wait, which is
        // clamped to zero below so the task runs at once.
        long wait = pingback.updateSendTargetTime() - System.currentTimeMillis();
        if (pingback.hasValidId()) {
            // Recorded so that a later sendStored skips this row while the scheduled task holds
            // the pingback.
            queuedIds.add(pingback.getId());
        }
        executor.schedule(() -> handle(pingback, PbTrigger.SCHEDULED), Math.max(0, wait), TimeUnit.MILLISECONDS);
    }

    private void flushBatch() {
        // The cancel matters when the size limit triggered the flush. When the timer task itself
        // runs, cancel(false) does not interrupt it.
        if (batchFlush != null) {
            batchFlush.cancel(false);
            batchFlush = null;
        }
        // LinkedHashMap keeps urls in first-seen order, so groups go out in the order their first
        // pingback was added.
        Map<String, List<Pingback>> byUrl = new LinkedHashMap<>();
        for (Pingback pingback : batch) {
            if (pingback.getBatchType() == PbBatchSupport.BATCH) {
                List<Pingback> group = byUrl.get(pingback.getUrl());
                if (group == null) {
                    group = new ArrayList<>();
                    byUrl.put(pingback.getUrl(), group);
                }
                group.add(pingback);
            } else {
                // NO_BATCH pingbacks are sent one by one right away, before any grouped request.
                send(Collections.singletonList(pingback), false);
            }
        }
        // Cleared before the grouped sends; retries go through schedule, never back into batch.
        batch.clear();
        for (List<Pingback> group : byUrl.values()) {
            send(group, true);
        }
    }

    /** Sends the group (one url) as one request and settles each pingback by the result. */
    private void send(List<Pingback> group, boolean asBatch) {
        boolean ok;
        try {
            // A single pingback uses its own method and params; a group always goes as one POST.
            ok = asBatch ? deliverBatch(group) : deliver(group.get(0));
        } catch (Exception e) {
            PingbackLog.w(TAG, "Send failed: ", e);
            ok = false;
        }
        for (Pingback pingback : group) {
            // Removed before deciding, because schedule adds the id back when a retry follows.
            queuedIds.remove(pingback.getId());
            if (ok) {
                remove(pingback);
            } else if (pingback.isRetryPingback() && pingback.handleRetry()) {
                PingbackLog.d(TAG, "Retry later: ", pingback);
                store(pingback);
                schedule(pingback);
            } else {
                PingbackLog.d(TAG, "Discarding: ", pingback);
                // Dropping also deletes the stored row, so an exhausted pingback is not reloaded
                // on the next start.
                remove(pingback);
            }
        }
    }

    private void remove(Pingback pingback) {
        if (pingback.hasValidId()) {
            // Pingbacks that never got a row skip the delete.
            context.getContentResolver().delete(storageUri, "_id=?", new String[]{String.valueOf(pingback.getId())});
            pingback.resetId();
        }
        // Recycled whether or not it had a row.
        pingback.recycle();
    }

    /** Inserts the pingback or, when it already has a row, updates it (retry count, delay). */
    private void store(Pingback pingback) {
        try {
            ContentResolver resolver = context.getContentResolver();
            long id = pingback.getId();
            // The id is cleared while serializing and restored below; sendStored takes the id from
            // the row rather than from the bytes.
            pingback.resetId();
            ContentValues values = new ContentValues();
            values.put("data", serialize(pingback));
            values.put("created_at", pingback.getCreateAt());
            // A positive id means the row exists, so it is updated in place. Otherwise a new row
            // is inserted and its id parsed from the returned uri: .../pingback_storage/42 gives
            // 42.
            if (id > 0) {
                pingback.setId(id);
                resolver.update(storageUri, values, "_id=?", new String[]{String.valueOf(id)});
            } else {
                Uri row = resolver.insert(storageUri, values);
                if (row != null) {
                    pingback.setId(ContentUris.parseId(row));
                }
            }
        } catch (Exception e) {
            PingbackLog.w(TAG, "Store failed: ", e);
        }
    }

    /** Loads the stored pingbacks this run does not already hold and sends them. */
    private void sendStored() {
        List<Pingback> stored = new ArrayList<>();
        // Rows are sorted by _id.
        try (Cursor cursor = context.getContentResolver().query(storageUri, new String[]{"_id", "data"}, null, null, "_id")) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Skips rows whose pingback this run already holds in a scheduled task.
                if (queuedIds.contains(id)) {
                    continue;
                }
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(1)))) {
                    Pingback pingback = (Pingback) in.readObject();
                    pingback.setId(id);
                    stored.add(pingback);
                } catch (Exception e) {
                    // A row that no longer deserializes is deleted rather than left to fail on
                    // every start.
                    context.getContentResolver().delete(storageUri, "_id=?", new String[]{String.valueOf(id)});
                }
            }
        } catch (Exception e) {
            PingbackLog.w(TAG, "Loading stored pingbacks failed: ", e);
        }
        // Handled after the cursor is closed; STORAGE sends each pingback on its own.
        for (Pingback pingback : stored) {
            handle(pingback, PbTrigger.STORAGE);
        }
    }

    /**
     * Java serialization of the whole pingback. A NotSerializableException is an IOException,
     * which store catches and logs.
     */
    private static byte[] serialize(Pingback pingback) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(pingback);
        }
        return bytes.toByteArray();
    }

    private boolean deliver(Pingback pingback) {
        return PingbackTransport.send(pingback.getUrl(), pingback.getMethod(), pingback.getParams());
    }

    /**
     * For example, two pingbacks with params {a=x} and {b=y} become one POST of
     * msg=[{"a":"x"},{"b":"y"}] to the first one's url, which all members share because they were
     * grouped by url.
     */
    private boolean deliverBatch(List<Pingback> group) {
        JSONArray array = new JSONArray();
        for (Pingback pingback : group) {
            array.put(new JSONObject(pingback.getParams()));
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("msg", array.toString());
        return PingbackTransport.send(group.get(0).getUrl(), PbMethod.POST, form);
    }
}
