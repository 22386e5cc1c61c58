/*
 * Mirrors each message to Android's log and keeps it in a static, unbounded in-memory history that
 * callers can snapshot or empty.
 */
package com.peltabex.mediation.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// Keeps every entry as "level,tag,message", oldest first, and writes it to android.util.Log too.
public class FuseLog {
	private static final List<String> history = new ArrayList<String>();

	public static void i(String tag, String message) {
		log(Log.INFO, 'i', tag, message);
	}

	public static void w(String tag, String message) {
		log(Log.WARN, 'w', tag, message);
	}

	public static void e(String tag, String message) {
		log(Log.ERROR, 'e', tag, message);
	}

	/**
	 * Synchronized so appends, clears and snapshots never interleave on the shared list; an entry
	 * looks like "w,FuseSDK,Custom event 3 dropped: session not started".
	 */
	private static synchronized void log(int priority, char level, String tag, String message) {
		Log.println(priority, tag, message);
		history.add(level + "," + tag + "," + message);
	}

	public static synchronized void clearBuffer() {
		history.clear();
	}

	public static synchronized String[] getLogHistory() {
		return history.toArray(new String[0]);
	}
}
