/*
 * Prints the bookmark rows a fresh Bookmarks screen shows once it has loaded, with their count
 * first. Host supplies the provider registration, the settle step and the row reading.
 */
package com.elvavex.bookmarks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: registers the browser's bookmarks provider
 * stand-in, starts Bookmarks, lets it load and prints the rows its list shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.registerBrowser();
        Bookmarks activity = Robolectric.buildActivity(Bookmarks.class).setup().get();
        Host.settle();
        // Host.rows is called twice, once for the count and once for the printing.
        System.out.println(Host.rows(activity).size() + " rows");
        for (String row : Host.rows(activity)) {
            System.out.println(row);
        }
    }
}
