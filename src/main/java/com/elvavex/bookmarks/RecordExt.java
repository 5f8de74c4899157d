/*
 * Extends a bookmark with list and storage data such as id, folder, parent, position, depth and
 * counters, plus a small Bitmap decoded from the icon on request. Each constructor fills a
 * different set of fields, and the rest keep their defaults.
 */
package com.elvavex.bookmarks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Comparator;

public class RecordExt extends Record {
	private static final long serialVersionUID = 2431173860203723046L;
	
	/**
	 * Shared by all instances and changed on every decode, so getBitmap uses it only while holding
	 * its lock.
	 */
	private static BitmapFactory.Options opt = new BitmapFactory.Options();
	
	public long id;
	public long folder;
	protected long created;
	protected long visits;
	protected long oldCreated = -1;
	protected long oldVisits = -1;
	
	public Bitmap bm = null;
	public long position;
	public long oldPosition = -1;
	public long parent = -1;
	public boolean isFolder = false;
	public int parentIndex = -1;
	public int depth = 0;

	public RecordExt(Record r, long _folder) {
		title = r.title;
		url = r.url;
		icon = r.icon;
		folder = _folder;
	}
	
	public RecordExt(String _title, String _url, long _created, long _visits, long _id, byte[] _icon, long _folder) {
		title = _title;
		url = _url;
		created = _created;
		visits = _visits;
		id = _id;
		folder = _folder;
		if (_icon == null) {
			icon = new byte[0];
		}
		else {
			icon = _icon;
		}
	}
	
	public RecordExt(String _title, String _url, long _id, byte[] _icon, long _folder, long _parent, long _position) {
		title = _title;
		url = _url;
		position = _position;
		parent = _parent;
		id = _id;
		folder = _folder;
		if (_icon == null) {
			icon = new byte[0];
		}
		else {
			icon = _icon;
		}
		// Marks the entry as a folder only when folder is 1 and it has a parent.
		isFolder = (folder == 1 && parent != -1);
	}
	
	@Override
	public String toString() {
		return title + "/" + id + "/" + position + "/" + created + "/" + visits + "/" + url;
	}

	public void setBitmap() {
		if (icon != null && icon.length != 0) {
			bm = getBitmap(icon, 0, icon.length);
		}
		else {
			bm = null;
		}
	}
	
	private Bitmap getBitmap(byte[] data, int offset, int length) {
		synchronized (opt) {
		    if (opt.inTempStorage == null) {
	            opt.inTempStorage = new byte[16 * 1024];
	        }
			
        	// The first decode reads only the image size. The second uses a power-of-two sample so
        	// the larger side ends up at 16 px or less: 64 px gives sample 4 and 16 px, and 100 px
        	// gives 8 and about 12 px. Negative bounds skip the second decode and return null.
        	opt.inSampleSize = 1;
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, offset, length, opt);

            Bitmap bm = null;
            if (opt.outWidth >= 0 && opt.outHeight >= 0) {
            	// scale down to roughly 16 px
            	int dim = Math.max(opt.outWidth, opt.outHeight);
            	int sample = 1;
            	while (dim > 16) {
            		sample *= 2;
            		dim /= 2;
            	}
            	opt.inSampleSize = sample;
            	opt.inJustDecodeBounds = false;
            	
            	bm = BitmapFactory.decodeByteArray(data, offset, length, opt);
            }
            
            return bm;
		}
	}

	public static class IdComparator implements Comparator<RecordExt> {
		@Override
		public int compare(RecordExt r1, RecordExt r2) {
			// Sorts by id in descending order.
			return (r1.id > r2.id) ? -1 : (r1.id < r2.id) ? 1 : 0;
		}
	}
}
