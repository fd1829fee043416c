/*
 * Alarm-driven receiver that downloads the newest edition of the user's default publication each
 * day. A start or reset broadcast schedules the next daily alarm at the stored download time; a
 * reset first cancels a pending alarm. Every other broadcast checks Wi-Fi, the account and the
 * publication rights, fetches the release list, and hands the newest edition to the cache
 * controller unless it is already fully loaded. A failure schedules a restart 15 minutes later
 * with the attempt count raised by one, until the count passes ten or the retry would fall on the
 * next day.
 */
package de.galvaza.android.batch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.CacheController;
import de.galvaza.android.digipaper.util.CheckInternet;
import de.galvaza.android.digipaper.util.DPMReader;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.android.digipaper.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * ladet die Default-Ansicht
 * 
 */

public class BatchStarter extends BroadcastReceiver {

	protected static final int	WDHREQUEST		= 1;
	/**
	 * Request code shared by the daily and retry alarms, whose intents differ by their action
	 * strings.
	 */
	protected static final int	DAILYREQUEST	= 1;
	/**
	 * Highest attempt count still tried; a broadcast carrying a larger count only logs and
	 * schedules nothing more.
	 */
	protected static final int	MAXWDHREQUEST	= 10;

	private static final String	TAG				= "BatchStarter";
	public static final String	ACTIONSTART		= "start";
	private static final String	ACTIONRESTART	= "restart";
	public static final String	ACTIONRESET		= "reset";
	/**
	 * Extra holding the attempt count; the numeric suffix of a restart action overrides it.
	 */
	private static final String	PARAMCOUNT		= "COUNT";
	public static final int		RESETALARM		= 4;

	@Override
	public void onReceive(Context context, Intent intent) {
		int count = 0;
		try {
			Log.i(TAG, "receiving: " + intent.getAction());

			// Reset cancels the alarm matching an intent for this receiver with no action, then
			// falls through to the scheduling below.
			if (intent.getAction().equals(ACTIONRESET)) {
				Intent ausloeser = new Intent(context, BatchStarter.class);
				PendingIntent apinextbreak = PendingIntent.getBroadcast(
						context, DAILYREQUEST, ausloeser, 0);

				AlarmManager amgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				amgr.cancel(apinextbreak);

				Log.i(TAG, "ACTIONRESET done.");
			}

			// start0 is the action that setAlarm builds from ACTIONSTART and count 0, so each time
			// the daily alarm fires it schedules the next one.
			if (intent.getAction().equals(ACTIONSTART)
					|| intent.getAction().equals(ACTIONSTART + "0")
					|| intent.getAction().equals(ACTIONRESET)) {
				// Scheduling
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);

				// Only the hour and minute of the stored time are used, read in the device time
				// zone. The default is six hours after the epoch.
				Calendar uhrzeit = Calendar.getInstance();
				uhrzeit.setTimeInMillis(pref.getLong(
						"downloadtime", 6 * 60 * 60 * 1000));
				Calendar wecker = Calendar.getInstance();
				wecker.set(Calendar.HOUR_OF_DAY,
						uhrzeit.get(Calendar.HOUR_OF_DAY));
				wecker.set(Calendar.MINUTE, uhrzeit.get(Calendar.MINUTE));
				wecker.set(Calendar.SECOND, 0);
				wecker.set(Calendar.MILLISECOND, 0);

				// Example: with 06:00 stored and the receiver running at 07:30, today's 06:00 has
				// passed, so the alarm is set for tomorrow at 06:00.
				if ((new Date()).after(wecker.getTime()))
					wecker.add(Calendar.DAY_OF_MONTH, 1);

				setAlarm(context, wecker, ACTIONSTART, 0);
			}

			// Reset only reschedules; every other action attempts the download.
			if (!intent.getAction().equals(ACTIONRESET)) {
				Globals.init(context);
				count = intent.getIntExtra(PARAMCOUNT, 0);
				// Action restart3 yields count 3; an unparsable suffix is logged and the count
				// from the extra is kept.
				if (intent.getAction().startsWith(ACTIONRESTART))
					try {
						count = Integer.parseInt(intent.getAction()
								.substring(ACTIONRESTART.length()));
					} catch (Exception e) {
						Log.w(TAG, "Count: "
								+ intent.getAction().substring(
										ACTIONRESTART.length()));
					}
				// Missing Wi-Fi is raised as an exception so that the catch below schedules a
				// retry.
				if (count > MAXWDHREQUEST)
					Log.w(TAG, "Keine Internetverbindung: Maxattempts reached.");
				else if (!CheckInternet.isWifi(context))
					throw new Exception("Keine Internetverbindung (" + count
							+ ")");
				else
					startActEdition(context);
			}
		} catch (Throwable e) {
			// Catches everything, including exceptions from startActEdition such as an edition not
			// yet published.
			Log.w(TAG, "Error: " + e.getMessage());

			Calendar next = Calendar.getInstance();
			int mins = 15;
			next.add(Calendar.MINUTE, mins);
			count++;

			// Example: a failure at 23:50 gives 00:05 on the next day, so no retry is scheduled.
			Calendar now = Calendar.getInstance();
			// innerhalb 15 min andere Tagsgrenze? Kein weiterer Wdh-Versuch
			if (next.get(Calendar.DAY_OF_MONTH) != now
					.get(Calendar.DAY_OF_MONTH))
				Log.w(TAG, "Maxattempts reached.");
			else
				setAlarm(context, next, ACTIONRESTART, count);

		}
	}

	/**
	 * Schedules a one-shot wakeup broadcast to this receiver. The action is the name plus the
	 * count (restart and 2 give restart2), and the count is also put as an extra.
	 */
	private void setAlarm(Context context, Calendar next, String action,
			int count) {
		Intent ausloeser = new Intent(context, BatchStarter.class);
		ausloeser.setAction(action + String.valueOf(count));
		ausloeser.putExtra(PARAMCOUNT, count);
		PendingIntent apinextbreak;
		apinextbreak = PendingIntent.getBroadcast(context, DAILYREQUEST,
				ausloeser, 0);

		AlarmManager amgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		amgr.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), apinextbreak);

		Log.i(TAG, "set: " + next.getTime() + " (" + count + ")");
	}

	/**
	 * Reads defaultpublicationoid as oid_bid. Fewer than two parts stops with a log, and any parts
	 * after the second are ignored; for example, 123_45 gives oid 123 and bid 45.
	 */
	private void startActEdition(Context context) throws Exception {
		// pruefen
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String preferenceString = pref.getString(
				"defaultpublicationoid", "");

		StringTokenizer token = new StringTokenizer(preferenceString, "_");

		if (preferenceString.length() == 0 || token.countTokens() < 2)
			// Abbruch
			Log.i(TAG, "Keine Automatik: Fehlende ID. " + preferenceString);
		else {
			// verason auslesen
			String oid = token.nextToken();
			String bid = token.nextToken();
			String user = "";

			// The stored user name is used only when userok is set. Otherwise user stays empty and
			// can never reach the download branch, which requires a non-empty user.
			boolean accountOK = pref.getBoolean("userok", false);

			if (accountOK) {
				user = pref.getString("user", "");
			}

			Loader myLoader = new Loader();
			myLoader.setup(context.getString(R.string.url), Environment
					.getExternalStorageDirectory().getAbsolutePath());

			// User prüfen
			boolean pubOK = false;
			if (!Loader.isAccount(user,
					pref.getString("passwd", ""),
					pref.getBoolean("userok", false), false))
				Log.i(TAG, "isAccount false. " + preferenceString);

			else {
				PublicationList publicationList = new PublicationList();

				publicationList.setBid(bid);

				Loader.getPublicationList(user, publicationList);

				// Wird gefunden
				int len = 0;
				if (publicationList.getPublications() != null)
					len = publicationList.getPublications().size();

				// The publication counts as allowed only if its oid appears in the list fetched
				// for bid; a null list is treated as empty.
				for (int i = 0; i < len; i++)
					if (publicationList.getPublications().get(i)
							.getOid().equals(oid))
						pubOK = true;

				if (pubOK && user.length() != 0) {

					ArrayList<PublicationList.Edition> editions = new ArrayList<PublicationList.Edition>();
					String device = (Globals.isTablet() ? "iPad"
							: "iPhone");
					// Base64 DEFAULT output can contain '+', '/', '=' and line breaks, which
					// URLEncoder escapes before the value goes into the query.
					String surl = Loader.getServiceUrl()
							+ "?method=getReleaseList&id=" + oid
							+ "&userBase64=";
					surl = surl
							+ URLEncoder
									.encode(android.util.Base64
											.encodeToString(
													user.getBytes(),
													android.util.Base64.DEFAULT));

					surl = surl + "&device=" + device
							+ Globals.expandURL();

					new DPMReader().readReleaseList(surl, editions);

					PublicationList.Edition ed = null;
					if (editions.size() == 0) {
						Log.i(TAG, "Keine Ausgabe gefunden für " + user);
					} else { // ok, Ausgabe geliefert
						// The first entry of the release list is taken as the newest.
						int cmax = 0;

						// erste Ausgabe ist die neuste
						ed = editions.get(cmax);
						// zumindest nicht im Zeitraum? war leider doch
						// geliefert
						Calendar today = Calendar.getInstance();

						today.set(Calendar.HOUR_OF_DAY, 0);
						today.set(Calendar.MINUTE, 0);
						today.set(Calendar.SECOND, 0);
						today.set(Calendar.MILLISECOND, 0);

						// If even the newest edition is dated before today's midnight, this
						// exception triggers the 15-minute retry in onReceive.
						if (ed.getDate().before(today.getTime()))
							throw new Exception("Aktuelle Ausgabe "
									+ "(" + ed.getDatumString()
									+ ")" + " noch nicht verfügbar. "
									+ "Wiederhole...");
						else {

							String container;
							String subdir;
							container = ed
									.getContainer(device);

							{

								subdir = Globals.getCachePath()
										+ File.separator
										+ container + File.separator;

								// A cached edition.obj whose loaded value is 100 means the edition
								// is fully downloaded, so nothing is started. Otherwise the
								// download is started or restarted.
								if (new File(subdir).exists()
										&& new File(subdir
												+ File.separator
												+ "edition.obj")
												.exists()) {
									// edition
									// laden
									PublicationList.Edition olded = PublicationList.Edition
											.read(subdir
													+ File.separator
													+ "edition.obj");

									// bereits vollständig geladen
									if (olded.loaded == 100) {
										Log.i(TAG,
												"Download: "
														+ ed.getIdent()
														+ " fertig");
										return;
									}
								}

								// (erneut) starten
								Log.i(TAG,
										"starte DownloadService: "
												+ ed.getIdent());
								ed.setPublication(pref
										.getString(
												"defaultpublicationname",
												""));

								CacheController.CacheEntry cacheEntry = CacheController
										.getInstance(
												context).get(
												ed);
								CacheController
										.getInstance(
												context)
										.download(
												ed,
												cacheEntry);
								Log.i(TAG,
										"gestartet DownloadService: "
												+ ed.getIdent());
							}
						}
					}
				} else {
					// kann evtl Fehler auftreten
					try {
						// Without permission or a user, automatic loading is switched off by
						// clearing defaultpublication; a failure here is only logged.
						SharedPreferences.Editor ed = pref.edit();
						ed.putBoolean("defaultpublication", false);
						ed.commit();
					} catch (Exception e) {
						Log.i(TAG,
								"Keine Automatik: " + preferenceString + " "
										+ e.getMessage());
					}
					Log.i(TAG,
							"Keine Berechtigung auf: " + preferenceString);
				}
			}
		}
	}

}
