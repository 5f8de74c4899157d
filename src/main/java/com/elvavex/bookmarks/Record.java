/*
 * Holds a bookmark's title, URL and icon bytes. Bookmarks are ordered by title, ignoring case.
 * When titles match ignoring case or are both null, the URL decides. A null title or URL sorts
 * before a non-null one.
 */
package com.elvavex.bookmarks;

import java.io.Serializable;

public class Record implements Comparable<Record>, Serializable {
	static final long serialVersionUID = 467432468L;
	public String title;
	public String url;
	public byte[] icon;
	
	@Override
	public int compareTo(Record another) {
		int res = 0;
		boolean compareLinks = title == null && another.title == null;
		if (!compareLinks && title != null && another.title != null) {
			compareLinks = title.equalsIgnoreCase(another.title);
		}
		
		if (compareLinks) {
			if (url == null && another.url == null) {
				res = 0;
			}
			else if (url == null) {
				res = -1;
			}
			else if (another.url == null) {
				res = 1;
			}
			else {
				res = url.compareToIgnoreCase(another.url);
			}
		}
		else {
			if (title == null) {
				res = -1;
			}
			else if (another.title == null) {
				res = 1;
			}
			else {
				res = title.compareToIgnoreCase(another.title);
			}
		}
		
		return res;
	}
	
}
