/*
 * Base for Robolectric tests that drive the Bookmarks activity with synthetic touches, menu clicks
 * and dialog clicks, each ended by Host.settle() before the test checks anything. The activity
 * field holds the instance built by the latest start(), and every view, list and menu helper reads
 * from it, so start() must run first. The dialog helpers act on whichever AlertDialog was shown
 * last.
 */
package com.elvavex.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/**
 * Drives the Bookmarks screen as a user does: touches on its lists, its menu and its dialogs.
 */
abstract class Screen {
    Bookmarks activity;

    /**
     * JUnit runs this before every test method, so the registration precedes any start().
     */
    @Before
    public void registerBrowser() {
        Host.registerBrowser();
    }

    void start() throws InterruptedException {
        // setup() takes the activity through create, start and resume, and replaces the field, so
        // views taken from the old instance go stale.
        activity = Robolectric.buildActivity(Bookmarks.class).setup().get();
        Host.settle();
    }

    /** The list shows these rows, and a fresh start of the screen shows them again. */
    void assertShownAndKept(List<String> rows) throws InterruptedException {
        assertEquals(rows, Host.rows(activity));
        // The rebuilt activity keeps nothing in memory, so this check passes only if the rows
        // outlive the old instance.
        start();
        assertEquals(rows, Host.rows(activity));
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.ListView);
    }

    private static void touch(ListView list, int position, float x, int action) {
        // getChildAt counts only on-screen rows, hence the offset; a row scrolled off gives null
        // and a NullPointerException.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch lands at the row's middle: top 96 and height 48 give y 120.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger lifted at x on the row of the main list; x under 40 is on the icon. */
    void tap(int position, float x) throws InterruptedException {
        tap(list(), position, x);
    }

    static void tap(ListView list, int position, float x) throws InterruptedException {
        touch(list, position, x, MotionEvent.ACTION_DOWN);
        touch(list, position, x, MotionEvent.ACTION_UP);
        // Moving the paused looper clock a second runs the click the list posts on lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
    }

    void longPress(int position) throws InterruptedException {
        longPress(list(), position);
    }

    static void longPress(ListView list, int position) throws InterruptedException {
        touch(list, position, 200, MotionEvent.ACTION_DOWN);
        // Two seconds held down passes the long-press timeout, so the list's long-press fires
        // before the lift; x 200 keeps clear of the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(list, position, 200, MotionEvent.ACTION_UP);
        Host.settle();
    }

    static AlertDialog dialog() {
        // This is null if no dialog has been shown, so ok, choose and type fail unless an action
        // opened one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() throws InterruptedException {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    static void choose(int item) throws InterruptedException {
        shadowOf(dialog()).clickOnItem(item);
        Host.settle();
    }

    void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    void hold(int id) throws InterruptedException {
        activity.findViewById(id).performLongClick();
        Host.settle();
    }

    void menu(int id) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        Host.settle();
    }

    /**
     * Nothing settles here; the ok() or choose() that follows commits the text.
     */
    static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }
}
