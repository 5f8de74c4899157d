/*
 * Checks the backup rules that need no screen: how an HTML backup is parsed into records, and how
 * backup files are ordered. Each parse writes the text to a file in the app's files dir, calls
 * HtmlUtil.readFile and flattens the records into "title url in parentIndex" strings, so that one
 * list comparison covers titles, urls and nesting. The ordering check sorts plain File objects
 * with FileComparator and needs no files on disk.
 */
package com.elvavex.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {
    /**
     * A tree of two levels: folder A holds folder B, which holds "one"; "two" sits in A after B is
     * closed; "three" is at the top. The first two links carry the same ICON data, and the last
     * has none and an escaped ampersand.
     */
    static final String NESTED = "<DL><p>\r\n<DT><H3 ADD_DATE=\"1\">A</H3>\r\n<DL><p>\r\n"
            + "<DT><H3>B</H3>\r\n<DL><p>\r\n"
            + "<DT><A HREF=\"http://1.example/\" ICON=\"data:image/png;base64,AQID\">one.URL</A>\r\n</DL><p>\r\n"
            + "<DT><A HREF=\"http://2.example/\" ICON=\"data:image/png;base64,AQID\">two</A>\r\n</DL><p>\r\n"
            + "<DT><A HREF=\"http://3.example/\">three &amp; more</A>\r\n</DL><p>\r\n";

    /**
     * Always the same name, so each call overwrites the file the previous call wrote.
     */
    private static String file(String content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.html");
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.getPath();
    }

    private static List<String> entries(List<RecordExt> records) {
        List<String> entries = new ArrayList<String>();
        for (RecordExt r : records) {
            // Folders end in "/", bookmarks add their url; parentIndex is the index of the parent
            // in the same list, and -1 means the top level.
            entries.add(r.title + (r.isFolder ? "/" : " " + r.url) + " in " + r.parentIndex);
        }
        return entries;
    }

    @Test
    public void readFileNestsFoldersAndSharesRepeatedIcons() throws Exception {
        // The third argument true keeps folders as records; A is at index 0 and B at index 1, so
        // "one" points at 1 and "two" back at 0 once B's list closes.
        ArrayList<RecordExt> records = HtmlUtil.readFile(file(NESTED), 0, true);

        // The ".URL" ending is dropped from a title, and "&amp;" comes back as "&".
        assertEquals(Arrays.asList("A/ in -1", "B/ in 0", "one http://1.example/ in 1", "two http://2.example/ in 0",
                "three & more http://3.example/ in -1"), entries(records));
        assertEquals("[1, 2, 3]", Arrays.toString(records.get(2).icon));
        // Two equal ICON strings give one shared byte array, not two copies.
        assertSame(records.get(2).icon, records.get(3).icon);
        // A link without ICON gets an empty array, never null.
        assertEquals(0, records.get(4).icon.length);
    }

    @Test
    public void readFileWithoutFoldersGivesTheFlatListOfBookmarks() throws Exception {
        assertEquals(Arrays.asList("one http://1.example/ in -1", "two http://2.example/ in -1",
                "three & more http://3.example/ in -1"), entries(HtmlUtil.readFile(file(NESTED), 0, false)));
    }

    @Test
    public void datedBackupsComeFirstNewestFirstThenTheOthersByName() {
        File[] files = {new File("b.html"), new File("2020-01-01.html"), new File("a.html"),
                new File("2021-01-01.html")};
        Arrays.sort(files, new FileComparator());
        // The two dated names come first, the later one ahead, then the undated names in ascending
        // order, a before b.
        assertEquals("[2021-01-01.html, 2020-01-01.html, a.html, b.html]", Arrays.toString(files));
    }
}
