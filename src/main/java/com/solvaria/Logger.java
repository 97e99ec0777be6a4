/*
 * Appends timestamped lines to a text file in the application's data directory. initLogFile must
 * run first to set the shared static file; until then each write fails, is caught and only printed
 * as a stack trace. log writes one line per message, while logException writes a header line, the
 * exception's message, cause and toString, then a block describing the OS build and device. Both
 * reopen the file in append mode on every call and swallow their own errors, so logging never
 * throws to its caller.
 */
package com.solvaria;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Logger {
	
	private static File logFile;
	
	public static void initLogFile(Context context){		
		String strLogFilePath = context.getApplicationInfo().dataDir + "/MonitoLog.txt";
		logFile = new File(strLogFilePath);
	}
	
	public static void log(String strLogMessage){
		try {
			// Set up time
			Calendar objCalendar = Calendar.getInstance();
			// A new formatter per call means no formatter state is shared between calls from
			// different threads.
			SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			String strTime = objSimpleDateFormat.format(objCalendar.getTime());
			
			// Writing log
			// Append mode. Each call opens and closes the file, so entries are never lost to
			// buffering.
			try (FileWriter fw = new FileWriter(logFile, true)) {
				fw.write(strTime + "  " + strLogMessage+"\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public static void logException(String strMethodName, Exception exception){
		
		try {
			// Set up time
			Calendar objCalendar = Calendar.getInstance();
			SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			String strTime = objSimpleDateFormat.format(objCalendar.getTime());
			
			// Update Device Information
			String strDeviceInfo = "Device-info:\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";     
			strDeviceInfo += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;      
			strDeviceInfo += "\n Device: " + android.os.Build.DEVICE;       
			strDeviceInfo += "\n Model (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")";  

			// Writing log
			try (FileWriter fw = new FileWriter(logFile, true)) {
				fw.write(strTime + " Exception in: " + strMethodName + "\n");
				// Message and cause may be null and are then written as the text "null".
				fw.write(exception.getMessage() + "\n" + exception.getCause() + "\n" + exception.toString() +"\n");
				fw.write(strDeviceInfo + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
