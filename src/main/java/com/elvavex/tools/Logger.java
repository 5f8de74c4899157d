package com.elvavex.tools;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

	public static void start(Context context){
		
	}
	


	
	public static void stop(Context context){
		
	}
	
	
	public static void i(String function,String message){
		Log.i(function,message);
	}
	
	public static void e(String function,String message){
		Log.e(function,message);
	}
	
	/**
	 * Writes the whole stack trace, causes included, as a single error entry under the function
	 * tag.
	 */
	public static void e(String function,Exception e){
		StringWriter sw=new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		Logger.e(function, sw.toString());
	}
}
