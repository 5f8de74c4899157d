/*
 * Sets up the browser's bookmarks provider for the tests and offers helpers to fill it, read it
 * back and wait for the app's worker threads. The tests put and update rows through the content
 * resolver, settle the main looper after each action, and then compare either the rows the list
 * shows or the rows stored in the provider, both as "title url" strings. Statics cached by the app
 * live on between tests in the same process, so registerBrowser clears them before each case.
 */
package com.elvavex.bookmarks;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.android.browser.BookmarksProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that a device plays: the browser's bookmarks provider, and waiting for the
 * app's worker threads.
 */
class Host {
    /**
     * Every insert, update and query here goes through this uri.
     */
    static final Uri BOOKMARKS = Uri.parse("content://com.android.browser/bookmarks");

    /** Registers the provider stand-in under both authorities and forgets what a previous test cached. */
    static void registerBrowser() {
        BookmarksProvider provider = Robolectric.setupContentProvider(BookmarksProvider.class, "com.android.browser");
        // The same provider object answers under the second authority, so both names see the same
        // rows.
        ShadowContentResolver.registerProviderInternal("browser", provider);
        // Without these resets a later test would reuse the model, alarm manager, pending intent
        // and projection cached by an earlier one.
        ReflectionHelpers.setStaticField(DbUtilFactory.class, "dbUtil", null);
        ReflectionHelpers.setStaticField(AlarmReceiver.class, "am", null);
        ReflectionHelpers.setStaticField(AlarmReceiver.class, "pi", null);
        DbUtil.cachedProjection = null;
    }

    /** Puts a row in the browser and gives its id; a null url makes a folder. */
    static long put(String title, String url, long parent, long position) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // The folder flag is set from the url alone: a null url is stored as a folder.
        values.put("folder", url == null ? 1 : 0);
        values.put("parent", parent);
        values.put("position", position);
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(BOOKMARKS, values);
        // The id is the last path segment of the uri the insert returned.
        return Long.parseLong(row.getLastPathSegment());
    }

    /** Sets one column of a row in the browser. */
    static void update(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        // putObject takes any value type, so one helper sets text, numbers and byte arrays alike.
        values.putObject(column, value);
        RuntimeEnvironment.getApplication().getContentResolver().update(BOOKMARKS, values, "_id = ?",
                new String[] {"" + id});
    }

    /** Runs the main looper until the app's worker threads are done and their results are shown. */
    static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Loops until no worker is running and the looper is idle together, since a finished
        // worker can post more work.
        do {
            while (workers()) {
                Thread.sleep(5);
            }
            // a small step of the clock, so that posted layout passes run too
            main.idleFor(Duration.ofMillis(100));
            // a worker that has ended has posted its result before
        } while (workers() || !main.isIdle());
    }

    static boolean workers() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads created without a name get "Thread-" and a number, so these count as the
            // app's workers.
            if (t.getName().startsWith("Thread-") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** The rows the list shows, as "title url", with "folder" for a folder's url. */
    static List<String> rows(Bookmarks activity) {
        ListView list = (ListView) activity.findViewById(R.id.ListView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            RecordExt r = (RecordExt) list.getItemAtPosition(i);
            // Folders show "folder" in place of a url.
            rows.add(r.title + " " + (r.isFolder ? "folder" : r.url));
        }
        return rows;
    }

    /** The browser's rows that match, as "title url", by title. */
    static List<String> stored(String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BOOKMARKS,
                new String[] {"title", "url"}, selection, args, "title");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // A null url is concatenated as "null", which is how the top folder shows up.
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return rows;
    }
}
