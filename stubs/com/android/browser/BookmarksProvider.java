// Stand-in for the browser's bookmarks provider, which is outside code on a device: one SQLite
// bookmarks table, served under the authorities com.android.browser and browser. The start and
// the tests register it; the app's manifest does not.
package com.android.browser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class BookmarksProvider extends ContentProvider {

    private static final int BOOKMARKS = 1;
    private static final int BOOKMARK_ID = 2;
    private static final int ACCOUNTS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (String authority : new String[] {"com.android.browser", "browser"}) {
            MATCHER.addURI(authority, "bookmarks", BOOKMARKS);
            MATCHER.addURI(authority, "bookmarks/#", BOOKMARK_ID);
            MATCHER.addURI(authority, "accounts", ACCOUNTS);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // one file, so every instance of the provider reaches the same rows
        helper = new SQLiteOpenHelper(getContext(), "browser.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " url TEXT, favicon BLOB, created INTEGER, visits INTEGER DEFAULT 0,"
                        + " bookmark INTEGER DEFAULT 1, folder INTEGER DEFAULT 0, parent INTEGER,"
                        + " position INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0,"
                        + " modified INTEGER, account_name TEXT, account_type TEXT)");
                // the local root folder, there from the start as on a device
                ContentValues root = new ContentValues();
                root.put("_id", 1);
                root.put("title", "Bookmarks");
                root.put("folder", 1);
                db.insert("bookmarks", null, root);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        if (MATCHER.match(uri) == ACCOUNTS) {
            // one row per root folder: a folder without a parent
            return db.rawQuery("SELECT account_name, account_type, _id AS root_id FROM bookmarks"
                    + " WHERE folder = 1 AND parent IS NULL AND deleted = 0", null);
        }
        return db.query("bookmarks", projection, where(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        match(uri);
        long id = helper.getWritableDatabase().insertOrThrow("bookmarks", null, values);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/bookmarks"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("bookmarks", values, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("bookmarks", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every uri, whereas the browser's provider reports a MIME type
        // for its bookmark uris.
        return null;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match != BOOKMARKS && match != BOOKMARK_ID) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return match;
    }

    // bookmarks/<id> narrows the caller's selection to that row
    private static String where(Uri uri, String selection) {
        if (match(uri) == BOOKMARKS) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) == BOOKMARKS) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }
}
