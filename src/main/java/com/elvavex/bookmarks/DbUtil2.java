/*
 * Keeps the browser's bookmark rows in a chosen order for a list view by rewriting their visits,
 * created and _id columns through the content resolver `cr`. cursorInit queries the bookmark rows
 * and refreshes the column index fields that the other methods read, so it must run before those
 * indices are used. On ECLAIR and later, order rests on visits then _id: query generates
 * descending visits, and each write of visits is also filed through `editor` under visitsKey, the
 * key restoreVisits looks up in `prefs`. Moves such as swap, toTop and toBottom change both the
 * provider rows and the passed list, and filed values are committed after each operation or batch.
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
import java.util.HashMap;
import java.util.zip.Adler32;

public class DbUtil2 extends DbUtil {

	/**
	 * Selects rows flagged as bookmarks that have a url; cursorInit, getMinFreeId and deleteAll
	 * all filter with it.
	 */
	private final String whereClause = "bookmark == 1 AND url is not null";

	/**
	 * Cursor column indices, refreshed by cursorInit; -1 means the provider has no such column,
	 * which is how the optional created and folder columns are skipped.
	 */
	private int INDEX_TITLE, INDEX_URL, INDEX_FAVICON, INDEX_CREATED, INDEX_ID,
			INDEX_VISITS, INDEX_FOLDER;

	DbUtil2(Context context) {
		super(context);

		// Starting at -1 makes created and folder count as absent until cursorInit has looked at
		// the real columns.
		INDEX_CREATED = -1;
		INDEX_FOLDER = -1;
	}

	@Override
	public void init(final Activity passedCaller, final ProgressDialog passedPd) {
		// Filed visits are restored only where visits drive the order.
		if (osVersion >= ECLAIR)
			restoreVisits(passedCaller, passedPd);
	}

	@Override
	public ArrayList<RecordExt> query(Activity passedCaller,
			ProgressDialog passedPd) {
		ArrayList<RecordExt> recordExtArray;

		// Any failure is logged and turns the result into null.
		try {
			Cursor cursor = cursorInit();

			// `remaining` counts down as rows are read, so generated values fall in cursor order;
			// with 3 rows the first gets 13 intervals, then 12, then 11, the +10 keeping the
			// lowest well above zero.
			int remaining = cursor.getCount();
			recordExtArray = new ArrayList<RecordExt>(
					remaining);

			HashMap<Long, byte[]> faviconHashMap = new HashMap<Long, byte[]>();
			Adler32 adler = new Adler32();
			while (cursor.moveToNext()) {
				long created, visits;
				long oldCreated;
				// Without a created column oldCreated is 0, so before ECLAIR every row gets a
				// generated created value.
				if (INDEX_CREATED >= 0)
					oldCreated = cursor.getLong(INDEX_CREATED);
				else
					oldCreated = 0;
				long oldVisits = cursor.getLong(INDEX_VISITS);

				if (osVersion < ECLAIR) {
					// version < 5
					//
					// use the stored created and visits
					visits = oldVisits;
					// generate values for missing created, if needed
					if (oldCreated == 0) {
						// Before ECLAIR only rows lacking created use up a step of `remaining`.
						created = TIME_INTERVAL * (remaining + 10);
						remaining--;
					} else {
						created = oldCreated;
					}
				} else {
					//
					// version >= 5
					//
					// generate values for created and visits
					visits = VISITS_INTERVAL * (remaining + 10);
					created = TIME_INTERVAL * (remaining + 10);
					remaining--;
				}
				String title = cursor.getString(INDEX_TITLE);
				String url = cursor.getString(INDEX_URL);

				// share identical favicons between records
				byte[] favicon = cursor.getBlob(INDEX_FAVICON);
				// The Adler32 checksum of the icon bytes is the map key; a later record reuses the
				// array first stored under the same checksum.
				if (null != favicon) {
					adler.reset();
					adler.update(favicon);
					long favKey = adler.getValue();
					byte[] sharedFavicon = faviconHashMap.get(favKey);
					if (null == sharedFavicon)
						faviconHashMap.put(favKey, favicon);
					else
						favicon = sharedFavicon;
				}

				RecordExt rec;
				if (INDEX_FOLDER >= 0) {
					rec = new RecordExt(title, url, created, visits,
							cursor.getLong(INDEX_ID), favicon,
							cursor.getLong(INDEX_FOLDER));
				} else {
					rec = new RecordExt(title, url, created, visits,
							cursor.getLong(INDEX_ID), favicon, 0);
				}

				// back it all up
				rec.oldCreated = oldCreated;
				rec.oldVisits = oldVisits;

				recordExtArray.add(rec);
			}
			cursor.close();

			// The generated visits and created values exist only in memory until this writes them
			// back.
			if (osVersion >= ECLAIR) // fix generated unique ids
			{
				updateVisitsAndIds(recordExtArray, passedCaller, passedPd);
			}
		} catch (Exception e) {
			Logger.e("DbUtil.query", e);
			recordExtArray = null;
		}

		return recordExtArray;
	}

	/*
	 * Write the generated visits and created values back to the bookmarks,
	 * and renumber the ids if they are not in descending order
	 */
	private void updateVisitsAndIds(ArrayList<RecordExt> recordExtArray,
			final Activity passedCaller, final ProgressDialog passedPd) {
		ContentValues values = new ContentValues();

		// New ids start above every existing id, plus the list size and a margin, and then count
		// down, so renumbered rows follow list order without reusing an id still in the table.
		long nextId = getMaxId()
				+ recordExtArray.size() + 1000;

		boolean idsGenerated = false;
		// The cursor sorts by visits then _id, both descending; if any id is larger than the one
		// before it (e.g. ids 9, 7, 8), every record is renumbered.
		if (recordExtArray.size() >= 2)
			for (int a = 1; a < recordExtArray.size(); a++)
				if (recordExtArray.get(a).id > recordExtArray.get(a - 1).id) {
					idsGenerated = true;
					break;
				}

		int progressCnt = 0;
		for (RecordExt rec : recordExtArray) {
			// A row is written when ids are renumbered, when created changed, or when visits drift
			// by more than 50; smaller visit drift alone is left as stored.
			if (idsGenerated
					|| (INDEX_CREATED >= 0 && rec.oldCreated != rec.created)
					|| Math.abs(rec.oldVisits - rec.visits) > 50) {
				values.clear();

				if (INDEX_FOLDER >= 0)
					values.put("folder", rec.folder);
				if (rec.oldVisits != rec.visits)
					values.put("visits", rec.visits);
				if (INDEX_CREATED >= 0 && rec.oldCreated != rec.created)
					values.put("created", rec.created);
				if (idsGenerated)
					values.put("_id", nextId);
				if (values.size() > 0)
					cr.update(
							ContentUris.withAppendedId(
									Browser.BOOKMARKS_URI, rec.id), values,
							null, null);

				// The update above still addressed the row by its old id, so the record only takes
				// the new id afterwards.
				if (idsGenerated)
					rec.id = nextId--;
				fileVisits(rec.title, rec.url, rec.visits);
			}

			// Progress moves by one for every second record, posted to the UI thread.
			if (passedCaller != null && passedPd != null)
				if (++progressCnt % 2 == 0)
					passedCaller.runOnUiThread(new Runnable() {
						public void run() {
							passedPd.incrementProgressBy(1);
						}
					});
		}
		// One commit covers all the visits filed in the loop.
		editor.commit();
	}

	/*
	 * Restore the visits of the bookmarks from the previously filed values
	 */
	private void restoreVisits(final Activity passedCaller,
			final ProgressDialog passedPd) {
		try {
			ContentValues values = new ContentValues();

			Cursor cursor = cursorInit();

			// The dialog's maximum is the full row count, although only every second row advances
			// it.
			final int maxVal = cursor.getCount();
			int progressCnt = 0;

			if (null != passedCaller && null != passedPd) {
				passedCaller.runOnUiThread(new Runnable() {
					public void run() {
						passedPd.setMax(maxVal);
						passedPd.setProgress(0);
						passedPd.show();
					}
				});
			}

			while (cursor.moveToNext()) {
				// The default of -1 means nothing was filed for this title and url.
				long visits = prefs.getLong(visitsKey(cursor.getString(INDEX_TITLE),
						cursor.getString(INDEX_URL)), -1);
				// The stored visits are replaced only when a filed value exists and differs from
				// them by more than 50.
				if (visits >= 0)
					if (Math.abs(visits - cursor.getLong(INDEX_VISITS)) > 50) {
						values.clear();
						values.put("visits", visits);
						cr.update(
								ContentUris.withAppendedId(
										Browser.BOOKMARKS_URI,
										cursor.getLong(INDEX_ID)), values, null,
								null);
					}

				if (null != passedCaller && null != passedPd) {
					if (++progressCnt % 2 == 0) {
						passedCaller.runOnUiThread(new Runnable() {
							public void run() {
								passedPd.incrementProgressBy(1);
							}
						});
					}
				}

			}
			cursor.close();
		} catch (Exception e) {
			Logger.e("DbUtil.restoreVisits", e);
		}
	}

	/* swap two bookmarks list view elements */
	@Override
	public boolean swap(ArrayList<RecordExt> recArray, int pos1, int pos2) {
		// Out-of-range positions or no resolver give false; an equal pair succeeds with no writes.
		if (cr == null || pos1 < 0 || pos2 < 0 || pos1 >= recArray.size()
				|| pos2 >= recArray.size())
			return false;

		if (pos1 == pos2)
			return true;

		long created1 = recArray.get(pos1).created;
		long created2 = recArray.get(pos2).created;
		long visits1 = recArray.get(pos1).visits;
		long visits2 = recArray.get(pos2).visits;
		long id1 = recArray.get(pos1).id;
		long id2 = recArray.get(pos2).id;

		// The rows trade ids through a temporary id above the maximum, so no two rows hold the
		// same _id at once. With id1=5, id2=8 and max 20: row 8 becomes 1020 with pos1's created
		// and visits, row 5 becomes 8 with pos2's values, then row 1020 becomes 5.
		long newId = getMaxId() + 1000;

		ContentValues values = new ContentValues();
		if (INDEX_CREATED >= 0)
			values.put("created", created1);
		values.put("visits", visits1);
		values.put("_id", newId);
		cr.update(ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id2),
				values, null, null);

		values.clear();
		if (INDEX_CREATED >= 0)
			values.put("created", created2);
		values.put("visits", visits2);
		values.put("_id", id2);
		cr.update(ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id1),
				values, null, null);

		values.clear();
		values.put("_id", id1);
		cr.update(ContentUris.withAppendedId(Browser.BOOKMARKS_URI, newId),
				values, null, null);

		// Visits are filed under each moved record's own title and url, matching the values its
		// row now holds.
		if (osVersion >= ECLAIR) {
			fileVisits(recArray.get(pos2).title, recArray.get(pos2).url,
					visits1);
			fileVisits(recArray.get(pos1).title, recArray.get(pos1).url,
					visits2);
			editor.commit();
		}

		// After the list entries trade places, each position gets back its old created, visits and
		// id, so position values stay in order while the records move.
		RecordExt tmp = recArray.get(pos1);
		recArray.set(pos1, recArray.get(pos2));
		recArray.set(pos2, tmp);

		recArray.get(pos1).created = created1;
		recArray.get(pos2).created = created2;
		recArray.get(pos1).visits = visits1;
		recArray.get(pos2).visits = visits2;
		recArray.get(pos1).id = id1;
		recArray.get(pos2).id = id2;

		return true;
	}

	/* move an item all the way to the top */
	@Override
	public int toTop(ArrayList<RecordExt> recArray, int pos) {
		// Position 0, an out-of-range position or a list under two entries gives -1.
		if (cr == null || recArray.size() < 2 || pos <= 0
				|| pos >= recArray.size())
			return -1;

		// handle the internal array data
		RecordExt rec = recArray.get(pos);
		rec.created = System.currentTimeMillis();
		// One interval above the top record's visits, together with an id above the maximum, puts
		// this row first under the visits-then-_id order.
		rec.visits = VISITS_INTERVAL + recArray.get(0).visits;
		long newId = getMaxId() + 1;

		// the provider row's new values
		ContentValues values = new ContentValues();
		if (INDEX_CREATED >= 0)
			values.put("created", rec.created);
		values.put("visits", rec.visits);
		values.put("_id", newId);

		// write them to the provider
		cr.update(
				ContentUris.withAppendedId(Browser.BOOKMARKS_URI, rec.id),
				values, null, null);

		// set new id
		rec.id = newId;

		// file the new visits, where they are kept
		if (osVersion >= ECLAIR) {
			fileVisits(recArray.get(pos).title, recArray.get(pos).url, rec.visits);
			editor.commit();
		}
		
		// handle the internal array data
		recArray.remove(pos);
		recArray.add(0, rec);

		// The moved record now sits at position 0.
		return 0;
	}

	/* move an item all the way to the bottom */
	@Override
	public int toBottom(ArrayList<RecordExt> recArray, int pos) {
		// The last position, an out-of-range position or a list under two entries gives -1.
		if (cr == null || pos < 0 || recArray.size() < 2
				|| pos >= recArray.size() - 1)
			return -1;

		// handle the internal array data
		RecordExt rec = recArray.get(pos);
		rec.created = recArray.get(recArray.size() - 1).created - 1000; 
		// Half the last record's visits, using integer division (301 gives 150); if that ties with
		// the last record, the lower id from getMinFreeId keeps this row after it.
		rec.visits = recArray.get(recArray.size() - 1).visits / 2;
		
		// The id comes from below the lowest bookmark id, so the row sorts last on _id as well.
		long newId = getMinFreeId();

		// the provider row's new values
		ContentValues values = new ContentValues();
		if (INDEX_CREATED >= 0)
			values.put("created", rec.created);
		values.put("visits", rec.visits);
		values.put("_id", newId);

		// write them to the provider
		cr.update(
				ContentUris.withAppendedId(Browser.BOOKMARKS_URI, rec.id),
				values, null, null);

		// set new id
		rec.id = newId;

		// file the new visits, where they are kept
		if (osVersion >= ECLAIR) {
			fileVisits(recArray.get(pos).title, recArray.get(pos).url, rec.visits);
			editor.commit();
		}
		
		// handle the internal array data
		recArray.remove(pos);
		recArray.add(rec);

		return recArray.size() - 1;
	}

	/* update the stored properties of a bookmark */
	@Override
	public boolean update(ArrayList<RecordExt> recArray, RecordExt bmRec,
			int pos) {
		if (cr == null)
			return false;

		// Changes reach the list only if exactly one provider row was updated.
		if (pos < 0 || pos >= recArray.size())
			return false;

		ContentValues values = new ContentValues();

		if (INDEX_CREATED >= 0)
			values.put("created", bmRec.created);
		values.put("visits", bmRec.visits);
		values.put("url", bmRec.url);
		values.put("title", bmRec.title);
		// An empty icon leaves the stored favicon unchanged; the icon array itself must not be
		// null.
		if (bmRec.icon.length > 0)
			values.put("favicon", bmRec.icon);
		if (INDEX_FOLDER >= 0)
			values.put("folder", bmRec.folder);

		if (1 != cr.update(ContentUris.withAppendedId(Browser.BOOKMARKS_URI,
				recArray.get(pos).id), values, null, null))
			return false;

		if (osVersion >= ECLAIR) {
			fileVisits(bmRec.title, bmRec.url, bmRec.visits);
			editor.commit();
		}

		recArray.set(pos, bmRec);
		return true;
	}

	/* delete a single bookmark */
	@Override
	public boolean delete(ArrayList<RecordExt> recArray, int pos) {
		if (cr == null)
			return false;

		if (pos < 0 || pos >= recArray.size())
			return false;
		if (1 != cr.delete(
				ContentUris.withAppendedId(Browser.BOOKMARKS_URI,
						recArray.get(pos).id), null, null)) {
			return false;
		}

		if (osVersion >= ECLAIR) {
			// The filed visits for the removed bookmark are dropped too, after the provider delete
			// succeeds.
			editor.remove(visitsKey(recArray.get(pos).title, recArray.get(pos).url));
			editor.commit();
		}

		recArray.remove(pos);

		return true;
	}

	/* add a bookmark and move it to the top */
	@Override
	public int add(ArrayList<RecordExt> recordExtArray, RecordExt rec) {
		ContentValues values = new ContentValues();
		values.put("title", rec.title);
		values.put("url", rec.url);
		values.put("bookmark", 1);
		Uri uri = cr.insert(Browser.BOOKMARKS_URI, values);
		// The new row's id is the last path segment of the inserted row's uri.
		rec.id = Long.parseLong(uri.getLastPathSegment());
		recordExtArray.add(rec);
		// The new record is appended first so that toTop can move it from the last position. A
		// lone record stays first, where toTop answers -1.
		int toPosition = toTop(recordExtArray, recordExtArray.size() - 1);
		return toPosition < 0 ? 0 : toPosition;
	}

	private Cursor cursorInit() {
		// before version 5 order by creation time, otherwise by visits and id
		String order = (osVersion < ECLAIR) ? "created DESC"
				: "visits DESC, _id DESC";

		// Each call refreshes the index fields from this cursor; callers must close it.
		final Cursor cursor = cr.query(Browser.BOOKMARKS_URI, getProjection(),
				whereClause, null, order);

		INDEX_TITLE = cursor.getColumnIndex("title");
		INDEX_URL = cursor.getColumnIndex("url");
		INDEX_FAVICON = cursor.getColumnIndex("favicon");
		INDEX_CREATED = cursor.getColumnIndex("created");
		INDEX_ID = cursor.getColumnIndex("_id");
		INDEX_VISITS = cursor.getColumnIndex("visits");
		INDEX_FOLDER = cursor.getColumnIndex("folder");

		return cursor;
	}

	@Override
	public ArrayList<RecordExt> getArrayToBackup(ArrayList<RecordExt> recArray) {
		// Without a list a fresh query runs, with no dialog or progress.
		if (recArray == null)
			return query(null, null);
		else
			return recArray;
	}

	private int deleteAll() {
		if (cr == null)
			return 0;

		// Every filed value is cleared, not only those of bookmark rows.
		if (osVersion >= ECLAIR) {
			editor.clear();
			editor.commit();
		}

		// Only rows matching whereClause are deleted; the count deleted is returned.
		return cr.delete(Browser.BOOKMARKS_URI, whereClause, null);
	}

	@Override
	public boolean alphaSort() {
		if (cr == null)
			return false;

		try {
			Cursor cursor = cursorInit();

			RecordExt[] re = new RecordExt[cursor.getCount()];
			int index = 0;
			while (cursor.moveToNext()) {
				re[index++] = new RecordExt(cursor.getString(INDEX_TITLE),
						cursor.getString(INDEX_URL), 0, 0,
						cursor.getLong(INDEX_ID), null, 0);
			}
			cursor.close();

			// Sorts by RecordExt's natural ordering.
			Arrays.sort(re);

			ContentValues values = new ContentValues();

			long nextId = getMaxId() + re.length + 1000;

			for (int a = 0; a < re.length; a++) {
				// Values fall with the index, so with 3 records they are 13, 12 and 11 intervals,
				// and ids fall alongside, keeping the sorted order under either cursor ordering.
				re[a].created = TIME_INTERVAL * (re.length + 10 - a);
				re[a].visits = VISITS_INTERVAL * (re.length + 10 - a);

				values.clear();
				if (INDEX_CREATED >= 0)
					values.put("created", re[a].created);
				values.put("visits", re[a].visits);
				values.put("_id", nextId--);
				cr.update(ContentUris.withAppendedId(Browser.BOOKMARKS_URI,
						re[a].id), values, null, null);
				if (osVersion >= ECLAIR)
					fileVisits(re[a].title, re[a].url, re[a].visits);
			}
			editor.commit();
		} catch (Exception e) {
			Logger.e("DbUtil.alphaSort", e);
			return false;
		}
		return true;
	}

	@Override
	public int restore(String filename) {
		ArrayList<RecordExt> recordExtArray = new ArrayList<RecordExt>();

		try {
			// Files recognised as backups go through readFile; everything else is read as HTML
			// into defaultFolder.
			if (isBackupFile(filename))
				recordExtArray = readFile(filename);
			else
				recordExtArray = HtmlUtil.readFile(filename, defaultFolder,
						false);

			int icnt = 0;
			// An empty read leaves the bookmarks untouched and returns 0; otherwise the count
			// inserted, or -1 on error.
			if (recordExtArray.size() > 0) {
				try {
					// delete all
					deleteAll();

					// upload new records
					icnt = 0;

					// Computed after deleteAll, so it counts only the rows that remain.
					long nextId = getMaxId()
							+ recordExtArray.size() + 1000;

					for (RecordExt rec : recordExtArray) {
						ContentValues values = new ContentValues();

						values.put("bookmark", "1");
						values.put("title", rec.title);
						values.put("url", rec.url);

						if (INDEX_CREATED >= 0)
							values.put("created", rec.created);
						values.put("visits", rec.visits);
						if (rec.icon.length > 0)
							values.put("favicon", rec.icon);
						if (INDEX_FOLDER >= 0)
							values.put("folder", rec.folder);

						// Explicit descending ids keep the restored list's order for the _id
						// tiebreak.
						values.put("_id", nextId--);

						cr.insert(Browser.BOOKMARKS_URI, values);

						icnt++;
						if (osVersion >= ECLAIR)
							fileVisits(rec.title, rec.url, rec.visits);
					}
					editor.commit();
				} catch (Exception e) {
					Logger.e("DbUtil.restore", e);
					return -1;
				}
			}
			return icnt;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Only stages the value; callers commit.
	 */
	private void fileVisits(String title, String url, long visits) {
		editor.putLong(visitsKey(title, url), visits);
	}

	/**
	 * The key visits are filed under: the title hash followed by the url hash, both as decimal text.
	 */
	private static String visitsKey(String title, String url) {
		// For title hash 12 and url hash -5 the key is "12-5".
		return "" + title.hashCode() + url.hashCode();
	}

	/**
	 * Scans all provider rows, not only bookmarks, returning 0 when there are none; it also
	 * overwrites INDEX_ID.
	 */
	private long getMaxId() {
		Cursor cursor = cr.query(Browser.BOOKMARKS_URI, getProjection(), null,
				null, "_id DESC");

		INDEX_ID = cursor.getColumnIndex("_id");

		long maxId = 0;
		if (cursor.moveToFirst()) 
			maxId = cursor.getLong(INDEX_ID);
		cursor.close();

		return maxId;
	}

	/* find the highest unused id below the lowest bookmark id */
	private long getMinFreeId() {
		
		// First finds the lowest bookmark id, then walks down the ids below it until one is
		// missing. With lowest 10 and rows 9, 8, 6 below it, the walk passes 9 and 8 and returns
		// 7.
		String order = "_id ASC";
		final Cursor cursor = cr.query(Browser.BOOKMARKS_URI,
				getProjection(), whereClause, null, order);

		INDEX_ID = cursor.getColumnIndex("_id");

		long id = 0;
		if (cursor.moveToFirst()) {
			id = cursor.getLong(INDEX_ID);
		}
		cursor.close();

		String newWhereClause = "_id < " + id;
		order = "_id DESC";
		final Cursor cur = cr.query(Browser.BOOKMARKS_URI,
				getProjection(), newWhereClause, null, order);

		// With no bookmark rows the walk starts from 0 and stays below it.
		id--;
		while (cur.moveToNext()) {
			if (id != cur.getLong(INDEX_ID)) 
				break;
			id--;
		}
		cur.close();
		
		return id;
	}

	@Override
	public String[] getProjection() {
		// The projection is built once and reused.
		if (cachedProjection != null)
			return cachedProjection;

		ArrayList<String> al = new ArrayList<String>();

		// The condition matches no row; the cursor is used only for its column names.
		Cursor cursor = cr.query(Browser.BOOKMARKS_URI, null, "0 == 1", null,
				null);
		if (null == cursor)
			Logger.e("getProjection", "cursor is null");
		else {
			// Only columns the provider actually has are listed, so missing ones later give -1
			// indices.
			addIfExist(cursor, "_id", al);
			addIfExist(cursor, "title", al);
			addIfExist(cursor, "url", al);
			addIfExist(cursor, "favicon", al);
			addIfExist(cursor, "created", al);
			addIfExist(cursor, "visits", al);
			addIfExist(cursor, "folder", al);
			cursor.close();

			cachedProjection = new String[al.size()];
			for (int a = 0; a < cachedProjection.length; a++)
				cachedProjection[a] = al.get(a);
			return cachedProjection;
		}

		// A failed query gives null and leaves the cache empty, so the next call tries again.
		return null;
	}
}
