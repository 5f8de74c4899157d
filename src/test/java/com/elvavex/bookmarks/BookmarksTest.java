package com.elvavex.bookmarks;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Before
    public void setUp() {
        Host.registerBrowser();
    }

    private Bookmarks start() throws InterruptedException {
        Bookmarks activity = Robolectric.buildActivity(Bookmarks.class).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void startListsFoldersFirstThenBookmarksInStoredOrder() throws Exception {
        Host.put("b", "http://b.example/", 1, 200);
        Host.put("Work", null, 1, 500);
        Host.put("a", "http://a.example/", 1, 100);
        Host.put("Home", null, 1, 100);

        Bookmarks activity = start();

        assertEquals(Arrays.asList("Home folder", "Work folder", "a http://a.example/", "b http://b.example/"),
                Host.rows(activity));
    }
}
