/*
 * Finds bookmark backup files in a directory and manages the automatic ones. getBackupFiles
 * returns them in FileComparator order. purgeAutoBackupFiles and alreadyExists both walk that
 * order and only look at names containing _auto.
 */
package com.elvavex.bookmarks;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Adler32;

public class FileUtil {
	public static ArrayList<File> getBackupFiles(String dir) {
		ArrayList<File> list = new ArrayList<File>();
    	
    	File base = new File(dir);
    	File[] files = base.listFiles();
    	// listFiles returns null when the directory is missing or unreadable, and the result is
    	// then an empty list.
    	if (files != null) {
    		Arrays.sort(files, new FileComparator());  
    		for (File file : files) {
    			if (!file.isFile()) {
    				continue;
    			}
    			if (HtmlUtil.isHtmlfile(file.getAbsolutePath()) || DbUtil.isBackupFile(file.getAbsolutePath())) {
    				list.add(file);
    			}
    		}
    	}
    	return list;
	}
	
	public static String getDefaultBackupDir() {
		String dir = "/sdcard";
		try {
			dir = Environment.getExternalStorageDirectory().getPath();
		}
		catch (Exception e) {
		}
		return dir + "/BookmarkSB";
	}
	
	public static void purgeAutoBackupFiles(String path, int maxRemaining) {
		ArrayList<File> files = getBackupFiles(path);
    	
    	int cnt = 0;
		for (File f : files) {
			if (!f.getName().contains("_auto.")) {
				continue;
			}
			cnt++;
			// The list is ordered newest first, so the first maxRemaining automatic backups are
			// kept; with 3, the fourth and later ones are deleted.
			if (cnt > maxRemaining) {
				f.delete();
			}
		}
	}
	
	/**
	 * Compares only automatic backups of exactly the same length. The checksum of fileToMatch is
	 * computed once, at the first such candidate; if that fails, false is returned. A candidate
	 * that cannot be read is skipped.
	 */
	public static boolean alreadyExists(String path, File fileToMatch) {
		boolean alreadyExists = false;
		int len = (int) fileToMatch.length();
		long code1 = 0;
		boolean code1Calculated = false;
		
		ArrayList<File> files = getBackupFiles(path);
    	
		for (File f : files) {
			if (!f.getName().contains("_auto.")) {
				continue;
			}
			if (f.length() != len) {
				continue;
			}
			if (!code1Calculated) {
				try {
					code1 = adler32(fileToMatch);
					code1Calculated = true;
				} catch (IOException e) {
					return alreadyExists;
				}
			}
			try {
				if (adler32(f) == code1) {
					alreadyExists = true;
					break;
				}
			} catch (IOException e1) {
				
			}
		}
		return alreadyExists;
	}
	
    /**
     * Any read failure is thrown again as an IOException with the same message, and the stream is
     * closed either way.
     */
    private static long adler32(File f) throws IOException {
		Adler32 a32 = new Adler32();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			byte[] bufferSrc = new byte[(int) f.length()];
			fis.read(bufferSrc);
			
			a32.update(bufferSrc);
			return a32.getValue();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		finally {
			if (fis != null) fis.close();
		}
    }
}
