package de.galvaza.android;

import android.content.Context;

import de.galvaza.android.digipaper.util.Log;

import java.util.Map;

/**
 * Usage statistics (sessions of the reader, events Publikation/Seite/Artikel). The analytics
 * service itself is outside the app; with the Flurry key empty (as here) the events only go to
 * the log.
 */
public class BaseStats {
	private static final String TAG = "BaseStats";
	private static BaseStats instance = null;
	private String key = "";

	public static synchronized BaseStats getInstance() {
		if (instance == null)
			instance = new BaseStats();
		return instance;
	}

	public void onStartSession(Context context) {
		key = context.getString(R.string.Flurry);
		Log.d(TAG, "Session start " + context.getClass().getSimpleName() + (key.length() == 0 ? " (Statistik aus)" : ""));
	}

	public void onEndSession(Context context) {
		Log.d(TAG, "Session end " + context.getClass().getSimpleName());
	}

	public void logEvent(String event, Map<String, String> parameters) {
		Log.d(TAG, event + " " + parameters);
	}
}
