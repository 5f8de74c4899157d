/*
 * Shows the bookmarks of one folder from a DbUtil-backed store in a list. From that list the user
 * can open, edit, delete, move, reorder and add bookmarks and folders, and can back them up to or
 * restore them from files in a chosen directory. Each store operation runs on a new worker thread
 * behind a ProgressDialog, then hands its result back through runOnUiThread, where `array` and its
 * BookmarkAdapter are replaced or refilled. The shown folder is dbUtil.currentFolderId, and
 * folderStack holds the ids that Back returns to. Numbered dialogs are built in onCreateDialog and
 * removed after each use, so every showDialog rebuilds them from current fields such as
 * longSelected, processedNumber and backupFiles.
 */
package com.elvavex.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvavex.tools.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * <p>Description: Bookmark list main class</p>
 */
public class Bookmarks extends AppCompatActivity {

	/**
	 * Options menu item ids. MENU_ADD_BM and MENU_ADD_FOLDER use FIRST+8 and FIRST+9 so that all
	 * ten ids differ; those two are only added as entries of the add submenu.
	 */
	static final int MENU_SAVE  = Menu.FIRST;
	static final int MENU_LOAD  = Menu.FIRST+1;
	static final int MENU_SORT  = Menu.FIRST+2;
	static final int MENU_ADD  = Menu.FIRST+3;
	static final int MENU_ADD_BM = Menu.FIRST+8;
	static final int MENU_ADD_FOLDER = Menu.FIRST+9;
	static final int MENU_PREF  = Menu.FIRST+4;
	static final int MENU_MORE  = Menu.FIRST+5;
	static final int MENU_APPS = Menu.FIRST+6;
	static final int MENU_HELP  = Menu.FIRST+7;

	// Dialog
	private static final int BACKUP_RESULT_DIALOG = 1;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each value must stay distinct or
	 * one case would shadow another.
	 */
	private static final int RESTORE_RESULT_DIALOG = 2;
	private static final int CONFIRM_RESTORE_DIALOG = 3;
	private static final int CHOOSE_DIALOG = 4;
	private static final int EDIT_DIALOG = 5;
	private static final int CONFIRM_DELETE_BOOKMARK_DIALOG = 6;
	private static final int CONFIRM_DELETE_FILE_DIALOG = 7;
	private static final int LOAD_ERROR_DIALOG = 8;
	private static final int SETTINGS_DIALOG = 9;
	private static final int DB_ERROR_DIALOG = 10;
	private static final int CREATE_BM_DIALOG = 11;
	private static final int CREATE_FOLDER_DIALOG = 12;
	private static final int MOVE_DIALOG = 13;

	
	/**
	 * Count returned by the last backup or restore; the result dialogs treat any negative value as
	 * failure. It is kept in the saved instance state so a recreated result dialog shows the same
	 * outcome.
	 */
	private int processedNumber = -1;
	
	/**
	 * Record of the last long-pressed row, which the choose, edit, move and delete dialogs and
	 * asyncDelete/asyncMove act on; onCreate rebuilds it from the saved state.
	 */
	private RecordExt longSelected;
	private ListView blv;
	/**
	 * File list inside the restore dialog; it stays null until that dialog is first built, and the
	 * file delete handler checks for that.
	 */
	private ListView flv;

    private ImageButton buttonUp, buttonDown;
	private Application app;
    private DisplayMetrics metrics;
	/**
	 * Rows of the current folder as shown by blv's adapter. Delete, add, move, top and bottom hand
	 * a copy to the worker and refill this list from it on the UI thread; asyncUp and asyncDown
	 * pass it to dbUtil.swap as is.
	 */
	private ArrayList<RecordExt> array;
	/**
	 * Both refer to this activity, captured so the anonymous Runnables and listeners can pass it
	 * on.
	 */
	private Activity act = this;
	private Context ctx = this;

	/**
	 * Each async operation stores the dialog it shows here, and its worker dismisses the one found
	 * here when it ends.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Backup files of backupDir. MENU_LOAD fills it before showing the restore dialog, and that
	 * dialog only scans again if it is still null.
	 */
	private ArrayList<File> backupFiles;
	private String backupDir = FileUtil.getDefaultBackupDir();
	/**
	 * File that OK in the restore dialog loads; fileToDelete is the file named in the delete
	 * confirmation.
	 */
	private File fileToRestore;
	private File fileToDelete;
	private DbUtil dbUtil;
	/**
	 * Folder ids to go back to, one per level entered; -1 is pushed when a folder is opened from
	 * the top level.
	 */
	private Stack <Long> folderStack = new Stack <Long> ();
	private boolean autoBackup = false;
	/**
	 * Copy of the last ACTION_UP on the bookmark list; the item click listener reads its x
	 * position and then clears it.
	 */
	private MotionEvent lastUpEvent;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Read before any dialog or alarm setup so backupDir and autoBackup hold the stored
		// values.
		loadPrefs();

        setContentView(R.layout.main);

        // ads
        AdView mAdView = (AdView) findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // buttons
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        buttonUp = (ImageButton) findViewById(R.id.Button01);
        buttonUp.setOnClickListener(mButtonUpListener);
        buttonUp.setOnLongClickListener(mButtonTopListener);
        buttonUp.setImageResource(R.drawable.up);

        buttonDown = (ImageButton) findViewById(R.id.Button02);
        buttonDown.setOnClickListener(mButtonDownListener);
        buttonDown.setOnLongClickListener(mButtonBottomListener);
        buttonDown.setImageResource(R.drawable.down);

        // listview
		blv = (ListView) findViewById(R.id.ListView);
        blv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		array = new ArrayList<RecordExt> ();
		blv.setAdapter(new BookmarkAdapter(ctx, R.layout.listrow, array, -1));
		blv.setOnItemClickListener(mBookmarkClickListener);
		blv.setOnItemLongClickListener(mBookmarkLongClickListener);
		blv.setOnTouchListener(mBookmarkTouchListener);
        // Managed dialogs are rebuilt by onCreateDialog after recreation, and the choose and edit
        // dialogs read longSelected, so it is restored here from the serialized Record.
        if (savedInstanceState !=null) {
        	processedNumber = savedInstanceState.getInt("processedNumber");
        	Record r = (Record)savedInstanceState.getSerializable("longSelected");
            int defaultFolder = savedInstanceState.getInt("defaultFolder");
        	if (r !=null) longSelected = new RecordExt(r, defaultFolder);
        }

        app = this.getApplication();
		// dbUtil must exist before asyncInit starts and before onCreateOptionsMenu asks
		// supportsFolders.
		dbUtil = DbUtilFactory.getDbUtil(app);
		asyncInit();
    }
    
	/**
	 * Back inside a folder pops the previous folder id, reloads that folder in the background and
	 * returns true to consume the key. Back at the top level finishes the activity and ends the
	 * process. Other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (folderStack.size()>0)){
			// query takes no folder argument here, so the popped id is set as current before the
			// worker runs.
			dbUtil.currentFolderId = folderStack.pop();
			progressDialog = ProgressDialog.show(ctx,     
					null, getString(R.string.loading));
			Thread thread = new Thread(new Runnable() { 
				public void run() {
					final ArrayList <RecordExt> newArray = dbUtil.query(null, null);
					runOnUiThread(new Runnable() {
						public void run() {
							blv.setAdapter(new BookmarkAdapter(ctx, R.layout.listrow, newArray, -1));
							array = newArray;
							System.gc();
							progressDialog.dismiss();
						}
					});
				}
			});
			thread.start();
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.exit(0);
		}

		return result;
	}

	/**
	 * sdAvail ends true when the external storage state is anything but mounted, and that message
	 * then wins over the per-dialog one. If the state query throws, sdAvail stays false. For
	 * dialog ids not listed, the result is an empty string.
	 */
	private String getError(int dialog){
		boolean sdAvail = false;
		try{
			sdAvail = !Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED);
		} catch (Exception e) {}
		
		String error = "";
		if (sdAvail) {
			error = getString(R.string.desc_sd_avail);
		} else if (dialog == BACKUP_RESULT_DIALOG) {
			error = getString(R.string.backup_ko);
		} else if (dialog == RESTORE_RESULT_DIALOG || dialog == LOAD_ERROR_DIALOG) {
			error = getString(R.string.restore_ko);
		}
		return error;
	}

	/**
	 * All cases share one builder. Its cancel listener removes the dialog, so the next showDialog
	 * with the same id calls this method again with fresh state instead of reusing the old
	 * instance. Unknown ids return null.
	 */
	public Dialog onCreateDialog(final int dialogId) {
		Dialog dialog = null;
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);

		d.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				removeDialog(dialogId);
			}
		});
		
		switch (dialogId){
			
			case SETTINGS_DIALOG :
				// Fields start from the current backupDir and autoBackup; nothing changes until
				// OK.
				final View textEntryView = factory.inflate(R.layout.settings_dialog, null);
				((EditText)textEntryView.findViewById(R.id.path_edit)).setText(backupDir);
				((CheckBox)textEntryView.findViewById(R.id.CheckBoxAuto)).setChecked(autoBackup);
				d.setIcon(android.R.drawable.ic_dialog_info);
				d.setTitle(R.string.title_settings_dialog);
				d.setView(textEntryView);
				d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// ok
						backupDir = ((EditText)textEntryView.findViewById(R.id.path_edit)).getText().toString();
                        // An emptied path field falls back to the default backup directory instead
                        // of storing "".
                        if (backupDir.length() == 0) backupDir = FileUtil.getDefaultBackupDir();
						autoBackup = ((CheckBox)textEntryView.findViewById(R.id.CheckBoxAuto)).isChecked();
						savePrefs();
						// Runs after savePrefs, so it is called once the new directory and auto
						// flag are stored.
						AlarmReceiver.init(ctx);
						removeDialog(dialogId);
					}
				});
				
				d.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel
						((EditText)textEntryView.findViewById(R.id.path_edit)).setText(backupDir);
						removeDialog(dialogId);
					}
				});

				// Only refills the text field with the default directory; OK still has to be
				// pressed to keep it.
				Button b = (Button)textEntryView.findViewById(R.id.Button03);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((EditText)textEntryView.findViewById(R.id.path_edit)).setText(FileUtil.getDefaultBackupDir());
					}
				});
				dialog = d.create();
				break;
		
			case BACKUP_RESULT_DIALOG :
				// A value of zero or more is a success; with 42 the message reads "42 " followed
				// by the backup_ok text. A negative value shows getError's text instead.
				if (processedNumber>=0) {
		            d.setTitle(R.string.title_backup_done);
		            d.setMessage(processedNumber+" "+getString(R.string.backup_ok));
		            d.setIcon(android.R.drawable.ic_dialog_info);
				} else {
		            d.setTitle(R.string.title_backup_failed);
		            d.setMessage(getError(dialogId));
		            d.setIcon(android.R.drawable.ic_dialog_alert);					
				}
	            d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				removeDialog(dialogId);
	                }
	            });
	            dialog = d.create();
				break;

			case RESTORE_RESULT_DIALOG :
				if (processedNumber>=0) {
		            d.setTitle(R.string.title_restore_done);
		            d.setMessage(processedNumber+" "+getString(R.string.restore_ok));
		            d.setIcon(android.R.drawable.ic_dialog_info);
				} else {
		            d.setTitle(R.string.title_restore_failed);
		            d.setMessage(getError(dialogId));
		            d.setIcon(android.R.drawable.ic_dialog_alert);					
				}
	            d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				removeDialog(dialogId);
	                }
	            });
	            dialog = d.create();
	            break;

			case LOAD_ERROR_DIALOG:
	            d.setTitle(R.string.title_restore_failed);
	            d.setMessage(getError(dialogId));
	            d.setIcon(android.R.drawable.ic_dialog_alert);
	            d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				removeDialog(dialogId);
	                }
	            });
	            dialog = d.create();
	            break;
		    
			// Both file choices are reset each time the dialog is built. If there is at least one
			// backup, the first is marked and preselected, so OK without a tap restores
			// backupFiles.get(0). With none, fileToRestore stays null and OK only closes the
			// dialog.
			case CONFIRM_RESTORE_DIALOG:
				final View backupListView = factory.inflate(R.layout.filelist, null);				
				fileToRestore = null;
				fileToDelete = null;
				d.setTitle(getString(R.string.confirm_restore));
				flv = (ListView) backupListView.findViewById(R.id.FileListView);
				if (backupFiles==null) backupFiles = FileUtil.getBackupFiles(backupDir);
				FileAdapter fa = new FileAdapter(this, R.layout.filelistrow, backupFiles);
				if (backupFiles.size()>0) {
					fa.setActive(0);
					fileToRestore = backupFiles.get(0);
				}
				flv.setAdapter(fa);
				flv.setOnItemClickListener(mFileClickListener);
				flv.setOnItemLongClickListener(mFileLongClickListener);
			
				d.setView(backupListView);
				d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// ok
						if (fileToRestore!=null) asyncLoad(fileToRestore);
						removeDialog(dialogId);
					}
				});
			
				d.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel
					removeDialog(dialogId);
					}
				});
				dialog = d.create();
				break;
			
			case CHOOSE_DIALOG:
				// Three actions by default; the fourth, move, is offered only when the store
				// supports folders and getTargetFolders has at least one target.
				int itemNb = 3;
				if (!dbUtil.supportsFolders() || getTargetFolders().size()== 0) {
					itemNb = 3;							
				} else {
					itemNb = 4;							
				}
				final CharSequence[] items = new CharSequence[itemNb];
				items[0] = getString(R.string.action_launch);
				items[1] = getString(R.string.action_edit);
				items[2] = getString(R.string.action_delete);
				if (itemNb > 3) items[3] = getString(R.string.action_move);

				d.setItems(items, new DialogInterface.OnClickListener() {
					// The action index follows the items array: 0 opens, 1 edits, 2 asks to
					// delete, 3 moves. The finally block removes this dialog whichever branch
					// runs, even if it throws.
					public void onClick(DialogInterface dialog, int action) {
					    try {
						    if (action==0)  {
						    	try{
						    		openItem(longSelected);
						    	} catch (Exception e) {e.printStackTrace();}
						    } else if (action==1) {
								try{
									showDialog(EDIT_DIALOG);
								} catch (Exception e) {e.printStackTrace();}
							} else if (action==2) {
					    		try{
									showDialog(CONFIRM_DELETE_BOOKMARK_DIALOG);
								} catch (Exception e) {e.printStackTrace();}
							} else if (action==3) {
								try{
									showDialog(MOVE_DIALOG);
								} catch (Exception e) {e.printStackTrace();}
							}
					    }
					    finally {
					    	removeDialog(dialogId);
					    }
					}
				});
			
				d.setTitle(longSelected.title);
				dialog = d.create();
				break;
			
			case EDIT_DIALOG:
				final View editView = factory.inflate(R.layout.bookmarkedit, null);
				d.setView(editView);
				d.setTitle(longSelected.title);
				((EditText)editView.findViewById(R.id.title_edit)).setText(longSelected.title);
				((EditText)editView.findViewById(R.id.url_edit)).setText(longSelected.url);
				((EditText)editView.findViewById(R.id.title_edit)).requestFocus();
				((EditText)editView.findViewById(R.id.url_edit)).setVisibility((longSelected.isFolder?View.GONE:View.VISIBLE));
				d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// ok
						String newTitle = ((EditText)editView.findViewById(R.id.title_edit)).getText().toString();
						String newUrl = ((EditText)editView.findViewById(R.id.url_edit)).getText().toString();
						// The record is changed in place, so the list already holds the new text;
						// update gets its adapter position, and the notify redraws the row.
						longSelected.title = newTitle;
						longSelected.url = newUrl;
						BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
						dbUtil.update(array,longSelected,bma.getPos(longSelected));
						bma.notifyDataSetChanged();
						removeDialog(dialogId);
					}
				});
				
				d.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel
						removeDialog(dialogId);
					}
				});
				dialog = d.create();
				break;

			case CREATE_BM_DIALOG:
				final View createBmView = factory.inflate(R.layout.bookmarkedit, null);
				((EditText)createBmView.findViewById(R.id.title_edit)).requestFocus();
				d.setTitle(R.string.bookmark);
				d.setView(createBmView);
				d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// ok
						String newTitle = ((EditText)createBmView.findViewById(R.id.title_edit)).getText().toString();
						String newUrl = ((EditText)createBmView.findViewById(R.id.url_edit)).getText().toString();
						// A non-null URL, even an empty one, makes asyncAdd create a bookmark
						// rather than a folder.
						asyncAdd(newTitle, newUrl);
						removeDialog(dialogId);
					}
				});
				
				d.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel
						removeDialog(dialogId);
					}
				});
				dialog = d.create();
				break;

			case CREATE_FOLDER_DIALOG:
				final View createFolderView = factory.inflate(R.layout.bookmarkedit, null);
				((EditText) createFolderView.findViewById(R.id.title_edit)).requestFocus();
				((EditText) createFolderView.findViewById(R.id.url_edit)).setVisibility(View.GONE);
				d.setTitle(R.string.folder);
				d.setView(createFolderView);
				d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// ok
						String newTitle = ((EditText) createFolderView.findViewById(R.id.title_edit)).getText().toString();
						// A null URL is what asyncAdd takes as a folder.
						asyncAdd(newTitle, null);
						removeDialog(dialogId);
					}
				});

				d.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel
						removeDialog(dialogId);
					}
				});
				dialog = d.create();
				break;

			case MOVE_DIALOG:
				d.setTitle(R.string.move_to);
				// Item order is that of getTargetFolders, so index 0 is the parent entry whenever
				// the view is inside a folder.
				final ArrayList<CharSequence> folderList = getTargetFolders();
				d.setItems(folderList.toArray(new String[folderList.size()])
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int action) {
						try {
							String folderName = (String)folderList.get(action);
							long newParentId = -1;
							// Any pick other than the parent entry is resolved by title: the first
							// folder in array with that title gives the new parent. If none
							// matches, -1 is passed. The parent entry takes the top of
							// folderStack, so a folder opened from the top level, with stack [-1],
							// moves the item to -1.
							if (action!=0 || !folderName.equals(getString(R.string.parent))) {
								for (RecordExt r : array) {
									if (r.isFolder && r.title.equals(folderName)) {
										newParentId = r.id;
										break;
									}
								}
							} else if (folderStack.size()>0) {
								newParentId = folderStack.peek();
							}
							asyncMove(newParentId);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							removeDialog(dialogId);
						}
					}
				});
				dialog = d.create();
				break;


			case CONFIRM_DELETE_BOOKMARK_DIALOG:
	            d.setTitle(R.string.confirm);
	            d.setMessage(longSelected.title+"\n"+getString(R.string.confirm_delete));
	            d.setIcon(android.R.drawable.ic_dialog_alert);
	            d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	            		// ok
	                	asyncDelete();
	    				removeDialog(dialogId);
	                }
	            });
	            
	            d.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				// cancel
	    				removeDialog(dialogId);
	                }
	            });
	            dialog = d.create();
				break;
				
			case CONFIRM_DELETE_FILE_DIALOG:
	            d.setTitle(R.string.confirm);
	            // With no file chosen the message is a single space.
	            if (fileToDelete!=null) {
	            	d.setMessage(fileToDelete.getName()+"\n"+getString(R.string.confirm_delete));
	            } else {
	            	d.setMessage(" ");
	            }
	            d.setIcon(android.R.drawable.ic_dialog_alert);
	            d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	            		// ok
	                	if (flv!=null && fileToDelete!=null) {
	            			fileToDelete.delete();
	            			fileToDelete = null;
	            			fileToRestore = null;
	            			flv.setAdapter(new FileAdapter(ctx, R.layout.filelistrow, FileUtil.getBackupFiles(backupDir)));
	            		}
	    				removeDialog(dialogId);
	                }
	            });
	            
	            d.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				// cancel
	            		fileToDelete = null;
	    				removeDialog(dialogId);
	                }
	            });
	            
	            dialog = d.create();
				break;
				
			case DB_ERROR_DIALOG:
				// Not cancelable; OK closes the activity, since no list could be loaded.
				d.setCancelable(false);
	            d.setTitle(R.string.title_database_failed);
	            d.setMessage(R.string.database_failed);
	            d.setIcon(android.R.drawable.ic_dialog_alert);
	            d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    				finish();
	                }
	            });
	            dialog = d.create();
				break;
				
			default: dialog = null;
		}
	
		return dialog;
	}

	/**
	 * Inside a folder (currentFolderId >= 0) the parent entry comes first. The scan stops at the
	 * first row that is not a folder, so only the folders before it count. Rows titled like
	 * longSelected are skipped. Example: rows [A folder, B folder, x bookmark, C folder] with A
	 * long-pressed inside a folder give [parent, B].
	 */
	private ArrayList<CharSequence> getTargetFolders() {
		ArrayList<CharSequence> folderList = new ArrayList<CharSequence>();
		if (dbUtil.currentFolderId>=0) {
			folderList.add(getString(R.string.parent));
		}
		for (RecordExt r : array){
			if (!r.isFolder) break;
			if (!longSelected.title.equals(r.title)) folderList.add(r.title);
		}
		return folderList;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SAVE, 0,   R.string.menu_save)
        	.setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_LOAD, 0,  R.string.menu_load)
    		.setIcon(android.R.drawable.ic_menu_upload);  
		menu.add(0, MENU_SORT, 0,  R.string.menu_sort)
			.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
	    // With folder support, Add is a submenu holding bookmark and folder entries; without it,
	    // Add is a plain item that opens the bookmark dialog directly.
	    if (dbUtil.supportsFolders()) {
			SubMenu addMenu = menu.addSubMenu(0, MENU_ADD, 0, R.string.submenu_add);
			addMenu.setIcon(android.R.drawable.ic_menu_add);
			addMenu.add(0, MENU_ADD_BM, 0, R.string.bookmark);
			addMenu.add(0, MENU_ADD_FOLDER, 0, R.string.folder);
		} else {
			menu.add(0, MENU_ADD, 0, R.string.submenu_add)
					.setIcon(android.R.drawable.ic_menu_add);
		}
        menu.add(0, MENU_PREF, 0,  R.string.menu_settings)
		.setIcon(android.R.drawable.ic_menu_preferences);
		SubMenu helpMenu = menu.addSubMenu(0, MENU_MORE, 0, R.string.submenu_help);
		helpMenu.setIcon(android.R.drawable.ic_menu_help);
		helpMenu.add(0, MENU_APPS, 0, R.string.menu_more);
		helpMenu.add(0, MENU_HELP, 0, R.string.menu_help);
		return true;
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Returns whether the item was handled here; MENU_MORE is not handled, since its submenu
		// opens by itself.
		super.onOptionsItemSelected(item);
        boolean handled = false;
		switch (item.getItemId()) {
			case MENU_SAVE:
				asyncSave();
				handled = true;
				break;
			case MENU_LOAD:
				// Scanned again on each load so the restore dialog lists the directory as it is
				// now; with no files the error dialog is shown instead.
				backupFiles = FileUtil.getBackupFiles(backupDir);
				if (backupFiles.size()==0) {
					showDialog(LOAD_ERROR_DIALOG);
				} else {
					showDialog(CONFIRM_RESTORE_DIALOG);					
				}
				handled = true;
				break;
			case MENU_SORT:
				asyncSort();
				handled = true;
				break;
			case MENU_PREF:
				showDialog(SETTINGS_DIALOG);
				handled = true;
				break;
			case MENU_ADD:
				// with folder support this item only opens the submenu
				if (dbUtil.supportsFolders()) break;
				showDialog(CREATE_BM_DIALOG);
				handled = true;
				break;
			case MENU_ADD_BM:
				showDialog(CREATE_BM_DIALOG);
				handled = true;
				break;
			case MENU_ADD_FOLDER:
				showDialog(CREATE_FOLDER_DIALOG);
				handled = true;
				break;
			case MENU_APPS:
				// When no activity can take the intent, startActivity throws and a centered toast
				// is shown instead.
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://search?q=pub:examplepub"));
					startActivity(intent);
				}catch(Exception ex) {
					Toast toast = Toast.makeText(this, R.string.nomarket, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				handled = true;
				break;
			case MENU_HELP:
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.help.example/bsb"));
					startActivity(intent);
				}catch(Exception ex) {
					Logger.e("MENU_HELP", ex);
				}
				handled = true;
				break;
		} 
		return handled;
	}
    
    /**
     * load the list
     */
	private void asyncInit() {
		// The dialog is set up as horizontal, determinate and not cancelable, then handed with the
		// activity to dbUtil.init and dbUtil.query; it is not shown here.
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.loading));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				dbUtil.init(act,progressDialog);
				final ArrayList <RecordExt> newArray = dbUtil.query(act,progressDialog);
				// app is null only if getApplication returned null; the activity context is used
				// then.
				AlarmReceiver.init(app==null?ctx:app);
				runOnUiThread(new Runnable() {
					public void run() {
						// A null result is taken as a failed store: the blocking error dialog
						// opens and the list stays empty.
						if (newArray==null) {
							showDialog(DB_ERROR_DIALOG);
						} else {
							blv.setAdapter(new BookmarkAdapter(ctx, R.layout.listrow, newArray, -1));
							array = newArray;
							progressDialog.dismiss();
						}
					}
				});
			}
		});
		thread.start();
	}

    /*
     * launch html file save into async thread
     */
	private void asyncSave() {
		progressDialog = ProgressDialog.show(ctx,     
				null, getString(R.string.menu_save));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				AlarmReceiver.init(app==null?ctx:app);
				// The result dialog reads processedNumber, so it is set before showDialog is
				// posted to the UI thread.
				processedNumber = HtmlUtil.backup(ctx, dbUtil.getArrayToBackup(array), false);
				progressDialog.dismiss();
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(BACKUP_RESULT_DIALOG);
					}
				});
			}
		});
		thread.start();
	}

	private void asyncLoad(final File f) {
		progressDialog = ProgressDialog.show(ctx,     
	                null, getString(R.string.menu_load));
	        Thread thread = new Thread(new Runnable() { 
	            public void run() {
					processedNumber = dbUtil.restore(f.getAbsolutePath());
					// After a restore the view goes back to the top level: the stack is emptied
					// and the folder id reset before the query.
					folderStack.clear();
					dbUtil.currentFolderId = -1;
					final ArrayList <RecordExt> newArray = dbUtil.query(null, null);
					runOnUiThread(new Runnable() {
						public void run() {
							blv.setAdapter(new BookmarkAdapter(ctx, R.layout.listrow, newArray, -1));
							array = newArray;
							System.gc();
							progressDialog.dismiss();
							showDialog(RESTORE_RESULT_DIALOG);
						}
					});
	            }
	        });
	        thread.start();
	    }

	private void asyncSort() {
		progressDialog = ProgressDialog.show(ctx, 
	                null, getString(R.string.menu_sort));
	        Thread thread = new Thread(new Runnable() { 
	            public void run() {
					// The store is sorted, then the whole folder is read again; the new adapter
					// starts with no active row.
					dbUtil.alphaSort();
					final ArrayList <RecordExt> newArray = dbUtil.query(null, null);
					runOnUiThread(new Runnable() {
						public void run() {
							blv.setAdapter(new BookmarkAdapter(ctx, R.layout.listrow, newArray, -1));
							array = newArray;
							System.gc();
						}
					});
					progressDialog.dismiss();
	            }
	        });
	        thread.start();
	    }

	private void asyncDelete() {
		final BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
		// The position is taken on the UI thread before the worker starts, from the adapter that
		// shows longSelected.
		final int pos = bma.getPos(longSelected);
		// The worker changes a copy, and the shown list takes it on the UI thread, where the
		// adapter is told.
		final ArrayList<RecordExt> changed = new ArrayList<RecordExt>(array);
		progressDialog = ProgressDialog.show(ctx,
				null, getString(R.string.working));
			Thread thread = new Thread(new Runnable() {
				public void run() {
					dbUtil.delete(changed,pos);
					runOnUiThread(new Runnable() {
						public void run() {
							array.clear();
							array.addAll(changed);
							bma.notifyDataSetChanged();
						}
					});
					progressDialog.dismiss();

				}
			});
		thread.start();
	}

	private void asyncAdd(final String title, final String url) {
		final BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
		final ArrayList<RecordExt> changed = new ArrayList<RecordExt>(array);
		progressDialog = ProgressDialog.show(ctx,
				null, getString(R.string.working));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The fifth argument is 1 for a folder (null URL) and 0 for a bookmark; the parent
				// is the folder now shown.
				dbUtil.add(changed,
						new RecordExt(title, url,0,null, (url==null?1:0), dbUtil.currentFolderId,0));
				runOnUiThread(new Runnable() {
					public void run() {
						array.clear();
						array.addAll(changed);
						bma.notifyDataSetChanged();
					}
				});
				progressDialog.dismiss();

			}
		});
		thread.start();
	}

	private void asyncMove(final long newParentId) {
		final BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
		// Position of the long-pressed row, passed with the new parent id to changeFolder on the
		// copy.
		final int pos = bma.getPos(longSelected);
		final ArrayList<RecordExt> changed = new ArrayList<RecordExt>(array);
		progressDialog = ProgressDialog.show(ctx,
				null, getString(R.string.working));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				dbUtil.changeFolder(changed, pos, newParentId);
				runOnUiThread(new Runnable() {
					public void run() {
						array.clear();
						array.addAll(changed);
						bma.notifyDataSetChanged();
					}
				});
				progressDialog.dismiss();

			}
		});
		thread.start();
	}

	private void asyncTop() {
		final BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
		final int active = bma.getActive();
		// Only when a row other than the first is active; with none active (-1) or row 0 nothing
		// happens. A negative position from toTop leaves the list as it was; otherwise the
		// returned row becomes active and is scrolled to.
		if (active>0) {
			final ArrayList<RecordExt> changed = new ArrayList<RecordExt>(array);
			progressDialog = ProgressDialog.show(ctx,
					null, getString(R.string.working));
			Thread thread = new Thread(new Runnable() {
				public void run() {
					final int pos = dbUtil.toTop(changed, active);
					runOnUiThread(new Runnable() {
						public void run() {
							if (pos>=0) {
								array.clear();
								array.addAll(changed);
								bma.setActive(pos);
								bma.notifyDataSetChanged();
								blv.setSelection(pos);
							}
						}
					});
					progressDialog.dismiss();
				}
			});
			thread.start();
		}
	}
	
	private void asyncBottom() {
		final BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
		final int active = bma.getActive();
		// Only when an active row exists that is not the last; with 10 rows, active row 9 does
		// nothing. The result is handled as in asyncTop.
		if (active>=0 && active < array.size()-1) {
			final ArrayList<RecordExt> changed = new ArrayList<RecordExt>(array);
			progressDialog = ProgressDialog.show(ctx,     
					null, getString(R.string.working));
			Thread thread = new Thread(new Runnable() { 
				public void run() {
					final int pos = dbUtil.toBottom(changed, active);
					runOnUiThread(new Runnable() {
						public void run() {
							if (pos>=0) {
								array.clear();
								array.addAll(changed);
								bma.setActive(pos);
								bma.notifyDataSetChanged();
								blv.setSelection(pos);
							}
						}
					});
					progressDialog.dismiss();
				}
			});
			thread.start();
		}
	}
	
	private void asyncUp() {
		final BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
		final int active = bma.getActive();
		if (active>0) {
			// displayed is the visible row count minus one, used to keep the moved row near the
			// middle. With rows 10 to 19 visible, displayed is 9; active 15 moves to 14 and the
			// list scrolls to 14 - 4 = 10. Near the top, Math.max keeps it at 0.
			final int displayed = blv.getLastVisiblePosition()-blv.getFirstVisiblePosition();
			progressDialog = ProgressDialog.show(ctx,     
					null, getString(R.string.working));
			Thread thread = new Thread(new Runnable() { 
				public void run() {
					boolean ok = dbUtil.swap(array,active-1, active);
					if (ok) {
						runOnUiThread(new Runnable() {
							public void run() {
								bma.setActive(active-1);
								bma.notifyDataSetChanged();
								blv.setSelection(Math.max(0, active-1-displayed/2));
							}
						});
					}
					progressDialog.dismiss();
				}
			});
			thread.start();
		}
	}
	
	private void asyncDown() {
		final BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
		final int active = bma.getActive();
		if (active>=0 && active < array.size()-1) {
			// Same centering: with rows 10 to 19 visible and active 15, the row moves to 16 and
			// the list scrolls to 16 - 4 = 12.
			final int displayed = blv.getLastVisiblePosition()-blv.getFirstVisiblePosition();
			progressDialog = ProgressDialog.show(ctx,     
					null, getString(R.string.working));
			Thread thread = new Thread(new Runnable() { 
				public void run() {
					boolean ok = dbUtil.swap(array,active, active+1);
					if (ok) {
						runOnUiThread(new Runnable() {
							public void run() {
								bma.setActive(active+1);
								bma.notifyDataSetChanged();
								blv.setSelection(Math.max(0, active+1-displayed/2));
							}
						});
					}
					progressDialog.dismiss();
				}
			});
			thread.start();
		}
	}
	
    private void openItem(RecordExt re) {
    	// Opening a folder pushes the id to come back to: -1 from the top level, otherwise the
    	// opened folder's parent. The folder's id then becomes current before the background query
    	// reads it.
    	if (re.isFolder) {
			if (folderStack.empty()) {
				folderStack.push(-1L);
			} else {
				folderStack.push(re.parent);
			}
			dbUtil.currentFolderId= re.id;
			progressDialog = ProgressDialog.show(ctx,     
					null, getString(R.string.loading));
			Thread thread = new Thread(new Runnable() { 
				public void run() {
					final ArrayList <RecordExt> newArray = dbUtil.query(null, null);
					runOnUiThread(new Runnable() {
						public void run() {
							blv.setAdapter(new BookmarkAdapter(ctx, R.layout.listrow, newArray, -1));
							array = newArray;
							System.gc();
							progressDialog.dismiss();
						}
					});
				}
			});
			thread.start();
			
    	} else {
	        // A URL that no activity can handle, or that makes startActivity throw, is only
	        // logged.
	        try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(re.url));
				startActivity(intent);
			}catch(Exception ex) {
				Logger.e("BROWSE "+re.url, ex);
			}
    	}
    }
	
	private View.OnTouchListener mBookmarkTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the list still handle the touch, so the item click follows and
            // can read this event.
            // A copy, since the framework recycles the event once the touch is dispatched.
            if( event.getAction() == MotionEvent.ACTION_UP ) lastUpEvent = MotionEvent.obtain(event);
        	return false;
        }
	};
	
	private AdapterView.OnItemClickListener mBookmarkClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, final int pos, long id) {
			try {
                // Example: an up event at x 50 gives 50 / 1.25 = 40; with an icon width of 48 the
                // item opens, otherwise row 40 px or more from the left just becomes active. With
                // no recorded up event, such as a key click, the row is only selected.
                BookmarkAdapter bma = (BookmarkAdapter) blv.getAdapter();
                // a tap on the icon opens the item, elsewhere it selects the row
                if (lastUpEvent!=null && (lastUpEvent.getX()/1.25) < bma.getIconWidth(v)) {
					RecordExt re = (RecordExt)blv.getItemAtPosition(pos);
					openItem(re);
                } else {
					bma.setActive(pos);
					bma.notifyDataSetChanged();
                }
			} catch (Exception e) {
				Logger.e("setActive "+pos, e);
			} finally {
			    // Cleared so a later click without a touch cannot reuse this position.
			    lastUpEvent = null;
            }
           }
      };
    
	/**
	 * Long press on the up button jumps the active row to the top; returning true keeps a click
	 * from following.
	 */
	private View.OnLongClickListener mButtonTopListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			asyncTop();
			return true;
		}
	};
    	
	/**
	 * Long press on the down button jumps the active row to the bottom.
	 */
	private View.OnLongClickListener mButtonBottomListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			asyncBottom();
			return true;
		}
	};
	
	private View.OnClickListener mButtonUpListener = new View.OnClickListener() {
		public void onClick(View v) {
			asyncUp();
		}
	};
	
	private View.OnClickListener mButtonDownListener = new View.OnClickListener() {
		public void onClick(View v) {
			asyncDown();
		}
	};
	
	private AdapterView.OnItemLongClickListener mBookmarkLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> av, View v, final int pos, long id) {
			try {
				// The record must be set before showDialog, since the choose dialog builds its
				// title and options from it.
				longSelected = (RecordExt)blv.getItemAtPosition(pos);
				showDialog(CHOOSE_DIALOG);
			} catch (Exception e) {
				Logger.e("CHOOSE_DIALOG "+pos, e);
			}
           return true;
        }
	};
	
	private AdapterView.OnItemClickListener mFileClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, final int pos, long id) {
			try {
				FileAdapter fa = (FileAdapter) av.getAdapter();
				fa.setActive(pos);
				fa.notifyDataSetChanged();
				// Marks the tapped file and makes it the one OK in the restore dialog loads.
				fileToRestore = (File)av.getItemAtPosition(pos);
			} catch (Exception e) {
				Logger.e("setActive "+pos, e);
			}
          }
     };
	
	private AdapterView.OnItemLongClickListener mFileLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> av, View v, final int pos, long id) {
			try {
				// Set before showDialog, since the confirmation is built fresh and reads
				// fileToDelete for its message.
				fileToDelete = (File)av.getItemAtPosition(pos);
				showDialog(CONFIRM_DELETE_FILE_DIALOG);
			} catch (Exception e) {
				Logger.e("CONFIRM_DELETE_FILE_DIALOG "+pos, e);
			}
           return true;
        }
	};
	
	/**
	 * The keys "dir" and "autoBackup" must match loadPrefs; commit writes the values before
	 * returning.
	 */
	private void savePrefs() {
		SharedPreferences settings = getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("dir", backupDir);
		editor.putBoolean("autoBackup", autoBackup);
		editor.commit();

	}


	private void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("prefs", 0);
        // Without stored values the default directory and false are used.
        backupDir = settings.getString("dir", FileUtil.getDefaultBackupDir());
		autoBackup = settings.getBoolean("autoBackup", false);
	}


	/**
	 * Only icon, title and url of longSelected are saved; onCreate rebuilds the record from them
	 * plus defaultFolder, which is only stored when dbUtil exists and reads back as 0 when
	 * missing.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		if (dbUtil != null) {
			outState.putInt("defaultFolder", dbUtil.getDefaultFolder(this));
		}
		outState.putInt("processedNumber", processedNumber);
    	if (longSelected != null) {
        	Record r = new Record();
        	r.icon = longSelected.icon;
        	r.title = longSelected.title;
        	r.url = longSelected.url;
        	outState.putSerializable("longSelected", r);
    	}
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Logger is started and stopped with the activity's visibility, using the application
        // context when one was obtained.
        Logger.start(app==null?ctx:app);
    }
    
	@Override
    public void onStop() {
        super.onStop();
        Logger.stop(app==null?ctx:app);
    }

}
