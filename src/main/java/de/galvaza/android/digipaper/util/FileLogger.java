package de.galvaza.android.digipaper.util;

/**
 * Writes log lines and exceptions to System.out and System.err, which Globals.init redirects
 * into System.out.txt and System.err.txt in the cache folder.
 */
public class FileLogger {

	public static void log(String tag, String msg) {
		System.out.println(tag + ": " + msg);
	}

	public static void log(Throwable e) {
		e.printStackTrace();
	}
}
