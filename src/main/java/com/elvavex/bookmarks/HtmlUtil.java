/*
 * Reads and writes bookmark files in the HTML list layout built from DL, DT, H3 and A tags.
 * readFile scans such a file into a flat list of RecordExt entries, where parentIndex points to
 * the folder's index in that list. backup writes a list in the same layout, driven by each entry's
 * depth. For automatic backups, backup uses FileUtil to discard duplicates and keep only the
 * newest few.
 */
package com.elvavex.bookmarks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.elvavex.tools.Base64;
import com.elvavex.tools.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class HtmlUtil {
	
	/**
	 * Matches only these four suffixes, case-sensitively, so a name ending in .Html is not taken
	 * as HTML.
	 */
	public static boolean isHtmlfile(String extName) {
		return extName.endsWith(".htm") ||
				extName.endsWith(".html") ||
				extName.endsWith(".HTML") ||
				extName.endsWith(".HTM");
	}
	
	private static String fileAsString(String source) throws IOException {
		FileInputStream fis = new FileInputStream(source);
		try {
			byte[] buffer = new byte[(int) new File(source).length()];
			fis.read(buffer);
			return new String(buffer, "UTF-8");
		} finally {
			fis.close();
		}
	}
	
	/**
	 * Entries come out in document order, each folder before its contents. When getFolders is
	 * false, folder headers and closing tags are never searched for, so only links come back and
	 * their parentIndex stays -1. Any exception is logged and ends the scan, and what was parsed
	 * so far is returned.
	 */
	public static ArrayList<RecordExt> readFile(String source, int defaultFolderId, boolean getFolders) {
		ArrayList<RecordExt> array = new ArrayList<RecordExt>();
		HashMap<Integer, byte[]> iconHash = new HashMap<Integer, byte[]>();
		
		 try {
			// Stack of list indices of the open folders, with activeFolderId as its top. Slot 0
			// holds -1 for the top level, so 64 slots fit 63 nested folders.
			int activeFolderIds[] = new int[64];
			activeFolderIds[0] = -1;
			int activeFolderId = 0;
			
			String file = fileAsString(source);
			
			int p = file.indexOf("<DL><p>");
			if (p < 0) {
				throw new Exception("not bookmarks");
			}
			
			boolean folderScan = false;
			
			final int pMax = Integer.MAX_VALUE;
			
			int pFolder = pMax;
			p += "<DL><p>".length();
			int pLeaf = pMax;
			int pDown = pMax;
			
			// Each pass finds the next link, folder header and folder end after p and handles
			// whichever comes first. A tag that is not found counts as pMax, so it never wins.
			// Closing tags alone do not keep the loop going.
			while (true) {
				pLeaf = file.indexOf("<DT><A HREF", p);
				if (pLeaf < 0) {
					pLeaf = pMax;
				}
				
				if (getFolders) {
					folderScan = true;
					pFolder = file.indexOf("<DT><H3", p);
					if (pFolder < 0) {
						pFolder = pMax;
					}
					
					pDown = file.indexOf("</DL><p>", p);
					if (pDown < 0) {
						pDown = pMax;
					}
				}
				
				if (pFolder == pMax && pLeaf == pMax) {
					break;
				}
				
				// folder header
				if (pFolder < pLeaf && pFolder < pDown) {
					p = pFolder + "<DT><H3".length();
					if (folderScan) {
						p = file.indexOf('>', p);
						if (p < 0) {
							break;
						}
						int pTitleStart = p + 1;
						p = file.indexOf("</H3>", p);
						if (p < 0) {
							break;
						}
						int pTitleFinish = p;
						p += "</H3>".length();
						
						Record r = new Record();
						r.icon = new byte[0];
						SpannableStringBuilder stringBuilder = (SpannableStringBuilder) Html.fromHtml(file.substring(pTitleStart, pTitleFinish));
						r.title = stringBuilder.toString().trim();
						if (r.title.endsWith(".URL")) {
							r.title = (String) r.title.subSequence(0, r.title.length() - 4);
						}
						
						RecordExt rxFolder = new RecordExt(r, 1);
						rxFolder.isFolder = true;
						// The folder goes under the current top of the stack, then its own index
						// is pushed so that the following entries belong to it.
						rxFolder.parentIndex = activeFolderIds[activeFolderId];
						
						array.add(rxFolder);
						activeFolderId++;
						activeFolderIds[activeFolderId] = array.size() - 1;
					}
					
					continue;
				}
				
				// end of folder
				if (pDown < pLeaf) {
					if (folderScan) {
						activeFolderId--;
					}
					p = pDown + "</DL><p>".length();
					continue;
				}
				
				// bookmark
				p = pLeaf + "<DT><A HREF".length();
				// The raw text from the tag start through </A> is parsed as HTML, and the link is
				// kept only if it yields exactly one URL span.
				int pLinkPart = file.indexOf("</A>", p);
				if (pLinkPart < 0) {
					break;
				}
				p = pLinkPart + "</A>".length();
				String link = file.substring(pLeaf, p);
				
				SpannableStringBuilder stringBuilder = (SpannableStringBuilder) Html.fromHtml(link);
				URLSpan[] urls = stringBuilder.getSpans(0, link.length(), URLSpan.class);
				if (urls.length == 1) {
					Record r = new Record();
					r.url = urls[0].getURL().trim();
					
					int posStart;
					posStart = link.lastIndexOf("</A>");
					if (posStart != -1) {
						// The title is the text between the last '>' before </A> and the </A>
						// itself, decoded, trimmed, and with any trailing .URL removed.
						posStart = link.lastIndexOf(">", posStart);
						if (posStart != -1) {
							posStart++;
							stringBuilder = (SpannableStringBuilder) Html.fromHtml(link.substring(posStart, link.lastIndexOf("</A>")));
							r.title = stringBuilder.toString().trim();
							if (r.title.endsWith(".URL")) {
								r.title = (String) r.title.subSequence(0, r.title.length() - 4);
							}
							
							posStart = link.indexOf("ICON=\"data:image/png;base64,");
							if (posStart != -1) {
								posStart += "ICON=\"data:image/png;base64,".length();
								int posFinish  = link.indexOf("\"", posStart);
								if (posFinish != -1) {
									try {
										String iconString = link.substring(posStart, posFinish);
										// Decoded icons are cached by the hash of their encoded
										// text. Repeated icons in one file are decoded once and
										// share one byte array.
										int iconKey = iconString.hashCode();
										r.icon = iconHash.get(iconKey);
										if (r.icon == null) {
											r.icon = Base64.decode(iconString);
											if (r.icon != null) {
												iconHash.put(iconKey, r.icon);
											}
										}
									}
									catch (Exception ee) {
										Logger.e("HtmlUtil.readFile", ee);
									}
								}
							}
							// Links without a usable icon get an empty array, which backup treats
							// as having no icon.
							if (r.icon == null) {
								r.icon = new byte[0];
							}
							
							RecordExt rx = new RecordExt(r, defaultFolderId);
							rx.isFolder = false;
							if (folderScan) {
								rx.parentIndex = activeFolderIds[activeFolderId];
							}
							
							array.add(rx);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.e("HtmlUtil.readFile", e);
		}

		// Earlier entries get larger created and visits values; with three entries they get 13, 12
		// and 11 times the interval.
		for (int i = 0; i < array.size(); i++) {
			array.get(i).created = DbUtil.TIME_INTERVAL * (array.size() + 10 - i);
			array.get(i).visits = DbUtil.VISITS_INTERVAL * (array.size() + 10 - i);
		}
			
		return array;
	}
	
	/**
	 * Returns the number of links written, not counting folders, or -1 on any error or failed
	 * rename. Entries must be in the order readFile produces, with depth set, because closing tags
	 * are written only when depth drops.
	 */
	public static synchronized int backup(Context ctx, ArrayList<RecordExt> array, boolean isAutoBackup) {
		int processedNumber = 0;
		
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String folder = prefs.getString("dir", FileUtil.getDefaultBackupDir());
		
		String destName;
		GregorianCalendar gCalendar = new GregorianCalendar();

		// Automatic names stop at minutes and end in _auto, the marker FileUtil uses to find them.
		// Manual names include seconds.
		if (isAutoBackup) {
			destName = String.format("%s/%04d-%02d-%02d_%02d-%02d_auto.html",
					folder,
					gCalendar.get(Calendar.YEAR),
					gCalendar.get(Calendar.MONTH) + 1,
					gCalendar.get(Calendar.DAY_OF_MONTH),
					gCalendar.get(Calendar.HOUR_OF_DAY),
					gCalendar.get(Calendar.MINUTE));
		}
		else {
			destName = String.format("%s/%04d-%02d-%02d_%02d-%02d-%02d.html",
					folder,
					gCalendar.get(Calendar.YEAR),
					gCalendar.get(Calendar.MONTH) + 1,
					gCalendar.get(Calendar.DAY_OF_MONTH),
					gCalendar.get(Calendar.HOUR_OF_DAY),
					gCalendar.get(Calendar.MINUTE),
					gCalendar.get(Calendar.SECOND));
		}
		
        FileOutputStream fos = null;
        try {
        	File f;
        	// An automatic backup is first written to a temporary file named after the package.
        	// This lets it be compared with existing backups before it gets its real name.
        	if (isAutoBackup) {
        		f = new File(folder + "/" + ctx.getPackageName() + ".tmp");
        	}
        	else {
        		f = new File(destName);
        	}
        	File dir = f.getParentFile();
        	if (dir != null) {
        		dir.mkdirs();
        	}

			fos = new FileOutputStream(f);
			
			writeLine(fos, "<!DOCTYPE NETSCAPE-Bookmark-file-1>");
			writeLine(fos, "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">");
			writeLine(fos, "<TITLE>Bookmarks</TITLE>");
			writeLine(fos, "<H1>Bookmarks</H1>");
			writeLine(fos, "<DL><p>");
			writeLine(fos, "<HR>");
			writeLine(fos, "<HR>");

			int level = 0;
			for (RecordExt r : array) {
				// level counts the open folder lists. For example, a folder at depth 0 sets level
				// to 1; a link at depth 1 closes nothing; a following link at depth 0 closes one
				// list first.
				while (r.depth < level) {
					writeLine(fos, "</DL><p>");
					level--;
				}
				
				if (r.isFolder) {
					writeString(fos, "<DT><H3>");
					writeString(fos, TextUtils.htmlEncode(r.title));
					writeLine(fos, "</H3>");
					writeLine(fos, "<DL><p>");
					level = r.depth + 1;
					continue;
				}

				writeString(fos, "<DT><A HREF=\"");
				writeString(fos, TextUtils.htmlEncode(r.url));
				writeString(fos, "\"");
				if (r.icon.length > 0) {
					writeString(fos, " ICON=\"data:image/png;base64,");
					writeString(fos, Base64.encodeBytes(r.icon));
					writeString(fos, "\"");
				}
				writeString(fos, ">");
				writeString(fos, TextUtils.htmlEncode(r.title));
				writeLine(fos, "</A>");
				processedNumber++;
			}
			// Closes folders still open after the last entry, then the outer list opened in the
			// header.
			while (0 < level) {
				writeLine(fos, "</DL><p>");
				level--;
			}

			writeLine(fos, "</DL><p>");
			
			fos.flush();
			fos.close();
			
        	if (isAutoBackup) {
        		// A byte-identical automatic backup already exists, so the new one is deleted, but
        		// the return value still counts the links written.
        		if (FileUtil.alreadyExists(folder, f)) {
        			f.delete();
        		}
        		else {
					if (!f.renameTo(new File(destName))) {
						processedNumber = -1;
						f.delete();
					}
        			FileUtil.purgeAutoBackupFiles(folder, 3);
        		}
        	}
        } catch (Exception e) {
        	processedNumber = -1;
			e.printStackTrace();
		} finally {
			// also after a failed write
			try { if (fos != null) fos.close(); }
			catch (IOException e) { }
		}
		
		return processedNumber;
	}

	private static void writeString(OutputStream fos, String str) throws Exception {
		fos.write(str.getBytes("UTF-8"));
	}
	
	private static void writeLine(OutputStream fos, String str) throws Exception {
		writeString(fos, str);
		fos.write(new byte[] {0x0D, 0x0A});
	}
}
