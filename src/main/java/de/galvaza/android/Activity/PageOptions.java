/*
 * Preference screen for reading pages, built from the pageoptions XML resource, whose choices are
 * tied to the edition currently held by the Data singleton. onCreate seeds a default downloadtime,
 * then sets and may lock the defaultpublication checkbox from that edition's CacheController
 * entry. onPause writes the text mode, font size and default publication choice back and records
 * the choice as hasAutomatic on the cache entry. It then calls actualise, which schedules a reset
 * broadcast to BatchStarter.
 */
package de.galvaza.android.Activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import de.galvaza.android.R;
import de.galvaza.android.batch.BatchStarter;
import de.galvaza.android.digipaper.util.CacheController;
import de.galvaza.android.digipaper.util.CacheController.CacheEntry;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.LocalLoader;
import de.galvaza.android.digipaper.util.Log;

import java.util.Calendar;

public class PageOptions extends PreferenceActivity {
	
	public static final String PREF_PDFSIZE = "prefPDFSize";
	public static final String PREF_SHOULD_ASK_FOR_ZOOM_QUALITY = "prefShouldAskForZoomQuality";
	public static final String PREF_DID_ASK_FOR_ZOOM_QUALITY = "prefDidAskForZoomQuality";
	public static final String PREF_TEXTMODE = "textmode";
	public static final String PREF_FONTSIZE = "pagefontSize";
	public static final String PREF_DEFPUB = "defaultpublication";
	public static final String PREF_DEFPUBNAME = "defaultpublicationname";
	public static final String PREF_DEFPUBOID = "defaultpublicationoid";
	public static final String PREF_DEFPUBSTART = "downloadtime";

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try { 
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// A value of -1 marks a missing downloadtime, and only then is the default stored, so
			// an existing setting is kept.
			if (prefs.getLong(PREF_DEFPUBSTART, -1) == -1) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(PREF_DEFPUBSTART, 21600000L);
				editor.commit();
				Log.d("PageOptions", "setDefault");
			}
		} catch (Throwable e) {Log.d("PageOptions", "onCreate: "+e.getMessage());}
		
		addPreferencesFromResource(R.xml.pageoptions);
		
		try {
			CacheEntry ce = CacheController.getInstance(this).get(Data.getInstance().getDatum());
			DialogPreference dp = (DialogPreference)this.findPreference("downloadtime");
			CheckBoxPreference cp = (CheckBoxPreference)this.findPreference("defaultpublication");
			// The checkbox is ticked when the current edition's publication equals the one
			// CacheController holds as automatic.
			cp.setChecked(ce.mPublication.equals(CacheController.getInstance(this).getAutomatic()));
			// For the test publication, the checkbox and downloadtime are both locked and the box
			// is unchecked. Otherwise they are locked when userok is not set or the current
			// edition is not a subscription, and the tick is then cleared unless the edition came
			// through a LocalLoader.
			if (getString(R.string.testpublication_bid).equals(Data.getInstance().getVerlag().getBid())) {
				cp.setChecked(false); cp.setEnabled(false); dp.setEnabled(false);
			} else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				if (!sharedPref.getBoolean("userok", false) || !Data.getInstance().getAusgabeIgnoreNull().isAbo) {
					if (!(Data.getInstance().getLoader() instanceof LocalLoader)) cp.setChecked(false);
					cp.setEnabled(false); dp.setEnabled(false);
				}
			}
		} catch (Throwable e) {Log.d("PageOptions", "onCreate: "+e.getMessage());}
	}
	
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
        boolean pmode = prefs.getBoolean(PREF_TEXTMODE, false);
		boolean defcheck = prefs.getBoolean(PREF_DEFPUB, false);
        String pfontsize = prefs.getString(PREF_FONTSIZE, "100");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_TEXTMODE, pmode);

		// The default publication keys are written only while the box is ticked; unticking leaves
		// the earlier oid and name in place.
		if (defcheck) {
			editor.putBoolean(PREF_DEFPUB, defcheck);
			// The id joins the edition oid and the publisher bid with an underscore; for example,
			// oid 42 and bid abc give 42_abc. With no publisher, the id ends in the underscore.
			editor.putString(PREF_DEFPUBOID, defcheck?Data.getInstance().getAusgabeIgnoreNull().getOid()+"_"+(Data.getInstance().getVerlag() != null ? Data.getInstance().getVerlag().getBid() : ""):"");
			editor.putString(PREF_DEFPUBNAME, defcheck?Data.getInstance().getAusgabeIgnoreNull().getIdent():"");
			Log.i("PageOptions", "set DefPub: "+Data.getInstance().getAusgabeIgnoreNull().getIdent());
		}
		editor.putString(PREF_FONTSIZE, pfontsize);
		editor.commit();
		
		try {
			CacheEntry ce = CacheController.getInstance(this).get(Data.getInstance().getDatum());
			// hasAutomatic mirrors the checkbox on the current edition's cache entry, whether it
			// is ticked or not.
			ce.hasAutomatic = defcheck;
			CacheController.getInstance(this).set(ce);
		} catch (Exception e) {Log.d("PageOptions", "onPause: "+e.getMessage());}
		actualise(this);
	}
	
	protected void onResume(){
		super.onResume();

		// Without a current edition, or while finishing, the app's start activity is launched with
		// FLAG_ACTIVITY_CLEAR_TOP; a failure is only logged.
		if (Data.getInstance().getDatum() == null || isFinishing()) {
			Log.d("PageOptions", "missing: Edition");
			try {
				Intent intent= getPackageManager().getLaunchIntentForPackage(getPackageName() );
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(intent);			
			} catch (Throwable e) {Log.d("PageOptions", "missing: Edition: "+e.getMessage());}
		}
	}

	/**
	 * Schedules a one-shot RTC_WAKEUP alarm two seconds ahead that broadcasts ACTIONRESET to
	 * BatchStarter. The PendingIntent uses the fixed request code RESETALARM, so a repeated call
	 * matches the same PendingIntent and AlarmManager.set replaces the alarm still pending instead
	 * of adding a second one. Any failure is logged.
	 */
	public static void actualise(Activity act) {
		//----- Alarm setzen
		try {
			Calendar calReset = Calendar.getInstance();
			calReset.add(Calendar.SECOND, 2);
										
			Intent resetIntent = new Intent(act, BatchStarter.class);
			resetIntent.setAction(BatchStarter.ACTIONRESET);
			PendingIntent pendingResetIntent = PendingIntent.getBroadcast(act, BatchStarter.RESETALARM, resetIntent, 0);
			AlarmManager alarmResetManager = (AlarmManager)act.getSystemService(ALARM_SERVICE);
			alarmResetManager.set(AlarmManager.RTC_WAKEUP, calReset.getTimeInMillis(), pendingResetIntent); 
			Log.i("PageOptions", "RESETALARM done");
		} catch (Throwable e){Log.e("PageOptions", "RESETALARM: "+e.getMessage());} 
	}
}
