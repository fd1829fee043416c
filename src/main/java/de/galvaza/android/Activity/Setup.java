/*
 * Entry screen for account, help, ordering and publisher settings. Each button opens its screen
 * with startActivityForResult. Only the IntentKonfig result is inspected: onActivityResult reads
 * the "userok" preference and warns when it is not set. The FAQ row is hidden when its URL string
 * is empty, and the version button shows the package version name.
 */
package de.galvaza.android.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.util.CheckInternet;

public class Setup extends Activity {
	/**
	 * Request codes for startActivityForResult; both the account and the publisher options return
	 * with IntentKonfig.
	 */
	protected static final int IntentMakeAbo=0;
	protected static final int IntentFragen=1;
	protected static final int IntentBestellen=2;
	protected static final int IntentKonfig=3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup);
		
		Button mAuswahl=(Button)findViewById(R.id.zugang);
		if (mAuswahl!=null)
			mAuswahl.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(Setup.this, AbonnementOptions.class);
					intent.setAction(Intent.ACTION_VIEW);
					// When the online check fails, a toast appears instead of the account screen.
					if (!CheckInternet.testOnlineOrDie(Setup.this,false)) {
						Toast.makeText(Setup.this, R.string.server_alert_title_nouser, Toast.LENGTH_LONG).show();
					}
					else
						Setup.this.startActivityForResult(intent,IntentKonfig);
				}
			});
		
		// An empty URL disables the FAQ button and hides its table row below.
		final String url=getString(R.string.fragen)!=null?getString(R.string.fragen):"";
		Button fragen=(Button)findViewById(R.id.fragen);
		if ((fragen!=null)&&(url.length()>0))
			fragen.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {

					Intent intent=new Intent();
					intent.setClass(Setup.this, Abonnieren.class);
					// Abonnieren receives the URL as "PAGE" and its heading as "TITLE"; the order
					// button below does the same.
					intent.putExtra("PAGE", url);
					intent.putExtra("TITLE", getString(R.string.fragen_title)!=null?getString(R.string.fragen_title):"");
					intent.setAction(Intent.ACTION_VIEW);
					Setup.this.startActivityForResult(intent,IntentFragen);
				}
			});
		if (url.length()==0) {
			TableRow t=(TableRow)findViewById(R.id.tableRowFragenundAntworten);
			if (t!=null) t.setVisibility(View.GONE);
		}
		
		Button bestellen=(Button)findViewById(R.id.bestellen);
		if (bestellen!=null) {
			final String page=getString(R.string.abonnieren)!=null?getString(R.string.abonnieren):"";
			bestellen.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {

					Intent intent=new Intent();
					intent.setClass(Setup.this, Abonnieren.class);
					intent.putExtra("PAGE", page);
					intent.putExtra("TITLE", getString(R.string.abonnieren_title)!=null?getString(R.string.abonnieren_title):"");
					intent.setAction(Intent.ACTION_VIEW);
					Setup.this.startActivityForResult(intent,IntentBestellen);
				}
			});
		}

		Button einstellungen=(Button)findViewById(R.id.einstellungen);
		if (einstellungen!=null) {
			einstellungen.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {

					Intent intent=new Intent();
					intent.setClass(Setup.this, VerlagOptions.class);
					intent.setAction(Intent.ACTION_VIEW);
					Setup.this.startActivityForResult(intent,IntentKonfig);
				}
			});
		}
		
		Button version=(Button)findViewById(R.id.bVersion);
		if (version!=null) {
			try {
				PackageManager pm=getPackageManager();
				// Failing to read package info only logs a warning, and the button keeps its
				// layout text.
				PackageInfo pi=pm.getPackageInfo(getPackageName(), 0);
				version.setText(pi.versionName);
			} catch (Throwable e) {
				Log.w("Setup",""+e.getMessage());
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean ret=true;
		// Home starts the launcher activity with CLEAR_TOP.
		if (menuItem.getItemId()==android.R.id.home) {
			Intent intent=getPackageManager().getLaunchIntentForPackage(getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else
			ret=super.onOptionsItemSelected(menuItem);
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==IntentKonfig) {
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
			Log.d("Setup","accountOK: "+prefs.getBoolean("userok", false));
			// A missing "userok" flag counts as false, so the wrong-user toast appears then too.
			if (!prefs.getBoolean("userok",false)) {
				Toast.makeText(this, R.string.wrongUser, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only logs the pause; no state is saved here.
		Log.v("setup","Pausing");
	}

}
