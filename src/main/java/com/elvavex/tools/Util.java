package com.elvavex.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class Util {
	

	public static boolean isSDK(Context context){
		// True only when the device model name equals "sdk", ignoring case.
		return Build.MODEL.equalsIgnoreCase("sdk");
	}



    /**
     * Appends a header of column names and one line per row of the query result,
     * each value prefixed with the first three letters of its column name.
     * Values that cannot be read as strings are written as their blob length.
     */
    public static void dbDump(Context ctx,StringBuilder sw,Uri uri,String where){

        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(uri, null, where, null, null);

        String[] colArray = c.getColumnNames();
        for (int i = 0; i < colArray.length; i++) {
            sw.append(colArray[i]);
            if (i < colArray.length - 1) {
                sw.append(" | ");
            }
        }
        sw.append("\n");

        while (c.moveToNext()) {
            for (int i = 0; i < colArray.length; i++) {
                try{
                    // Columns with fewer than three letters are written whole, e.g. "id=" rather
                    // than failing.
                    sw.append(colArray[i].substring(0, Math.min(3, colArray[i].length())));
                    sw.append("=");
                    sw.append(c.getString(i));
                }catch(Exception e){
                    // Reached when getString throws; the prefix and equals sign are already
                    // written, so a second failure leaves them with no value.
                    try{
                        sw.append("[" + c.getBlob(i).length + "]");
                    }catch(Exception ne){

                    }
                }

                if (i < colArray.length - 1) {
                    sw.append(" | ");
                }

            }
            sw.append("\n");
        }
        c.close();

    }

}
