/*
 * A preference screen built from R.xml.articleoptions for three keys read elsewhere: font size,
 * article text mode and debug flag. On each pause it reads the values with their defaults (false,
 * false, "100") and writes them back, so all three keys exist after the first visit, and then
 * calls actualise. onResume uses the same missing-edition guard as ArticleActivity and returns to
 * the launch activity when Data has no date.
 */
package de.galvaza.android.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.util.Data;

/**
 * Option Setting
 * 
 */
public class ArticleOptions
    extends PreferenceActivity
{
	/**
	 * Stored as a string, not an int; the default is "100".
	 */
	public static final String PREF_FONTSIZE = "fontSize";
    public static final String PREF_ARTICLE_TEXTMODE = "articletextmode";
    public static final String PREF_ARTICLE_DEBUG = "debug";
	
        /* (non-Javadoc)
         * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
         */
        @Override
        public void onCreate(Bundle icicle) {
                super.onCreate(icicle);
                addPreferencesFromResource(R.xml.articleoptions);
        }
        
    @Override
    public void onPause() {
    	super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean textmode = prefs.getBoolean(PREF_ARTICLE_TEXTMODE, false);
        boolean debug =  prefs.getBoolean(PREF_ARTICLE_DEBUG, false);
        String list = prefs.getString(PREF_FONTSIZE, "100");
        SharedPreferences.Editor prefE = prefs.edit();
        prefE.putBoolean(PREF_ARTICLE_TEXTMODE, textmode);
        prefE.putBoolean(PREF_ARTICLE_DEBUG, debug);
        prefE.putString(PREF_FONTSIZE, list);
        // commit writes synchronously, so the values are stored before actualise runs and before
        // the next activity reads them.
        prefE.commit();
        actualise(this);
    }

	
	@Override
	protected void onResume()
	{
		super.onResume();
		boolean validLoader = true;
		if (Data.getInstance().getDatum() == null || isFinishing())
			validLoader = false;
		if (!validLoader)
		{
			Log.d("ArticleOptions", "missing: Edition");
		    try {
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Throwable e) {
				Log.d("ArticleOptions", "missing: Edition: "+e.getMessage());
			}
		}
	}

	public static void actualise(Activity mActivity) {
	}
}
