/*
 * Picks the bookmark backend by platform API level and keeps one instance per process, built with
 * the context passed on the first call.
 */
package com.elvavex.bookmarks;

import android.content.Context;
import android.os.Build;

public class DbUtilFactory {
    
    static final int HONEYCOMB = 11;
    private static DbUtil dbUtil;

    public static synchronized DbUtil getDbUtil(Context context) {
        if (dbUtil == null) {
            // SDK levels below 11 use DbUtil2 and later levels use DbUtil3.
            if (Integer.parseInt(Build.VERSION.SDK) < HONEYCOMB) {
                dbUtil = new DbUtil2(context);
            } else {
                dbUtil = new DbUtil3(context);
            }
        }
        return dbUtil;
    }
}
