/*
 * Checks DbUtil3, the model behind the folder screen, straight against the registered browser
 * provider with no activity. A query gives the current folder's rows with folders first; moves
 * take that same list with row indexes and report either the new index or failure. Setting
 * currentFolderId before querying again shows that ids read from the list still find a folder's
 * children after positions have been renumbered.
 */
package com.elvavex.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbUtil3Test {
    DbUtil3 db;

    @Before
    public void setUp() {
        // Registers the provider and clears cached state, so that a new DbUtil3 starts clean.
        Host.registerBrowser();
        db = new DbUtil3(RuntimeEnvironment.getApplication());
    }

    private static List<String> titles(List<RecordExt> records) {
        List<String> titles = new ArrayList<String>();
        for (RecordExt r : records) {
            titles.add(r.title);
        }
        return titles;
    }

    @Test
    public void renumberingPositionsAndIdsKeepsChildrenWithTheirFolder() {
        long f = Host.put("F", null, 1, 0);
        Host.put("in F", "http://f.example/", f, 0);
        Host.put("G", null, 1, 5);
        Host.put("a", "http://a.example/", 1, 0);

        ArrayList<RecordExt> root = db.query(null, null);

        assertEquals(Arrays.asList("F", "G", "a"), titles(root));
        // Positions are renumbered in list order from 1000 in steps of 100, whatever they were
        // stored as.
        assertEquals(Arrays.asList(1000L, 1100L, 1200L),
                Arrays.asList(root.get(0).position, root.get(1).position, root.get(2).position));
        // Row 0 is F; its id still finds the child after the renumbering.
        db.currentFolderId = root.get(0).id;
        assertEquals(Arrays.asList("in F"), titles(db.query(null, null)));
    }

    @Test
    public void movesStayWithinTheirKindAndTheListsBounds() {
        long f = Host.put("F", null, 1, 0);
        Host.put("in F", "http://f.example/", f, 0);
        Host.put("G", null, 1, 100);
        Host.put("a", "http://a.example/", 1, 0);
        Host.put("b", "http://b.example/", 1, 100);
        ArrayList<RecordExt> root = db.query(null, null);

        // Row 1 is the folder G and row 2 the bookmark a; rows of different kinds never swap.
        assertFalse(db.swap(root, 1, 2));
        // Row 0 is already at the top and row 3 already at the bottom, so both moves give -1.
        assertEquals(-1, db.toTop(root, 0));
        assertEquals(-1, db.toBottom(root, 3));
        // The bookmark b goes to the top of its kind, index 2, not to index 0 above the folders.
        assertEquals(2, db.toTop(root, 3));
        // F goes to the end of the folders, index 1, above the first bookmark.
        assertEquals(1, db.toBottom(root, 0));

        assertEquals(Arrays.asList("G", "F", "b", "a"), titles(db.query(null, null)));
        // The moves reordered root in place, so row 1 is now F.
        db.currentFolderId = root.get(1).id;
        assertEquals(Arrays.asList("in F"), titles(db.query(null, null)));
    }

    @Test
    public void addAnswersWhereTheNewRowIsListedAlsoWhenItIsFirstOfItsKind() {
        ArrayList<RecordExt> root = db.query(null, null);

        // An empty folder: the first bookmark goes to index 0.
        assertEquals(0, db.add(root, new RecordExt("a", "http://a.example/", 0, null, 0, -1, 0)));
        // A folder goes above every bookmark, so it too is listed at index 0.
        assertEquals(0, db.add(root, new RecordExt("F", null, 0, null, 1, -1, 0)));
        assertEquals(Arrays.asList("F", "a"), titles(db.query(null, null)));
    }
}
