/*
 * Runs the screen against the old browser's flat list by faking SDK 10, so that the app's model
 * has no folders and orders bookmarks by visits. Each case stores rows with a visit count through
 * the local put, starts the activity and then acts through the Screen helpers. Moves and sorts are
 * kept as filed visit values in the "order" preferences, which is why the cases query again after
 * a change and expect the same order. The SDK field is static, so it is restored after each case.
 */
package com.elvavex.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import com.elvavex.tools.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The old browser's flat list (DbUtil2), which DbUtilFactory picks below SDK 11. */
@RunWith(RobolectricTestRunner.class)
public class OldBrowserTest extends Screen {
    String sdk;

    @Before
    public void oldBrowser() {
        // Saved before the change, so the After method can put it back.
        sdk = Build.VERSION.SDK;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "10");
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
    }

    private static long put(String title, String url, long visits) {
        // Parent 0 and position 0, since the flat list does not use them.
        long id = Host.put(title, url, 0, 0);
        Host.update(id, "visits", visits);
        return id;
    }

    @Test
    public void startListsByVisitsWithTheFiledVisitsRestored() throws Exception {
        // Given only their visits, b and c (both 20) would come before a.
        put("a", "http://a.example/", 5);
        put("b", "http://b.example/", 20);
        put("c", "http://c.example/", 20);
        RuntimeEnvironment.getApplication().getSharedPreferences("order", Context.MODE_PRIVATE).edit()
                .putLong("" + "a".hashCode() + "http://a.example/".hashCode(), 999999).commit();
        start();

        assertEquals(Arrays.asList("a http://a.example/", "c http://c.example/", "b http://b.example/"),
                Host.rows(activity));
        longPress(0);
        // Launch, Edit and Delete; the flat list has no Move.
        assertEquals(3, shadowOf(dialog()).getItems().length);
        dialog().cancel();
        menu(Bookmarks.MENU_ADD);
        // Only a bookmark can be added, so the dialog is titled "Bookmark".
        assertEquals("Bookmark", shadowOf(dialog()).getTitle());
    }

    @Test
    public void upDownTopAndBottomKeepTheirOrderAfterAFreshQuery() throws Exception {
        put("a", "http://a.example/", 40);
        put("b", "http://b.example/", 30);
        put("c", "http://c.example/", 20);
        put("d", "http://d.example/", 10);
        start();

        // From a, b, c, d: c moves up to a, c, b, d.
        tap(2, 200);
        click(R.id.Button01);
        // d held up goes to the top: d, a, c, b.
        tap(3, 200);
        hold(R.id.Button01);
        // a held down goes to the bottom: d, c, b, a.
        tap(1, 200);
        hold(R.id.Button02);
        // d moves one down: c, d, b, a.
        tap(0, 200);
        click(R.id.Button02);
        assertShownAndKept(Arrays.asList("c http://c.example/", "d http://d.example/", "b http://b.example/",
                "a http://a.example/"));
    }

    @Test
    public void addEditAndDeleteABookmark() throws Exception {
        put("a", "http://a.example/", 20);
        put("b", "http://b.example/", 10);
        start();

        menu(Bookmarks.MENU_ADD);
        type(R.id.title_edit, "new");
        type(R.id.url_edit, "http://new.example/");
        // The new bookmark goes on top, so the list reads new, a, b.
        ok();
        // Row 1 is a, which becomes A.
        longPress(1);
        choose(1);
        type(R.id.title_edit, "A");
        type(R.id.url_edit, "http://A.example/");
        ok();
        // Row 2 is b, which is deleted.
        longPress(2);
        choose(2);
        ok();

        assertEquals(Arrays.asList("A http://A.example/", "Bookmarks null", "new http://new.example/"),
                Host.stored(null));
        assertShownAndKept(Arrays.asList("new http://new.example/", "A http://A.example/"));
    }

    @Test
    public void anEditedBookmarkKeepsItsPlaceAfterTheHistoryIsCleared() throws Exception {
        long a = put("a", "http://a.example/", 20);
        put("b", "http://b.example/", 10);
        DbUtil2 db = new DbUtil2(RuntimeEnvironment.getApplication());
        ArrayList<RecordExt> list = db.query(null, null);
        RecordExt first = list.get(0);
        // The edit is done through the model and reports success.
        assertTrue(db.update(list, new RecordExt("A", "http://A.example/", first.created, first.visits, first.id,
                new byte[0], 0), 0));

        // the browser forgets the visits
        Host.update(first.id, "visits", 0);
        start();
        assertEquals(Arrays.asList("A http://A.example/", "b http://b.example/"), Host.rows(activity));
    }

    @Test
    public void sortIsKeptAfterAFreshQuery() throws Exception {
        put("b", "http://b.example/", 30);
        put("C", "http://c.example/", 20);
        put("a", "http://a.example/", 10);
        start();

        menu(Bookmarks.MENU_SORT);
        // Sorted without regard to case, so C comes after b.
        assertShownAndKept(Arrays.asList("a http://a.example/", "b http://b.example/", "C http://c.example/"));
    }

    @Test
    public void aDeletedBookmarkLeavesNoFiledVisitsBehind() throws Exception {
        put("a", "http://a.example/", 30);
        put("b", "http://b.example/", 20);
        put("c", "http://c.example/", 10);
        start();
        longPress(1);
        choose(2);
        ok();

        // the browser gets the same bookmark again, unvisited
        put("b", "http://b.example/", 0);
        start();
        // The deletion removed b's filed value, so b is ordered by its 0 visits alone and comes
        // last.
        assertEquals(Arrays.asList("a http://a.example/", "c http://c.example/", "b http://b.example/"),
                Host.rows(activity));
    }

    @Test
    public void saveAndLoadTheFlatList() throws Exception {
        put("a", "http://a.example/", 20);
        put("b", "http://b.example/", 10);
        BackupTest.write("2020-01-01_10-00-00.html", String.format(BackupTest.PAGE,
                "<DT><H3>F</H3>\r\n<DL><p>\r\n<DT><A HREF=\"http://x.example/\">x</A>\r\n</DL><p>\r\n"
                + "<DT><A HREF=\"http://y.example/\">y</A>\r\n"));
        BackupTest.serialize("2019-01-01.bak", BackupTest.record("z"));
        start();

        // The save counts and writes only the two bookmarks, with no folder lines.
        menu(Bookmarks.MENU_SAVE);
        assertEquals("2 bookmarks saved.", shadowOf(dialog()).getMessage());
        ok();
        // The newest backup is listed first, and that is the one just saved.
        File saved = FileUtil.getBackupFiles(BackupTest.dir().getPath()).get(0);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").endsWith("<HR>\r\n"
                + "<DT><A HREF=\"http://a.example/\">a</A>\r\n<DT><A HREF=\"http://b.example/\">b</A>\r\n</DL><p>\r\n"));

        menu(Bookmarks.MENU_LOAD);
        // Row 1 is the dated HTML file, since the new save took row 0.
        tap(BackupTest.fileList(dialog()), 1, 100);
        ok();
        assertEquals("2 bookmarks restored.", shadowOf(dialog()).getMessage());
        ok();
        // Folder F is flattened away and its link x lands in the flat list beside y.
        assertEquals(Arrays.asList("x http://x.example/", "y http://y.example/"), Host.rows(activity));

        menu(Bookmarks.MENU_LOAD);
        // Row 2 is the serialized file, listed last.
        tap(BackupTest.fileList(dialog()), 2, 100);
        ok();
        assertEquals(Arrays.asList("z http://z.example/"), Host.rows(activity));
        // The restore replaces the list: x and y are gone.
        assertEquals(Arrays.asList("Bookmarks null", "z http://z.example/"), Host.stored(null));
    }

    @Test
    public void dbDumpWritesTheColumnsAndOneLinePerRow() throws Exception {
        long a = put("a", "http://a.example/", 7);
        put("b", "http://b.example/", 8);
        Host.update(a, "favicon", new byte[] {1, 2, 3});

        StringBuilder dump = new StringBuilder();
        // Dumps the rows matching the selection into the builder, here only a.
        Util.dbDump(RuntimeEnvironment.getApplication(), dump, Host.BOOKMARKS, "visits == 7");

        // A header of all column names, then one line per row in which each column gets its first
        // three letters; a blob is shown by its length in brackets and a missing value as null.
        assertEquals("_id | title | url | favicon | created | visits | bookmark | folder | parent | position"
                + " | deleted | dirty | modified | account_name | account_type\n"
                + "_id=" + a + " | tit=a | url=http://a.example/ | fav=[3] | cre=null | vis=7 | boo=1 | fol=0"
                + " | par=0 | pos=0 | del=0 | dir=0 | mod=null | acc=null | acc=null\n", dump.toString());
    }
}
