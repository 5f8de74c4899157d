/*
 * Drives the bookmarks screen against the newer browser, which has folders and positions. Each
 * case puts rows into the browser through Host, starts the activity with the inherited Screen
 * helpers, acts through taps, long presses, menus and buttons, and then compares what the list
 * shows with what the provider holds. Row numbers passed to the helpers are positions in the shown
 * list, where folders always come before bookmarks. A tap at x 10 hits the row's icon, which opens
 * a folder or views a url, while a tap further right only selects the row.
 */
package com.elvavex.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends Screen {

    @Test
    public void startListsFoldersFirstThenBookmarksInStoredOrder() throws Exception {
        // Inserted out of order on purpose: the screen has to order each kind by position.
        Host.put("b", "http://b.example/", 1, 200);
        Host.put("Work", null, 1, 500);
        Host.put("a", "http://a.example/", 1, 100);
        Host.put("Home", null, 1, 100);

        start();

        // Home (position 100) comes before Work (500) and a (100) before b (200), and both folders
        // come before both bookmarks.
        assertEquals(Arrays.asList("Home folder", "Work folder", "a http://a.example/", "b http://b.example/"),
                Host.rows(activity));
    }

    @Test
    public void tapOnAFolderIconOpensItAndBackGoesUp() throws Exception {
        long work = Host.put("Work", null, 1, 0);
        Host.put("inside", "http://in.example/", work, 0);
        Host.put("top", "http://top.example/", 1, 0);
        start();

        tap(0, 10);
        assertEquals(Arrays.asList("inside http://in.example/"), Host.rows(activity));

        // Back leaves the open folder and shows its parent again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Host.settle();
        assertEquals(Arrays.asList("Work folder", "top http://top.example/"), Host.rows(activity));
    }

    @Test
    public void tapOnABookmarkIconOrLaunchViewsItsUrl() throws Exception {
        Host.put("a", "http://a.example/", 1, 0);
        start();

        tap(0, 10);
        // Item 0 of the long-press menu launches the bookmark, just as the icon tap does.
        longPress(0);
        choose(0);

        // Both launches queued a view intent for the same url, read back in order.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://a.example/", intent.getDataString());
        }
    }

    @Test
    public void upAndDownSwapTheSelectedRowWithItsNeighbour() throws Exception {
        Host.put("a", "http://a.example/", 1, 0);
        Host.put("b", "http://b.example/", 1, 100);
        Host.put("c", "http://c.example/", 1, 200);
        start();

        // Row 2 is c; the tap at x 200 selects it and paints its row in the selection colour.
        tap(2, 200);
        assertEquals(0xfff8b800, ((ColorDrawable) list().getChildAt(2).getBackground()).getColor());
        // Button01 moves the selected row one up, so c swaps with b.
        click(R.id.Button01);
        assertEquals(Arrays.asList("a http://a.example/", "c http://c.example/", "b http://b.example/"),
                Host.rows(activity));
        click(R.id.Button01);

        // Starting again reads the browser afresh, so the order after the second move up has to
        // have been stored.
        start();
        assertEquals(Arrays.asList("c http://c.example/", "a http://a.example/", "b http://b.example/"),
                Host.rows(activity));
    }

    @Test
    public void longPressUpAndDownMoveTheSelectedRowToTheEndsOfItsKind() throws Exception {
        Host.put("F1", null, 1, 0);
        Host.put("F2", null, 1, 100);
        Host.put("a", "http://a.example/", 1, 0);
        Host.put("b", "http://b.example/", 1, 100);
        Host.put("c", "http://c.example/", 1, 200);
        start();

        // to the top with no row selected changes nothing
        hold(R.id.Button01);
        // Row 4 is c; held up, it goes to the top of the bookmarks, above a and b.
        tap(4, 200);
        hold(R.id.Button01);
        // Row 0 is F1; holding Button02 sends it to the end of the folders, below F2.
        tap(0, 200);
        hold(R.id.Button02);
        assertShownAndKept(Arrays.asList("F2 folder", "F1 folder", "c http://c.example/", "a http://a.example/",
                "b http://b.example/"));
    }

    @Test
    public void editStoresTheNewTitleAndUrl() throws Exception {
        long id = Host.put("a", "http://a.example/", 1, 0);
        Host.put("F", null, 1, 0);
        start();

        // Row 1 is the bookmark a, since the folder F takes row 0; item 1 of the menu is Edit.
        longPress(1);
        choose(1);
        type(R.id.title_edit, "A");
        type(R.id.url_edit, "http://A.example/");
        ok();
        longPress(0);
        choose(1);
        // A folder has no url, so its edit dialog hides the url field.
        assertEquals(View.GONE, dialog().findViewById(R.id.url_edit).getVisibility());
        type(R.id.title_edit, "G");
        ok();

        assertEquals(Arrays.asList("G folder", "A http://A.example/"), Host.rows(activity));
        // The edit changed the same row, found by its id, and did not add a new one.
        assertEquals(Arrays.asList("A http://A.example/"), Host.stored("_id = ?", "" + id));
    }

    @Test
    public void deleteRemovesTheRowAndAFoldersChildren() throws Exception {
        long f = Host.put("F", null, 1, 0);
        long g = Host.put("G", null, f, 0);
        Host.put("in G", "http://g.example/", g, 0);
        Host.put("a", "http://a.example/", 1, 0);
        start();

        longPress(0);
        // Item 2 is Delete, which asks once more before it acts.
        choose(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion runs on a worker thread behind a progress dialog; the looper runs task by
        // task until that dialog is up.
        while (activity.progressDialog == null || !activity.progressDialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The worker has ended, but its result is still waiting on the main looper.
        while (Host.workers()) {
            Thread.sleep(5);
        }
        // the list is laid out again, a pixel shorter, before the worker's result is shown
        ListView list = list();
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
        Host.settle();

        assertEquals(Arrays.asList("a http://a.example/"), Host.rows(activity));
        // G and the bookmark in G went with F; only the top folder and a are left.
        assertEquals(Arrays.asList("Bookmarks null", "a http://a.example/"), Host.stored(null));
    }

    @Test
    public void moveGoesIntoASiblingFolderOrUpToTheParent() throws Exception {
        long f = Host.put("F", null, 1, 0);
        Host.put("a", "http://a.example/", 1, 0);
        start();

        // the only folder has no target, so no Move is offered for it
        longPress(0);
        // Launch, Edit and Delete only; Move is offered only when there is a target.
        assertEquals(3, shadowOf(dialog()).getItems().length);
        dialog().cancel();
        longPress(1);
        choose(3);
        // The first target is the sibling folder F.
        choose(0);
        assertEquals(Arrays.asList("F folder"), Host.rows(activity));
        assertEquals(Arrays.asList("a http://a.example/"), Host.stored("parent = ?", "" + f));

        tap(0, 10);
        longPress(0);
        choose(3);
        // Inside F there is no sibling folder, so the only target is the parent.
        assertEquals(Arrays.asList("Parent folder"), Arrays.asList(shadowOf(dialog()).getItems()));
        choose(0);
        assertEquals(Arrays.asList(), Host.rows(activity));
        // a is back at the top level beside F.
        assertEquals(Arrays.asList("F null", "a http://a.example/"), Host.stored("parent = 1"));
    }

    @Test
    public void addPutsABookmarkOnTopOfTheBookmarksAndAFolderAmongTheFolders() throws Exception {
        long f = Host.put("F", null, 1, 0);
        Host.put("a", "http://a.example/", 1, 0);
        start();

        menu(Bookmarks.MENU_ADD_BM);
        type(R.id.title_edit, "new");
        type(R.id.url_edit, "http://new.example/");
        ok();
        menu(Bookmarks.MENU_ADD_FOLDER);
        assertEquals(View.GONE, dialog().findViewById(R.id.url_edit).getVisibility());
        type(R.id.title_edit, "G");
        ok();
        // The new bookmark is above a, and the new folder G is above F.
        assertEquals(Arrays.asList("G folder", "F folder", "new http://new.example/", "a http://a.example/"),
                Host.rows(activity));

        // Row 1 is now F, because G was added above it.
        tap(1, 10);
        menu(Bookmarks.MENU_ADD_BM);
        type(R.id.title_edit, "inside");
        type(R.id.url_edit, "http://in.example/");
        ok();
        // A bookmark added inside an open folder is stored with that folder as parent.
        assertEquals(Arrays.asList("inside http://in.example/"), Host.stored("parent = ?", "" + f));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Host.settle();
        assertEquals(Arrays.asList("G folder", "F folder", "new http://new.example/", "a http://a.example/"),
                Host.rows(activity));
        // G was stored at the top level, not inside F.
        assertEquals(Arrays.asList("F null", "G null"), Host.stored("parent = 1 AND folder = 1"));
    }

    @Test
    public void sortOrdersTheCurrentFolderAlphabetically() throws Exception {
        Host.put("b", "http://b.example/", 1, 0);
        Host.put("Z", null, 1, 0);
        Host.put("A", "http://a2.example/", 1, 100);
        Host.put("a", "http://a1.example/", 1, 200);
        Host.put("Y", null, 1, 100);
        start();

        menu(Bookmarks.MENU_SORT);
        // Folders and bookmarks are sorted apart, and case does not matter: a and A are kept
        // together, ahead of b.
        assertShownAndKept(Arrays.asList("Y folder", "Z folder", "a http://a1.example/", "A http://a2.example/",
                "b http://b.example/"));
    }

    @Test
    public void moreAppsAndHelpViewTheirPages() throws Exception {
        start();
        menu(Bookmarks.MENU_APPS);
        assertEquals("market://search?q=pub:examplepub", shadowOf(activity).getNextStartedActivity().getDataString());
        menu(Bookmarks.MENU_HELP);
        assertEquals("http://www.help.example/bsb", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once activities must resolve, no app takes the view intent, so a toast is shown instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(Bookmarks.MENU_APPS);
        assertEquals("No market app is installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableProviderShowsTheDatabaseErrorAndOkCloses() throws Exception {
        // Registering null under the provider's authority makes every query of the browser fail.
        ShadowContentResolver.registerProviderInternal("com.android.browser", null);
        start();

        assertEquals("Database error", shadowOf(dialog()).getTitle());
        ok();
        // OK on the error dialog closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatingKeepsTheCountAndTheLongPressedRow() throws Exception {
        Host.put("a", "http://a.example/", 1, 0);
        // The controller is kept so that the same activity can be recreated later.
        ActivityController<Bookmarks> controller = Robolectric.buildActivity(Bookmarks.class).setup();
        activity = controller.get();
        Host.settle();
        menu(Bookmarks.MENU_SAVE);
        // Leaves two dialogs open: the result of the save and the long-press menu for a.
        longPress(0);

        activity = controller.recreate().get();
        Host.settle();

        List<String> shown = new ArrayList<String>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Progress dialogs are left out; only the alert dialogs are compared.
            if (d.isShowing() && !(d instanceof ProgressDialog)) {
                shown.add(shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
            }
        }
        // Both dialogs come back after recreation: the save result with its count and the menu
        // titled by the row, with no message.
        assertEquals(Arrays.asList("Backup done: 1 bookmarks saved.", "a: "), shown);
    }
}
