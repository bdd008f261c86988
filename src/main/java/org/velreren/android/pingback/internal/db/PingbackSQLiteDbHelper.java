/*
 * Opens "pingback.db" once per process and exposes thin insert, delete, update and query calls on
 * it. open must be called before any of them, because they use the db field directly. Tables are
 * created on first open; no per-call locking is done here.
 */
package org.velreren.android.pingback.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The pingback database: pingback_storage keeps unsent pingbacks (serialized) until they are sent
 * or given up, pingback_qos_data keeps QoS records.
 */
public class PingbackSQLiteDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "pingback.db";
    private static final int DB_VERSION = 1;
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built helper.
     */
    private static volatile PingbackSQLiteDbHelper sInstance;

    private SQLiteDatabase db;

    private PingbackSQLiteDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Only the first caller's context is used, and it is reduced to the application context so no
     * activity is held. Later calls return the same helper whatever context they pass.
     */
    public static PingbackSQLiteDbHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PingbackSQLiteDbHelper.class) {
                if (sInstance == null) {
                    sInstance = new PingbackSQLiteDbHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes _id grow without reusing deleted ids, so _id order is insertion
        // order. data must be present in pingback_storage but may be null in the QoS table.
        db.execSQL("CREATE TABLE pingback_storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB NOT NULL, created_at INTEGER)");
        db.execSQL("CREATE TABLE pingback_qos_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, created_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The flag only matters when no handle is open. Once open, later calls keep the existing
     * handle, so open(true) after open(false) still leaves it writable. synchronized stops two
     * threads from opening at once.
     */
    public synchronized void open(boolean readOnly) {
        if (db == null || !db.isOpen()) {
            db = readOnly ? getReadableDatabase() : getWritableDatabase();
        }
    }

    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public int delete(String table, String selection, String[] selectionArgs) {
        return db.delete(table, selection, selectionArgs);
    }

    public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table, values, selection, selectionArgs);
    }

    /**
     * Grouping and having are always null; limit is passed as a string, for example "50".
     */
    public Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder, limit);
    }
}
