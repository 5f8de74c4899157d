/*
 * Drives backups through the app's screen: saving the tree as bookmark HTML, listing and restoring
 * backup files, deleting one by long press, the settings dialog, and the alarm that runs automatic
 * backups. Each case fills the browser's rows through Host, writes files into the default backup
 * directory, starts the activity through the inherited Screen helpers and then checks both the
 * files on disk and what the dialogs and the list show. Dated names control the order in which
 * backups are listed, so several cases write files by hand before the activity starts. Files
 * written by one step stay in the directory for later steps of the same case.
 */
package com.elvavex.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends Screen {
    /**
     * The frame of a backup page; %s takes the entries that go inside the outer list.
     */
    static final String PAGE = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\r\n<DL><p>\r\n%s</DL><p>\r\n";

    static File dir() {
        return new File(FileUtil.getDefaultBackupDir());
    }

    static void write(String name, String content) throws Exception {
        // The directory may not exist yet, and the write would fail without it.
        dir().mkdirs();
        Files.write(new File(dir(), name).toPath(), content.getBytes("UTF-8"));
    }

    /** An old backup file: the objects serialized one after the other. */
    static void serialize(String name, Object... objects) throws Exception {
        dir().mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), name)));
        for (Object o : objects) {
            out.writeObject(o);
        }
        out.close();
    }

    static Record record(String title) {
        Record r = new Record();
        r.title = title;
        r.url = "http://" + title + ".example/";
        // An empty icon, not null, as the parser gives for a link with no ICON.
        r.icon = new byte[0];
        return r;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static List<String> files() {
        // Sorted, so that comparisons do not depend on the order in which the file system lists
        // names.
        String[] names = dir().list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static ListView fileList(AlertDialog restore) {
        return (ListView) restore.findViewById(R.id.FileListView);
    }

    private static List<String> listed(AlertDialog restore) {
        ListView files = fileList(restore);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < files.getCount(); i++) {
            // The list's items are File objects; only their names are compared.
            names.add(((File) files.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void saveWritesTheWholeTreeAsBookmarkHtml() throws Exception {
        // Parent 1 is the top folder, so F & G sits at the top and G inside it.
        long f = Host.put("F & G", null, 1, 0);
        long g = Host.put("G", null, f, 0);
        Host.put("in G", "http://g.example/", g, 0);
        Host.put("in F", "http://f.example/?a=1&b=2", f, 100);
        Host.update(Host.put("a", "http://a.example/", 1, 0), "favicon", new byte[] {1, 2, 3});
        start();

        menu(Bookmarks.MENU_SAVE);

        File[] files = dir().listFiles();
        assertEquals(1, files.length);
        // The saved name is the save time, down to the second, with an .html ending.
        assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.html"));
        // Two HR lines open the top list, folders come before bookmarks at each level, and
        // ampersands in a title or url are escaped; the favicon bytes become the ICON data.
        assertTrue(read(files[0]).endsWith("<DL><p>\r\n<HR>\r\n<HR>\r\n"
                + "<DT><H3>F &amp; G</H3>\r\n<DL><p>\r\n"
                + "<DT><H3>G</H3>\r\n<DL><p>\r\n<DT><A HREF=\"http://g.example/\">in G</A>\r\n</DL><p>\r\n"
                + "<DT><A HREF=\"http://f.example/?a=1&amp;b=2\">in F</A>\r\n</DL><p>\r\n"
                + "<DT><A HREF=\"http://a.example/\" ICON=\"data:image/png;base64,AQID\">a</A>\r\n</DL><p>\r\n"));
        // Only bookmarks are counted, not folders, so three links give 3.
        assertEquals("3 bookmarks saved.", shadowOf(dialog()).getMessage());
    }

    @Test
    public void loadListsTheNewestFirstAndRestoresTheChosenFile() throws Exception {
        Host.put("old", "http://old.example/", 1, 0);
        // The two dated files and notes.html are listed newest first, with the undated one last.
        write("2026-01-01_10-00-00.html", String.format(PAGE, "<DT><A HREF=\"http://jan.example/\">jan</A>\r\n"));
        write("2026-02-01_10-00-00.html", String.format(PAGE, "<DT><H3>F</H3>\r\n<DL><p>\r\n"
                + "<DT><A HREF=\"http://b.example/\" ICON=\"data:image/png;base64,AQID\">b</A>\r\n</DL><p>\r\n"
                + "<DT><A HREF=\"http://c.example/\">c</A>\r\n"));
        write("notes.html", "<p>no bookmarks here</p>");
        start();

        menu(Bookmarks.MENU_LOAD);
        assertEquals(Arrays.asList("2026-02-01_10-00-00.html", "2026-01-01_10-00-00.html", "notes.html"),
                listed(dialog()));
        // With no row chosen, OK restores the first listed file, the newest one.
        ok();

        assertEquals("2 bookmarks restored.", shadowOf(dialog()).getMessage());
        ok();
        // The restore replaces the tree: "old" is gone and only the file's folder and links are
        // left under the top folder.
        assertEquals(Arrays.asList("F folder", "c http://c.example/"), Host.rows(activity));
        assertEquals(Arrays.asList("Bookmarks null", "F null", "b http://b.example/", "c http://c.example/"),
                Host.stored(null));
        // A tap near the left edge opens folder F, where b keeps the icon bytes read from its ICON
        // data.
        tap(0, 10);
        assertEquals("[1, 2, 3]", Arrays.toString(((RecordExt) list().getItemAtPosition(0)).icon));

        // a file that holds no bookmarks restores none and keeps the tree
        menu(Bookmarks.MENU_LOAD);
        // Row 2 is notes.html, which has no bookmark entries.
        tap(fileList(dialog()), 2, 100);
        ok();
        assertEquals("0 bookmarks restored.", shadowOf(dialog()).getMessage());
        ok();
        // The four rows of the earlier restore are all still there.
        assertEquals(4, Host.stored(null).size());

        for (File f : dir().listFiles()) {
            f.delete();
        }
        menu(Bookmarks.MENU_LOAD);
        // An empty directory gives an error dialog instead of a file list.
        assertEquals("Restore failed", shadowOf(dialog()).getTitle());
    }

    @Test
    public void anOldSerializedBackupIsListedAndRestoredAndOtherClassesAreRefused() throws Exception {
        serialize("2020-05-05.bak", record("x"), record("y"));
        // A file that holds a Date instead of records is left out of the list.
        serialize("2020-06-06.bak", new Date());
        start();

        menu(Bookmarks.MENU_LOAD);
        assertEquals(Arrays.asList("2020-05-05.bak"), listed(dialog()));
        ok();

        // The two serialized records come back as two bookmarks at the top level.
        assertEquals("2 bookmarks restored.", shadowOf(dialog()).getMessage());
        assertEquals(Arrays.asList("x http://x.example/", "y http://y.example/"), Host.rows(activity));
    }

    @Test
    public void longPressOnABackupDeletesItAndReadsTheListAgain() throws Exception {
        write("2026-01-01_10-00-00.html", String.format(PAGE, ""));
        write("2026-02-01_10-00-00.html", String.format(PAGE, ""));
        start();

        menu(Bookmarks.MENU_LOAD);
        AlertDialog restore = dialog();
        // Row 0 is the newer file; OK confirms the deletion.
        longPress(fileList(restore), 0);
        ok();

        assertEquals(Arrays.asList("2026-01-01_10-00-00.html"), files());
        // The dialog that was open before the deletion now lists only the remaining file.
        assertEquals(Arrays.asList("2026-01-01_10-00-00.html"), listed(restore));
    }

    private static SharedPreferences prefs() {
        // The same preferences the settings dialog writes "dir" and "autoBackup" to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static int alarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Counts alarms through the shadow, so setting and cancelling the backup alarm can be
        // seen.
        return shadowOf(am).getScheduledAlarms().size();
    }

    @Test
    public void settingsStoreThePathAndAutoBackupAndScheduleTheAlarm() throws Exception {
        File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other");
        Host.put("a", "http://a.example/", 1, 0);
        start();

        menu(Bookmarks.MENU_PREF);
        // Before anything is stored, the path field shows the default backup directory.
        assertEquals(dir().getPath(), ((EditText) dialog().findViewById(R.id.path_edit)).getText().toString());
        type(R.id.path_edit, other.getPath());
        ((CheckBox) dialog().findViewById(R.id.CheckBoxAuto)).setChecked(true);
        ok();
        assertEquals(other.getPath(), prefs().getString("dir", null));
        assertTrue(prefs().getBoolean("autoBackup", false));
        // Turning automatic backup on schedules exactly one alarm.
        assertEquals(1, alarms());
        menu(Bookmarks.MENU_SAVE);
        ok();
        // The next manual save goes to the new directory.
        assertEquals(1, other.listFiles().length);

        menu(Bookmarks.MENU_PREF);
        // Button03 puts the default path back into the field.
        dialog().findViewById(R.id.Button03).performClick();
        assertEquals(dir().getPath(), ((EditText) dialog().findViewById(R.id.path_edit)).getText().toString());
        // An empty path is stored as the default directory, not as an empty string.
        type(R.id.path_edit, "");
        ((CheckBox) dialog().findViewById(R.id.CheckBoxAuto)).setChecked(false);
        ok();
        assertEquals(dir().getPath(), prefs().getString("dir", null));
        assertFalse(prefs().getBoolean("autoBackup", true));
        // Turning automatic backup off cancels the alarm.
        assertEquals(0, alarms());
    }

    /** The alarm's broadcast, and the service start that it asks for, as the system runs them. */
    private static boolean wakeUp() throws Exception {
        // The receiver runs during settle; a started service is not run by the shadow, so it is
        // built and started by hand with the intent it was given.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.elvavex.bookmarks.WAKEUP"));
        Host.settle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // No service start means the receiver decided not to back up.
        if (service == null) {
            return false;
        }
        Robolectric.buildService(AutoBackup.class, service).create().startCommand(0, 1);
        Host.settle();
        return true;
    }

    @Test
    public void autoBackupWritesANewTreeOnceAndKeepsTheThreeNewestAutoFiles() throws Exception {
        Host.put("a", "http://a.example/", 1, 0);
        // Set directly, so no alarm is scheduled before the first wake-up.
        prefs().edit().putBoolean("autoBackup", true).commit();
        write("2019-01-01_10-00-00.html", String.format(PAGE, ""));
        for (int day = 1; day <= 3; day++) {
            // Three older automatic backups, told apart from manual ones by the "_auto" ending.
            write("2020-01-0" + day + "_10-00_auto.html", String.format(PAGE, "<DT><H3>" + day + "</H3>\r\n"));
        }

        assertTrue(wakeUp());
        List<String> files = files();
        assertEquals(4, files.size());
        // The manual file stays, the oldest automatic file is removed, and a new automatic file is
        // added, so three automatic files remain.
        assertEquals(Arrays.asList("2019-01-01_10-00-00.html", "2020-01-02_10-00_auto.html",
                "2020-01-03_10-00_auto.html"), files.subList(0, 3));
        assertTrue(files.get(3).endsWith("_auto.html"));
        assertTrue(read(new File(dir(), files.get(3))).contains("<DT><A HREF=\"http://a.example/\">a</A>"));

        assertTrue(wakeUp());
        // The tree has not changed since the last automatic backup, so a second wake-up writes
        // nothing.
        assertEquals(files, files());
    }

    @Test
    public void bootSchedulesTheAlarmAndAWakeupWithAutoBackupOffCancelsIt() throws Exception {
        prefs().edit().putBoolean("autoBackup", true).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        // After boot, with automatic backup on, one alarm is scheduled.
        assertEquals(1, alarms());

        prefs().edit().putBoolean("autoBackup", false).commit();
        assertFalse(wakeUp());
        assertEquals(0, alarms());
        // The directory was never created, so listFiles gives null.
        assertEquals(null, dir().listFiles());
    }
}
