/*
 * Serves a fake media provider for tests, backed by a static list of row maps that tests fill
 * through add, which also writes a real file of the given size to disk. Each query first
 * substitutes the selection arguments, then keeps the rows whose _data path satisfies every LIKE
 * group, then copies just the projected columns into a MatrixCursor. The images table differs from
 * the files table only in keeping .jpg paths.
 */
package com.iqiyi.amoeba.filepicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MediaStore for tests: files and images tables with the rows a test adds, filtered by the
 * "_data LIKE" terms of the selection (AND of OR-groups; other terms match every row).
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Static, so rows survive across provider instances and tests; each test clears it before
     * adding its own rows. Each row maps a column name to its value.
     */
    public static final List<Map<String, Object>> files = new ArrayList<>();
    /**
     * Captures the quoted literal after a case-insensitive "like", for example %.mp3 from "_data
     * LIKE '%.mp3'".
     */
    private static final Pattern LIKE = Pattern.compile("(?i)like\\s+'([^']*)'");

    /** Writes a file of the given size and adds its row (date_modified in seconds). */
    public static File add(File file, int size, long modifiedSeconds) throws Exception {
        // Creates the missing folders so that opening the output stream does not fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        Map<String, Object> row = new HashMap<>();
        row.put("_data", file.getPath());
        row.put("title", file.getName());
        row.put("date_modified", modifiedSeconds);
        // date_taken is in milliseconds, so a modified time of 100 s is stored as 100000.
        row.put("datetaken", modifiedSeconds * 1000);
        // Only .jpg files get a MIME type; every other file gets an empty string.
        row.put("mime_type", file.getName().endsWith(".jpg") ? "image/jpeg" : "");
        // Files in folders with the same name share a bucket id, because the id is derived from
        // the folder name alone.
        row.put("bucket_id", file.getParentFile().getName().hashCode());
        row.put("bucket_display_name", file.getParentFile().getName());
        files.add(row);
        return file;
    }

    private static boolean matches(String data, String selection) {
        // Each AND term is one group, and any of the LIKEs inside a group may match.
        for (String term : selection.split("(?i) and ")) {
            Matcher m = LIKE.matcher(term);
            boolean any = false, hit = false;
            while (m.find()) {
                any = true;
                // Turns SQL LIKE into a regex: dots are escaped first, so the dot produced for _
                // stays a wildcard, % becomes .*, and '%.mp3' becomes .*\.mp3, matched with both
                // sides lower-cased.
                String regex = m.group(1).replace(".", "\\.").replace("%", ".*").replace("_", ".");
                hit |= data.toLowerCase().matches(regex.toLowerCase());
            }
            // A term with no LIKE constrains nothing; a term with LIKEs rejects the row when none
            // of them matched.
            if (any && !hit) return false;
        }
        return true;
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A null selection becomes empty, which has no LIKE terms and so matches every row.
        String sel = selection == null ? "" : selection;
        for (int i = 0; args != null && i < args.length; i++) {
            // Fills the ? placeholders left to right with quoted arguments; quoteReplacement keeps
            // any $ or \ in an argument literal.
            sel = sel.replaceFirst("\\?", Matcher.quoteReplacement("'" + args[i] + "'"));
        }
        // The table is chosen from the URI path, and the images table also requires a .jpg path.
        boolean images = uri.getPath().contains("images");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : files) {
            String data = (String) row.get("_data");
            if ((!images || data.endsWith(".jpg")) && matches(data, sel)) {
                Object[] values = new Object[projection.length];
                // A projected column that the row lacks is added as null.
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
