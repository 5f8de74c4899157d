/*
 * Sorts files so that names starting with '2' come first, in reverse name order among themselves.
 * All other names follow in ascending order, which puts timestamped backups newest first.
 */
package com.elvavex.bookmarks;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File f1, File f2) {
    	String fname1 = f1.getName();
    	String fname2 = f2.getName();

		int r = 0;
    	if (fname1.charAt(0) == '2' && fname2.charAt(0) != '2') {
    		r = -1;
    	}
    	else if (fname1.charAt(0) != '2' && fname2.charAt(0) == '2') {
    		r = 1;
    	}
    	else {
		    r = fname1.compareTo(fname2);
		    if (fname1.charAt(0) == '2') {
		    	r = -r;
		    }
    	}
    	return r;
    }
}
