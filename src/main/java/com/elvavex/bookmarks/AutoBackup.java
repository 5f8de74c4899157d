/*
 * Runs one bookmark backup on a worker thread each time the service is started, reading records
 * through DbUtilFactory's DbUtil and writing them with HtmlUtil.backup.
 */
package com.elvavex.bookmarks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvavex.tools.Logger;

import java.util.ArrayList;

public class AutoBackup extends Service {

	@Override
	public IBinder onBind(Intent i) { return null; }

	@Override
	public void onStart(Intent i, int startId) {
	   super.onStart(i, startId);
	   // The work runs off the main thread, and stopSelf is called at the end of run, after the
	   // backup returns.
	   final AutoBackup backup = this;
	   Thread thread = new Thread(new Runnable() {
			public void run() {
				DbUtil dbUtil = DbUtilFactory.getDbUtil(backup);
				dbUtil.init(null, null);
				ArrayList<RecordExt> array = dbUtil.getArrayToBackup(null);
				int result = HtmlUtil.backup(backup, array, true);
				Logger.i("AutoBackup", "saved " + result + " bookmarks");
				stopSelf();
			}
		});
		thread.start();
   } 
}
