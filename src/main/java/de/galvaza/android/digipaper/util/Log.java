package de.galvaza.android.digipaper.util;

/**
 * Logging of the app: passes messages to android.util.Log, filtered by the level chosen in the
 * options (pref "loglevel", array logLevel).
 */
public class Log {

	/** Lowest android.util.Log priority that is still written. */
	private static int level = android.util.Log.WARN;

	/**
	 * Sets the filter from the level name: "Hoch" writes everything, "Mittel" from info on,
	 * "Niedrig" warnings and errors; any other value only errors.
	 */
	public static void setup(String name) {
		if ("Hoch".equals(name))
			level = android.util.Log.VERBOSE;
		else if ("Mittel".equals(name))
			level = android.util.Log.INFO;
		else if ("Niedrig".equals(name))
			level = android.util.Log.WARN;
		else
			level = android.util.Log.ERROR;
	}

	public static boolean isLoggable(int priority) {
		return priority >= level;
	}

	public static void v(String tag, String msg) {
		if (isLoggable(android.util.Log.VERBOSE))
			android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (isLoggable(android.util.Log.DEBUG))
			android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (isLoggable(android.util.Log.INFO))
			android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (isLoggable(android.util.Log.WARN))
			android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (isLoggable(android.util.Log.WARN))
			android.util.Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		if (isLoggable(android.util.Log.ERROR))
			android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (isLoggable(android.util.Log.ERROR))
			android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
