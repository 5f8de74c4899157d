/*
 * Reads and rewrites the browser's bookmark table through the content resolver, where each row
 * carries folder, parent and position columns. Listing, reordering, editing, adding, moving
 * between folders, alphabetic sorting, backup and restore all read rows through cursorInit, which
 * queries one folder and also refreshes the INDEX_ fields, so those fields always describe the
 * last query run. Reordering rewrites a row's position and created value and also gives it a new
 * _id, after which moveChildren points a folder's children at that new id. Root folders come from
 * getRootFolderIds, and the preferred root account is cached after the first call to
 * getPreferredRootAccount. Every write except moveChildren starts from cvInit, which marks the row
 * dirty and stamps its modification time.
 */
package com.elvavex.bookmarks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;

import com.elvavex.tools.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class DbUtil3 extends DbUtil {

    /**
     * Column indexes taken from the last cursor by cursorInit, getMaxId, getMinFreeId or
     * getRootFolderIds; getColumnIndex gives -1 for a column the table lacks, so the writes only
     * put created and the account columns when their index is not negative.
     */
    private int            INDEX_TITLE;
    private int            INDEX_URL;
    private int            INDEX_FAVICON;
    private int            INDEX_ID;
    private int            INDEX_CREATED       = -1;
    private int            INDEX_ACCOUNT_NAME  = -1;
    private int            INDEX_ACCOUNT_TYPE  = -1;
    private int            INDEX_FOLDER;
    private int            INDEX_PARENT;
    private int            INDEX_POSITION;

    /**
     * All queries and writes use this URI, except getMinFreeId, which reads Browser.BOOKMARKS_URI.
     */
    private final Uri      uri                 = Uri.parse("content://com.android.browser/bookmarks");

    // this is the "cache" for the preferred root account
    private Account        cachedPreferredRootAccount;

    DbUtil3( Context context ) {
        super(context);
    }

    @Override
    public boolean supportsFolders() {
        return true;
    }

    @Override
    public ArrayList<RecordExt> query( Activity activity, ProgressDialog dialog ) {
        ArrayList<RecordExt> array = null;
        try {
            boolean mustReposition = false;
            Cursor c = cursorInit(currentFolderId);
            final int count = c.getCount();
            // The dialog calls are posted to the UI thread; count is final so the runnable can
            // capture it.
            if (activity != null && dialog != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMax(count);
                        dialog.setProgress(0);
                        dialog.show();
                    }
                });
            }
            array = new ArrayList<RecordExt>(count);

            RecordExt pre = null;
            int n = 0;
            while (c.moveToNext()) {
                RecordExt b = new RecordExt(c.getString(INDEX_TITLE), c.getString(INDEX_URL), c.getLong(INDEX_ID),
                        c.getBlob(INDEX_FAVICON), c.getLong(INDEX_FOLDER), c.getLong(INDEX_PARENT),
                        c.getLong(INDEX_POSITION));
                // Keeps the position as read from the table, because updatePositions may overwrite
                // position below.
                b.oldPosition = b.position;
                array.add(b);

                // descending "created" values following the cursor order
                b.created = TIME_INTERVAL * (count - n + 10);
                n++;

                // If our current bookmark position is less than previous
                // bookmark position then for sure we have to reposition...
                if (pre != null && b.position < 10 + pre.position && b.isFolder == pre.isFolder) {
                    mustReposition = true;
                }
                pre = b;
            }
            c.close();

            // Called even when no renumbering is needed, because it also checks the id order and
            // advances the progress bar once per record.
            updatePositions(array, activity, dialog, mustReposition);
        } catch (Exception ex) {
            // Rows that updatePositions already rewrote stay rewritten even though null is
            // returned.
            Logger.e("DbUtil.query", ex);
            array = null;
        }
        return array;
    }

    /*
     * Reassigns positions and ids to the records when needed.
     * 
     * What we do here is loop through all bookmarks and give them a new position.
     * Since ids get reassigned as well, the children of folders are moved to
     * the new ids.
     */
    private void updatePositions( ArrayList<RecordExt> array, Activity activity, final ProgressDialog pd, boolean mustReposition ) {
        int position = 0;
        ContentValues values = new ContentValues();
        long max = getMaxId();
        // The headroom keeps every new id above the existing ones: max id 50 with 3 records gives
        // ids 1053, 1052 and 1051.
        max = max + array.size() + 1000;

        boolean doWeHaveToSetIds = false;
        // Ids must descend between same-kind neighbours in list order; a folder followed by a
        // bookmark never sets the flag.
        if (array.size() >= 2) {
            // ids have to be descending within records of the same kind
            for (int i = 1; i < array.size(); i++) {
                if (array.get(i).id > array.get(i - 1).id && array.get(i).isFolder == array.get(i - 1).isFolder) {
                    doWeHaveToSetIds = true;
                    break;
                }
            }
        }
        for (RecordExt record : array) {
            // When either flag is set, every record is rewritten: positions 1000, 1000 +
            // POSITIONS_INTERVAL, and so on, in list order.
            if (mustReposition || doWeHaveToSetIds) {
                record.position = 1000 + position * POSITIONS_INTERVAL;
                position++;
                cvInit(values);
                values.put("position", record.position);
                values.put("_id", max);
                if (INDEX_CREATED >= 0) {
                    values.put("created", record.created);
                }
                // The row is still addressed by its old id while its _id changes, so the children
                // are moved from the old id afterwards, before record.id is replaced.
                cr.update(ContentUris.withAppendedId(uri, record.id), values, null, null);
                if (record.isFolder) {
                    moveChildren(record.id, max);
                }
                record.id = max;
                max--;
            }
            // Progress advances for each record, rewritten or not, matching the maximum set in
            // query.
            if (activity != null && pd != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.incrementProgressBy(1);
                    }
                });
            }
        }
    }

    @Override
    public boolean swap( ArrayList<RecordExt> array, int posTop, int posBottom ) {
        if (cr == null || posTop < 0 || posBottom < 0 || posTop >= array.size() || posBottom >= array.size()) {
            return false;// invalid parameter
        }
        if (array.get(posTop).isFolder != array.get(posBottom).isFolder) {
            // a folder is never swapped with a bookmark
            return false;
        }
        if (posTop == posBottom) {
            return false;
        }

        RecordExt top, bottom, temp;
        top = array.get(posTop);
        bottom = array.get(posBottom);
        long topPos = top.position;
        long bottomPos = bottom.position;
        long topCreated = top.created;
        long botCreated = bottom.created;
        long topId = top.id;
        long bottomId = bottom.id;
        // max id + 1000 is above every existing id, so the first update cannot collide.
        long tempId = getMaxId() + 1000;

        ContentValues values = new ContentValues();
        cvInit(values);
        if (INDEX_CREATED >= 0) {
            values.put("created", topCreated);
        }
        values.put("position", topPos);
        values.put("_id", tempId);
        cr.update(ContentUris.withAppendedId(uri, bottomId), values, null, null);
        if (bottom.isFolder) {
            moveChildren(bottomId, tempId);
        }

        cvInit(values);
        if (INDEX_CREATED >= 0) {
            values.put("created", botCreated);
        }
        values.put("position", bottomPos);
        values.put("_id", bottomId);
        cr.update(ContentUris.withAppendedId(uri, topId), values, null, null);
        if (top.isFolder) {
            moveChildren(topId, bottomId);
        }

        // Only the id changes here; position and created were written in the first update.
        cvInit(values);
        values.put("_id", topId);
        cr.update(ContentUris.withAppendedId(uri, tempId), values, null, null);
        // The bottom folder's children moved to tempId in the first step and now follow it to
        // topId.
        if (bottom.isFolder) {
            moveChildren(tempId, topId);
        }

        temp = array.get(posTop);
        array.set(posTop, array.get(posBottom));
        array.set(posBottom, temp);
        array.get(posTop).created = topCreated;
        array.get(posBottom).created = botCreated;
        array.get(posTop).position = topPos;
        array.get(posBottom).position = bottomPos;
        array.get(posTop).id = topId;
        array.get(posBottom).id = bottomId;
        return true;
    }

    @Override
    public int toTop( ArrayList<RecordExt> array, int position ) {
        int toPosition = -1;
        if (cr == null || array.size() < 2 || position <= 0 || position >= array.size()) {
            return toPosition; // invalid parameter
        }
        RecordExt record = array.get(position);
        RecordExt to = array.get(0);
        toPosition = 0;
        long maxId = getMaxId();
        long newId = maxId + 1000;

        if (!record.isFolder) {
            // we shall not move a bookmark above any other folder
            for (RecordExt b : array) {
                if (!b.isFolder) {
                    to = b;
                    toPosition = array.indexOf(b);
                    break;
                }
            }
        }
        record.created = System.currentTimeMillis();
        record.position = to.position - 1000;

        ContentValues values = new ContentValues();
        cvInit(values);
        if (INDEX_CREATED >= 0) {
            values.put("created", record.created);
        }
        values.put("position", record.position);
        values.put("_id", newId);
        cr.update(ContentUris.withAppendedId(uri, record.id), values, null, null);
        if (record.isFolder) {
            moveChildren(record.id, newId);
        }
        record.id = newId;
        // The target index is never after position, so removing first does not shift it.
        array.remove(position);
        array.add(toPosition, record);

        return toPosition;
    }

    /**
     * moves a bookmark to bottom
     */
    @Override
    public int toBottom( ArrayList<RecordExt> array, int position ) {
        int toPosition = -1;
        if (cr == null || position < 0 || array.size() < 2 || position >= array.size() - 1) {
            return toPosition; // invalid parameter
        }
        RecordExt b = array.get(position);
        RecordExt to = array.get(array.size() - 1);
        toPosition = array.size() - 1;
        long newId = getMinFreeId();

        if (b.isFolder) {
            // we shall not move a folder below any bookmark
            toPosition = -1;
            for (RecordExt r : array) {
                if (!r.isFolder) {
                    break;
                }
                toPosition++;
                to = r;
            }
        }
        b.created = to.created - 1000;
        b.position = to.position + POSITIONS_INTERVAL;

        ContentValues values = new ContentValues();
        cvInit(values);
        if (INDEX_CREATED >= 0) {
            values.put("created", b.created);
        }
        values.put("position", b.position);
        values.put("_id", newId);
        cr.update(ContentUris.withAppendedId(uri, b.id), values, null, null);
        if (b.isFolder) {
            moveChildren(b.id, newId);
        }
        b.id = newId;
        array.remove(position);
        array.add(toPosition, b);

        return toPosition;
    }

    @Override
    public boolean update( ArrayList<RecordExt> array, RecordExt editedRecord, int position ) {
        if (cr == null || position < 0 || position >= array.size()) {
            return false;
        }

        ContentValues values = new ContentValues();
        cvInit(values);
        values.put("url", editedRecord.url);
        values.put("title", editedRecord.title);
        if (INDEX_CREATED >= 0) {
            values.put("created", editedRecord.created);
        }
        if (1 != cr.update(ContentUris.withAppendedId(uri, array.get(position).id), values, null, null)) {
            return false;
        }
        array.set(position, editedRecord);
        return true;
    }

    @Override
    public boolean delete( ArrayList<RecordExt> array, int position ) {
        if (cr == null || position < 0 || position >= array.size()) {
            return false;
        }

        RecordExt record = array.get(position);
        if (record.isFolder) {
            // have to remove all children first
            ArrayList<RecordExt> children = getFolderContent(record.id, 0);
            for (RecordExt b: children) {
                cr.delete(ContentUris.withAppendedId(uri, b.id), null, null);
            }
        }
        if (1 != cr.delete(ContentUris.withAppendedId(uri, record.id), null, null)) {
            return false;
        }
        array.remove(position);
        return true;
    }

    @Override
    public int add( ArrayList<RecordExt> array, RecordExt record ) {
        int toPosition = -1;

        Account rootAccount = getPreferredRootAccount();
        if (record.parent == -1) {
            record.parent = rootAccount.rootId;
        }
        if (record.folder == 1) {
            record.isFolder = true;
        }

        ContentValues values = new ContentValues();
        cvInit(values);
        values.put("title", record.title);
        values.put("url", record.url);
        values.put("folder", record.folder);
        values.put("parent", record.parent);
        values.put("position", record.position);
        if (INDEX_ACCOUNT_NAME >= 0 && rootAccount.name != null) {
            values.put("account_name", rootAccount.name);
        }
        if (INDEX_ACCOUNT_TYPE >= 0 && rootAccount.type != null) {
            values.put("account_type", rootAccount.type);
        }
        Uri uriInserted = cr.insert(uri, values);
        // The insert URI ends with the new row id.
        record.id = Long.parseLong(uriInserted.getLastPathSegment());
        if (record.isFolder) {
            // because folders must be on top of bookmarks and within the same hierarchy
            if (array.size() >= 1 && array.get(0).isFolder) {
                // there are folders, insert after the first one
                array.add(1, record);
                // toTop moves the folder from index 1 to index 0.
                toPosition = toTop(array, 1);
            } else {
                // there are no folders or top is a bookmark, just insert at 0
                array.add(0, record);
                // toTop rejects index 0, so the record keeps the position and id it was inserted
                // with.
                toPosition = toTop(array, 0);
            }
        } else {
            array.add(record);
            // In an empty list toTop rejects the single entry and indexOf gives 0.
            toPosition = toTop(array, array.size() - 1);
        }
        // toTop answers -1 for a record that is already first, where it stays.
        return toPosition < 0 ? array.indexOf(record) : toPosition;
    }

    @Override
    public boolean changeFolder( ArrayList<RecordExt> array, int position, long newParentId ) {
        Account rootAccount = getPreferredRootAccount();
        long newId = getMaxId() + 1000;
        if (newParentId == -1) {
            newParentId = rootAccount.rootId;
        }

        RecordExt r = array.get(position);
        ContentValues values = new ContentValues();
        cvInit(values);
        values.put("_id", newId);
        
        if (INDEX_CREATED >= 0) {
            values.put("created", System.currentTimeMillis());
        }
        values.put("parent", newParentId);
        // A top of 3000 gives 2000; an empty target folder gives -10000 - 1000 = -11000.
        values.put("position", getTopPosition(newParentId) - 1000);
        if (1 != cr.update(ContentUris.withAppendedId(uri, r.id), values, null, null)) {
            return false;
        }
        if (r.isFolder) {
            // r.id still holds the old id, which the children point at.
            moveChildren(r.id, newId);
        }
        array.remove(position);
        return true;
    }

    /*
     * Collects the root folder ids: first from the accounts, else the folders
     * without a parent, else all parent ids that are not folders themselves.
     */
    private ArrayList<Long> getRootFolderIds() {
        ArrayList<Long> rootIds = new ArrayList<Long>();
        ArrayList<Account> accounts = Account.getAll(cr);
        for (Account a: accounts) {
            Logger.i("account", a.toString());
            if (a.rootId != null) {
                rootIds.add(a.rootId);
            }
        }
        
        if (rootIds.isEmpty()) {
            // proper folders should all have a parent id == null
            String where = "folder == 1 AND parent is null AND deleted == 0";
            Cursor c = cr.query(uri, getProjection(), where, null, null);
            // Set here because cursorInit may not have run yet; the second tier reuses it for a
            // cursor with the same projection.
            INDEX_ID = c.getColumnIndex("_id");
            while (c.moveToNext()) {
                rootIds.add(c.getLong(INDEX_ID));
            }
            c.close();
            if (rootIds.size() == 0) {
                // apparently something is wrong in this phone, try another approach
                ArrayList<Long> folderIds = new ArrayList<Long>();
                where = "folder == 1 AND deleted == 0";
                c = cr.query(uri, getProjection(), where, null, null);
                while (c.moveToNext()) {
                    folderIds.add(c.getLong(INDEX_ID));
                }
                c.close();
                where = "deleted == 0 AND parent is not null";
                c = cr.query(uri, getProjection(), where, null, null);
                INDEX_PARENT = c.getColumnIndex("parent");
                while (c.moveToNext()) {
                    // Boxed so indexOf compares Long values, not raw longs against list elements.
                    Long parent = c.getLong(INDEX_PARENT);
                    // if it is not a folder id but with a parent id => that's a root id
                    if (folderIds.indexOf(parent) < 0 && rootIds.indexOf(parent) < 0) {
                        rootIds.add(parent);
                    }
                }
                c.close();
                if (rootIds.size() == 0) {
                    // ultimately try with any value
                    rootIds.add(1L);
                }
            }
        }
        // Never empty, because every path ends by adding at least one id.
        return rootIds;
   }
    
    /*
     * Returns a cursor with bookmarks and folders
     */
    private Cursor cursorInit( long folderId ) {
        String orderBy = "folder DESC, position ASC, _id DESC";
        String selection;
        if (folderId < 0) {
            // this is the root
            ArrayList<Long> rootFolderIds = getRootFolderIds();
            // getRootFolderIds never returns an empty list, so the bracket is always closed.
            String roots = "(";
            for (int i = 0; i < rootFolderIds.size(); i++) {
                roots += String.valueOf(rootFolderIds.get(i));
                roots += (i == rootFolderIds.size() - 1) ? ")" : ",";
            }
            selection = "parent in " + roots + " AND deleted == 0 AND ((url is not null AND folder == 0) OR folder == 1)";
        } else {
            selection = "parent == " + folderId + "  AND deleted == 0 AND ((url is not null AND folder == 0) OR folder == 1)";
        }
        String[] projection = getProjection();
        Cursor c = cr.query(uri, projection, selection, null, orderBy);
        INDEX_TITLE = c.getColumnIndex("title");
        INDEX_URL = c.getColumnIndex("url");
        INDEX_FAVICON = c.getColumnIndex("favicon");
        INDEX_ID = c.getColumnIndex("_id");
        INDEX_FOLDER = c.getColumnIndex("folder");
        INDEX_PARENT = c.getColumnIndex("parent");
        INDEX_POSITION = c.getColumnIndex("position");
        INDEX_CREATED = c.getColumnIndex("created");
        INDEX_ACCOUNT_NAME = c.getColumnIndex("account_name");
        INDEX_ACCOUNT_TYPE = c.getColumnIndex("account_type");
        return c;
    }

    /**
     * Gives the position of the first row in cursorInit order, a folder if there is one, and
     * -10000 for an empty folder.
     */
    private long getTopPosition( long folderId ) {
        Cursor c = cursorInit(folderId);
        long topPosition = -10000;
        if (c.moveToFirst()) {
            topPosition = c.getLong(INDEX_POSITION);
        }
        c.close();
        return topPosition;
    }

    /**
     * Lists a folder depth first, each folder followed by its subtree with depth stored on each
     * record; recursion stops at depth 32, so a start depth of 100 lists direct children only. On
     * an exception the records gathered so far are returned.
     */
    private ArrayList<RecordExt> getFolderContent( long parentId, int depth ) {
        ArrayList<RecordExt> array = new ArrayList<RecordExt>();
        Cursor c = null;
        if (cr == null) {
            return array;
        }
        try {
            c = cursorInit(parentId);
            while (c.moveToNext()) {
                RecordExt b = new RecordExt(c.getString(INDEX_TITLE), c.getString(INDEX_URL), c.getLong(INDEX_ID),
                        c.getBlob(INDEX_FAVICON), c.getLong(INDEX_FOLDER), c.getLong(INDEX_PARENT),
                        c.getLong(INDEX_POSITION));
                b.depth = depth;
                array.add(b);
                if (b.isFolder && depth < 32) {
                    // The nested cursorInit overwrites the INDEX_ fields, which stay valid because
                    // the projection is cached and the columns match.
                    array.addAll(getFolderContent(b.id, depth + 1));
                }
            }
            c.close();
        } catch (Exception ex) {
            Logger.e("DbUtil.getArrayToBackup", ex);
        }
        return array;
    }

    /**
     * Returns the whole bookmark tree below the root folders.
     */
    @Override
    public ArrayList<RecordExt> getArrayToBackup( ArrayList<RecordExt> current ) {
        return getFolderContent(-1, 0);
    }

    /**
     * Deletes every bookmark and every folder with a parent, keeping parentless folders, and
     * returns the deleted row count.
     */
    private int deleteAll() {
        if (cr == null) {
            return 0;
        }
        String where = "folder == 0 OR parent is not null";
        return cr.delete(uri, where, null);
    }

    @Override
    public boolean alphaSort() {
        if (cr == null) {
            return false;
        }
        try {
            Cursor c = cursorInit(currentFolderId);
            RecordExt[] array = new RecordExt[c.getCount()];
            RecordExt b = null;

            for (int i = 0; c.moveToNext(); i++) {
                b = new RecordExt(c.getString(INDEX_TITLE), c.getString(INDEX_URL), c.getLong(INDEX_ID),
                        c.getBlob(INDEX_FAVICON), c.getLong(INDEX_FOLDER), c.getLong(INDEX_PARENT),
                        c.getLong(INDEX_POSITION));
                array[i] = b;
            }
            c.close();

            Arrays.sort(array);

            ContentValues values = new ContentValues();
            long i;
            long newId = getMaxId() + array.length + 1000;
            for (i = 0; i < array.length; i++) {
                b = array[(int) i];
                b.position = i * POSITIONS_INTERVAL;
                // With 3 records, positions are 0, 1 and 2 times POSITIONS_INTERVAL, and created
                // values are 13, 12 and 11 times TIME_INTERVAL.
                b.created = (array.length + 10 - i) * TIME_INTERVAL;
                cvInit(values);
                values.put("position", b.position);
                values.put("_id", newId);
                if (INDEX_CREATED >= 0) {
                    values.put("created", b.created);
                }
                cr.update(ContentUris.withAppendedId(uri, b.id), values, null, null);
                if (b.isFolder) {
                    moveChildren(b.id, newId);
                }
                b.id = newId;
                newId--;
            }

        } catch (Exception ex) {
            Logger.e("DbUtil.alphaSort", ex);
            return false;
        }
        return true;
    }

    @Override
    public int restore( String filename ) {
        ArrayList<RecordExt> array = new ArrayList<RecordExt>();
        RecordExt r;
        int count = 0;

        try {
            if (isBackupFile(filename)) {
                array = readFile(filename);
            } else {
                array = HtmlUtil.readFile(filename, 0, true);
            }

            if (array.size() > 0) {
                count = 0;
                try {
                    ContentValues values = new ContentValues();
                    Account rootAccount = getPreferredRootAccount();
                    long maxId = getMaxId();
                    // Taken before deleteAll, so the new ids start above every old id and count
                    // down once per record.
                    maxId = maxId + array.size() + 1000;
                    deleteAll();

                    for (int i = 0; i < array.size(); i++) {
                        // Clearing the reused values keeps a favicon from the previous record out
                        // of the next insert.
                        cvInit(values);
                        r = array.get(i);
                        r.id = maxId--;
                        values.put("_id", r.id);
                        values.put("title", r.title);
                        values.put("url", r.url);

                        if (r.icon.length > 0) {
                            values.put("favicon", r.icon);
                        }
                        values.put("folder", r.folder);
                        if (r.parentIndex < 0) {
                            // records without a parent go to the root folder
                            r.parent = rootAccount.rootId;
                        } else {
                            // parentIndex must name an earlier entry, whose id was already
                            // reassigned in this loop.
                            r.parent = array.get(r.parentIndex).id;
                        }
                        values.put("parent", r.parent);
                        // Positions follow file order: the i-th record gets i times
                        // POSITIONS_INTERVAL.
                        r.position = i * POSITIONS_INTERVAL;
                        values.put("position", r.position);
                        if (INDEX_CREATED >= 0) {
                            values.put("created", r.created);
                        }
                        if (INDEX_ACCOUNT_NAME >= 0 && rootAccount.name != null) {
                            values.put("account_name", rootAccount.name);
                        }
                        if (INDEX_ACCOUNT_TYPE >= 0 && rootAccount.type != null) {
                            values.put("account_type", rootAccount.type);
                        }
                        cr.insert(uri, values);
                        if (!r.isFolder) {
                            count++;
                        }
                    }
                } catch (Exception ex) {
                    Logger.e("DbUtil.restore", ex);
                    count = -1;
                }
            }
        } catch (Exception ex) {
            count = -1;
            ex.printStackTrace();
        }

        return count;
    }

    /**
     * With one root folder its account is taken directly. With several, each root's direct
     * children are counted, since depth 100 stops the recursion, and a child folder titled
     * Bookmarks makes that root win outright. bestLines starts at -1, so the first root is taken
     * even when empty, and a tie keeps the earlier root.
     */
    private Account getPreferredRootAccount() {
        long bestLines = -1;
        Account rootAccount;
        Account bestRootAccount = new Account();
        bestRootAccount.rootId = 1L;
        
        if (cachedPreferredRootAccount != null) {
            bestRootAccount = cachedPreferredRootAccount;
        } else {
            ArrayList<Long> rootFolderIds = getRootFolderIds();
            if (rootFolderIds.size() == 1) {
                // if there is just one folder then we don't have any choice
                bestRootAccount = Account.get(cr, rootFolderIds.get(0));
                // A root folder with no account entry still gets its folder id as rootId.
                if (bestRootAccount.rootId == null) {
                    bestRootAccount.rootId = rootFolderIds.get(0);
                }
            } else {
                for (long rootFolderId: rootFolderIds) {
                    ArrayList<RecordExt> content = getFolderContent(rootFolderId, 100);
                    int folderContent = content.size();
                    // a child folder "Bookmarks" with a parent id marks the preferred root folder
                    for (RecordExt r: content) {
                        if (r.isFolder && r.parent > 0 && r.title.equals("Bookmarks")) {
                            folderContent = Integer.MAX_VALUE;
                            break;
                        }
                    }
                    if (folderContent > bestLines) {
                        bestLines = folderContent;
                        rootAccount = Account.get(cr, rootFolderId);
                        if (rootAccount.rootId == null) {
                            // if not found in the account table just try the folder id
                            rootAccount.rootId = rootFolderId;
                        }
                        bestRootAccount = rootAccount;
                    }
                }
            }
            cachedPreferredRootAccount = bestRootAccount;
        }
        return bestRootAccount;
    }

    // define a new ContentValues by just clearing the previous values plus the "dirty" flag
    private void cvInit( ContentValues values ) {
        values.clear();
        values.put("dirty", 1);
        values.put("modified", System.currentTimeMillis());
    }

    /**
     * Gives the highest _id over all rows, deleted ones included, or 0 for an empty table.
     */
    private long getMaxId() {
        long maxId = 0;
        Cursor c = cr.query(uri, getProjection(), null, null, "_id DESC");
        INDEX_ID = c.getColumnIndex("_id");
        if (c.moveToFirst()) {
            maxId = c.getLong(INDEX_ID);
        }
        c.close();
        return maxId;
    }

    // first free id below the smallest id of the bookmarks with an url
    private long getMinFreeId() {
        long id = 0;
        Cursor cursor;
        String selection = "bookmark == 1 AND url is not null";
        String orderBy = "_id ASC";
        String[] projection = null;
        cursor = cr.query(Browser.BOOKMARKS_URI, projection, selection, null, orderBy);
        INDEX_ID = cursor.getColumnIndex("_id");
        if (cursor.moveToFirst()) {
            id = cursor.getLong(INDEX_ID);
        }
        cursor.close();
        
        // walk down from there while the ids are taken
        selection = "_id < " + id;
        orderBy = "_id DESC";
        // Reuses the index from the first cursor, which has the same columns since both queries
        // pass a null projection.
        cursor = cr.query(Browser.BOOKMARKS_URI, projection, selection, null, orderBy);
        id = id - 1;
        while (cursor.moveToNext()) {
            if (id == cursor.getLong(INDEX_ID)) {
                id = id - 1;
            } else {
                break;
            }
        }
        cursor.close();
        return id;
    }

    /**
     * Points every row whose parent is sourceId at targetId, deleted rows included; cvInit is not
     * applied, so the children's dirty and modified values stay as they were.
     */
    private void moveChildren( long sourceId, long targetId ) {
        String where = "parent == " + sourceId;
        ContentValues values = new ContentValues();
        values.put("parent", targetId);
        cr.update(uri, values, where, null);
    }

    @Override
    public String[] getProjection() {
        if (cachedProjection != null) {
            return cachedProjection;
        }
        // only the columns that exist in this table
        ArrayList<String> fields = new ArrayList<String>();
        String selection = "0 == 1";
        Cursor cursor = cr.query(uri, null, selection, null, null);
        if (cursor == null) {
            Logger.e("getProjection", "cursor is null");
            return null;
        }
        addIfExist(cursor, "_id", fields);
        addIfExist(cursor, "title", fields);
        addIfExist(cursor, "url", fields);
        addIfExist(cursor, "favicon", fields);
        addIfExist(cursor, "created", fields);
        addIfExist(cursor, "folder", fields);
        addIfExist(cursor, "parent", fields);
        addIfExist(cursor, "position", fields);
        addIfExist(cursor, "account_name", fields);
        addIfExist(cursor, "account_type", fields);
        cursor.close();
        cachedProjection =  new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            cachedProjection[i] = fields.get(i);
        }
        return cachedProjection;
    }
}
