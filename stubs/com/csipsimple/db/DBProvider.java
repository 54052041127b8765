// Stand-in for CSipSimple's DBProvider (content provider of SIP accounts, not rebuilt): keeps the
// account rows in memory. Selections of the form "column=?" (or none) are understood.
package com.csipsimple.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBProvider extends ContentProvider {
    public static final String AUTHORITY = "com.csipsimple.db";
    public static final String[] ACCOUNT_FULL_PROJECTION = {"id", "active", "display_name", "acc_id",
            "reg_uri", "proxy", "realm", "username", "data", "scheme", "datatype", "transport"};

    private final List<ContentValues> accounts = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        // The URI and sortOrder are ignored, so rows come back in the order they were stored.
        String[] columns = projection != null ? projection : ACCOUNT_FULL_PROJECTION;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : accounts) {
            if (matches(row, selection, selectionArgs)) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // A row with the same id is replaced.
        Object id = values.get("id");
        delete(uri, "id=?", new String[]{String.valueOf(id)});
        accounts.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Iterator<ContentValues> it = accounts.iterator(); it.hasNext(); ) {
            if (matches(it.next(), selection, selectionArgs)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row is ever changed here, while the real provider updates the matching rows and
        // returns their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given here; the real provider names one for account URIs.
        return null;
    }

    private static boolean matches(ContentValues row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        String column = selection.substring(0, selection.indexOf('=')).trim();
        return String.valueOf(row.get(column)).equals(args[0]);
    }
}
