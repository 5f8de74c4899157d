package com.elvavex.bookmarks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.elvavex.tools.Logger;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for provider-specific storage. Unimplemented operations log and return null, false, -1 or
 * 0.
 */
public abstract class DbUtil {
	/**
	 * 1,000,000; visits step 10,000; positions step 100.
	 */
	static final long TIME_INTERVAL = 1000*1000;
	static final long VISITS_INTERVAL = TIME_INTERVAL / 100;
	static final long POSITIONS_INTERVAL = VISITS_INTERVAL / 100;
	
	static String[] cachedProjection = null;
	private static Set<String> backupClasses = null;
	int defaultFolder = 0;
	
	protected DbUtil(Context context) {
		defaultFolder = getDefaultFolder(context);
		// Build.VERSION.SDK is the API level as a string.
		osVersion = Integer.parseInt(Build.VERSION.SDK);
		cr = context.getContentResolver();
		prefs = context.getSharedPreferences("order", Context.MODE_PRIVATE);
        editor = prefs.edit();
	}
	
	//Prepares the implementation before use
	public void init(Activity act, ProgressDialog progress) {  }
	
	//Does the implementation support folders ?
	public boolean supportsFolders() { return false; }
	
	//get all the records in an ArrayList of bookmarks and folders
	public ArrayList<RecordExt> query(Activity act, ProgressDialog progress) { 
		Logger.e("DbUtil.query", "not implemented");
		return null; 
	}
	
	//swap two records
	public boolean swap(ArrayList<RecordExt> array, int posA, int posB) { 
		Logger.e("DbUtil.swap", "not implemented");
		return false; 
	}
	
	//Move a record to the top of the list
	public int toTop(ArrayList<RecordExt> array, int pos)  {
		Logger.e("DbUtil.toTop", "not implemented");
		return -1; 
	}
	
	//Move a record to the bottom of the list
	public int toBottom(ArrayList<RecordExt> array, int pos)  {
		Logger.e("DbUtil.toBottom", "not implemented");
		return -1; 
	}
	
	//add a record to the database
	public int add(ArrayList<RecordExt> array, RecordExt r) { 
		Logger.e("DbUtil.add", "not implemented");
		return -1; 
	}
	
	//Change the parent folder
	public boolean changeFolder(ArrayList<RecordExt> array, int pos, long parentId) {
		Logger.e("DbUtil.changeFolder", "not implemented");
		return false; 
	}
	
	//updates the database for the record at array[pos]
	public boolean update(ArrayList<RecordExt> array, RecordExt b,  int pos) { 
		Logger.e("DbUtil.update", "not implemented");
		return false; 
	}
	
	//delete the record at array[pos]
	public boolean delete(ArrayList<RecordExt> array, int pos) {
		Logger.e("DbUtil.delete", "not implemented");
		return false; 
	}
	
	//Resets the position fields to the alphabetical order
	public boolean alphaSort() { 
		Logger.e("DbUtil.alphaSort", "not implemented");
		return false; 
	}
	
	//It reads data from file and assigns to each bookmark an incremental
	//date value and a visits count value in order to assign correct positions
	//based on these fields (created, visits)
	ArrayList<RecordExt> readFile(String path) throws Exception {
    	FileInputStream fis = new FileInputStream(path);
    	ObjectInputStream ois = openBackupStream(fis);
    	ArrayList<RecordExt> array = new ArrayList<RecordExt>();
    	
    	try {
    		// The file is a bare sequence of Record objects with no count, so EOF marks the end.
    		while(true)
    			array.add(new RecordExt(((Record) ois.readObject()), defaultFolder));
    	} catch(EOFException e) {
    		for(int i=0; i < array.size(); i++) {
    			// Values fall with index so file order survives a descending sort. For 3 records:
    			// i=0 gets created 13,000,000 and visits 130,000; i=2 gets 11,000,000 and 110,000.
    			array.get(i).created = TIME_INTERVAL * (array.size() + 10 - i);
    			array.get(i).visits = VISITS_INTERVAL * (array.size() + 10 - i);
    		}
    		
    		return array;
    	} finally {
    		// also when a read fails with another error
    		ois.close();
    	}
    }
	
	//Checks whether the file holds a readable backup record
	public static boolean isBackupFile(String path) {
    	boolean backupFile = true;
		FileInputStream fis;
		
		try			{ fis = new FileInputStream(path); }
		catch(Exception e) {  return false; }
		
		ObjectInputStream ois;
		try						{ ois = openBackupStream(fis); }
		catch(Exception e) {
			try { fis.close(); }
			catch(Exception ee) { }
			
			return false;
		}
		
		try {
   			// Only the first object is checked. A non-Record object or a disallowed class makes
   			// this false.
   			new RecordExt(((Record) ois.readObject()), 0L);
   		} catch(Exception e) {
   			backupFile = false;
   		} finally {
   			try { ois.close(); }
   			catch(Exception ex1) { ; }
   		}

		return backupFile;
    }
	
	//Opens a stream that only resolves the classes a backup record is made of
	private static ObjectInputStream openBackupStream(InputStream in) throws IOException {
		// Classes are checked by name before instantiation. Anything outside the classes reachable
		// from Record's serializable fields is rejected.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if(!getBackupClasses().contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "not part of a backup record");
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Built once. Synchronized because the auto backup thread and the UI may both read backups.
	 */
	private static synchronized Set<String> getBackupClasses() {
		if(backupClasses == null) {
			Set<String> names = new HashSet<String>();
			addBackupClass(Record.class, names);
			backupClasses = names;
		}
		return backupClasses;
	}
	
	private static void addBackupClass(Class<?> cls, Set<String> names) {
		// names.add returning false stops on a class already seen, which ends cycles. Primitives
		// need no resolving. Only declared field types are added, so a field holding a subclass
		// instance is rejected.
		while(cls != null && !cls.isPrimitive() && names.add(cls.getName())) {
			if(cls.isArray()) {
				cls = cls.getComponentType();
				continue;
			}
			// lookup is null for non-serializable classes; their superclasses are still walked.
			ObjectStreamClass osc = ObjectStreamClass.lookup(cls);
			if(osc != null)
				for(ObjectStreamField f : osc.getFields())
					addBackupClass(f.getType(), names);
			cls = cls.getSuperclass();
		}
	}
	
	//Create Bookmark records from the backup file, add them to the Dbase
	//and returns the number of restored records
	public int restore(String path) {
		Logger.e("DbUtil.restore", "not implemented");
		return 0;
	}
	
	public ArrayList<RecordExt> getArrayToBackup(ArrayList<RecordExt> arrayDBase) {
		Logger.e("DbUtil.getArrayToBackup", "not implemented");
		return null;
	}
	
	public int getDefaultFolder(Context ctx) {
		int result = 0;
		try {
			WindowManager w = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display d = w.getDefaultDisplay();
			int width = d.getWidth();
		    int height = d.getHeight();
		    
		    // Only a display whose width plus height is 1624 px gets folder 1; all others, and any
		    // failure, get 0.
		    if(width+height == 1624) result = 1;
		    
		} catch(Exception e) {
			Logger.e("DbUtil.getDefaultFolder", e);
		}
		
		return result;
	}
		
	@Override public Object clone() throws CloneNotSupportedException { throw new CloneNotSupportedException(); }
	
	public String[] getProjection() { 
		return null;
	}
	
	/**
	 * Adds colName only when the cursor has that column. A null cursor leaves cols unchanged.
	 */
	protected void addIfExist(Cursor c, String colName, ArrayList<String> cols) {
		if(c == null) {
			Logger.e("DbUtil.addIfExist", "cursor is null");
			return;
		}
		
		if(c.getColumnIndex(colName) >= 0) {
			Logger.i("column found", colName);
			cols.add(colName);
		}
	}
	
	final String FOLDER = "folder";
	final String PARENT = "parent";
	final String POSITION = "position";
	final String DIRTY = "dirty";
	final String MODIFIED = "modified";
	final String ACCOUNT_NAME = "account_name";
	final String ACCOUNT_TYPE = "account_type";
	/**
	 * API level compared with osVersion.
	 */
	final int ECLAIR = 5;
	public long currentFolderId = -1;
	int osVersion;
	ContentResolver cr;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
}
