/*
 * Schedules a repeating broadcast alarm that starts the AutoBackup service while the "autoBackup"
 * flag in the "prefs" shared preferences is true. init builds the static AlarmManager and
 * PendingIntent, then arms the alarm or cancels it. onReceive re-arms the alarm after boot and
 * starts the service on each wakeup.
 */
package com.elvavex.bookmarks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvavex.tools.Util;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String WAKEUP_INTENT = ".WAKEUP";
	/**
	 * Both fields are static and set only by init, so cancel does nothing in a process where init
	 * has not run yet.
	 */
	private static AlarmManager am = null;
	private static PendingIntent pi;
	
	public static void init(Context ctx) {
		am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		String wakeupIntent = ctx.getPackageName() + WAKEUP_INTENT;
		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(wakeupIntent), 0);
		if(isAuto(ctx)) {
			// When Util.isSDK is true, the first alarm fires after 20 seconds and repeats every 15
			// minutes; otherwise it fires after 15 minutes and repeats every 12 hours.
			if(Util.isSDK(ctx))
				am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 20000, 1000 * 60 * 15, pi);
			else
				am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000 * 60 * 15, 1000 * 60 * 60 * 12, pi);
		}
		else
			cancel(ctx);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String wakeupIntent = ctx.getPackageName() + AlarmReceiver.WAKEUP_INTENT;
		boolean auto = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("autoBackup", false);
		
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			if(auto)
				init(ctx);
		} else if(intent.getAction().equalsIgnoreCase(wakeupIntent)) {
			// The flag was turned off after scheduling, so drop the alarm; init also finds it in a
			// process where init has not run yet.
			if(auto) {
				Intent serviceIntent = new Intent(ctx, AutoBackup.class);
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   	ctx.startService(serviceIntent);
			} else
				init(ctx);
		}
	}

	public static void cancel(Context ctx) { if(am != null && pi != null) am.cancel(pi); }

	private static boolean isAuto(Context ctx) {
		return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("autoBackup", false);
	}
}
