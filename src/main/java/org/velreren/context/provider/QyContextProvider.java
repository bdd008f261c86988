/*
 * A content provider whose only live operation is an "appstatus" update, passed with its values to
 * AppStatusMonitor. Query, getType and insert return null and delete returns 0.
 */
package org.velreren.context.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.velreren.context.monitor.AppStatusMonitor;

/**
 * Main-process provider through which the app's other processes report their activity counts
 * ("appstatus") to {@link AppStatusMonitor}.
 */
public class QyContextProvider extends ContentProvider {

    private static final String APP_STATUS = "appstatus";

    public static Uri buildUri(Context context, String path) {
        return Uri.parse("content://" + context.getPackageName() + ".qycontext/" + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Any other uri fails loudly instead of being ignored.
        if (!APP_STATUS.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        AppStatusMonitor.getInstance().updateProcessActivity(getContext(), values);
        // 1 is returned for every accepted call, whatever the monitor did with the values.
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
