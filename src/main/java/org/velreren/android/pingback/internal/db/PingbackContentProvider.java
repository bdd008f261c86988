/*
 * Exposes two SQLite tables through a content provider by routing each URI to a table name and
 * passing the call to PingbackSQLiteDbHelper. init must run before any URI can match: it builds
 * the authority from the app's package name and registers both tables once. The matcher and table
 * map are static, so every provider instance shares them. onCreate opens the helper; after that,
 * query, insert, update and delete look up the table and return null or 0 when a URI matches none.
 */
package org.velreren.android.pingback.internal.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.SparseArrayCompat;

public class PingbackContentProvider extends ContentProvider {

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Maps each matcher code back to its table name, so a matched URI can be turned into the table
     * to use.
     */
    private static final SparseArrayCompat<String> TABLES = new SparseArrayCompat<>(2);

    private static final String AUTHORITY_SUFFIX = ".pingback.provider";

    static String sAuthority;

    private static boolean sInitialized = false;

    private PingbackSQLiteDbHelper mDbHelper;

    /**
     * Uses sAuthority as it stands, which is why init calls setAuthority before either addTable
     * call.
     */
    private static void addTable(String table, int code) {
        URI_MATCHER.addURI(sAuthority, table, code);
        TABLES.put(code, table);
    }

    /**
     * An unknown URI gives UriMatcher.NO_MATCH (-1), which has no entry in TABLES, so the result
     * is null. For example, .../pingback_qos_data gives code 2 and then the table
     * pingback_qos_data.
     */
    private String getTableName(Uri uri) {
        int code = URI_MATCHER.match(uri);
        return TABLES.get(code);
    }

    public static void init(Context context) {
        if (!sInitialized) {
            setAuthority(context.getPackageName() + AUTHORITY_SUFFIX);
            addTable("pingback_storage", 1);
            addTable("pingback_qos_data", 2);
            sInitialized = true;
        }
    }

    private static void setAuthority(String authority) {
        sAuthority = authority;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        if (table != null) {
            return mDbHelper.delete(table, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTableName(uri);
        if (table != null) {
            // The new row id is appended to the request URI; for example, id 42 on
            // .../pingback_storage gives .../pingback_storage/42.
            long id = mDbHelper.insert(table, values);
            return ContentUris.withAppendedId(uri, id);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        if (getContext() == null) {
            return false;
        }
        mDbHelper = PingbackSQLiteDbHelper.getInstance(getContext());
        mDbHelper.open(false);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTableName(uri);
        if (table != null) {
            return mDbHelper.query(table, projection, selection, selectionArgs, sortOrder, null);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        if (table != null) {
            return mDbHelper.update(table, values, selection, selectionArgs);
        }
        return 0;
    }
}
