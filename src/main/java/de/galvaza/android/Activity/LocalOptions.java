/*
 * Preference screen for the local store, built from the localoptions XML resource; on pause it
 * keeps the downloadhold value and calls actualise.
 */
package de.galvaza.android.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import de.galvaza.android.R;

public class LocalOptions extends PreferenceActivity {

	public static final String PREF_HOLD = "downloadhold";

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.localoptions);
	}
	
    /**
     * Home relaunches the app's launch intent with FLAG_ACTIVITY_CLEAR_TOP; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
    		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    		startActivity(intent);			
        }
        else result = super.onOptionsItemSelected(item);
        return result;
    }
		

	public void onPause() {
		super.onPause();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the stored downloadhold string and writes it back, so a missing key is stored as
        // "0". commit writes synchronously before actualise runs.
        String downloadHold = prefs.getString(PREF_HOLD, "0");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_HOLD, downloadHold);
		editor.commit();
		actualise(this);
	}
	
	protected void onResume(){
		super.onResume();

		// When the screen is finishing, the app's start activity is launched with
		// FLAG_ACTIVITY_CLEAR_TOP; a failure is only logged.
		if (isFinishing()) {
			Log.d("LocalOptions", "Finishing...");
			try {
				Intent intent= getPackageManager().getLaunchIntentForPackage(getPackageName() );
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(intent);			
			} catch (Throwable e) {Log.d("LocalOptions", "missing: Edition: "+e.getMessage());}
		}
	}

	public static void actualise(Activity act) {
	}
}
