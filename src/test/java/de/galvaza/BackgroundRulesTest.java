/*
 * Checks the rules of the background work through the app's own receivers and services: the cache
 * cleanup that LoaderService runs when started, and the alarms that BatchStarter and TaskScheduler
 * arm. The cleanup test builds edition folders in the cache, each back-dated by whole days and
 * marked as kept locally or not in the "Download.txt" preferences. It then starts the service and
 * checks which folders and covers are left. The alarm tests read the alarms the shadow alarm
 * manager records, each with its pending intent's action and trigger time. Globals.init runs
 * before any cache path or the crypt is used.
 */
package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.galvaza.android.batch.BatchStarter;
import de.galvaza.android.batch.LoaderService;
import de.galvaza.android.batch.TaskScheduler;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.Globals;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules of the background work: cache cleanup ages and keep-days, the daily download's dates. */
public class BackgroundRulesTest extends AppTest {

	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), used to back-date files by whole days.
	 */
	private static final long DAY = 86400000L;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app());
	}

	/**
	 * The shadow keeps every alarm armed through the real manager, so a test can read each one's
	 * pending intent and trigger time.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** An edition folder of the cache, days old, kept locally or not. */
	private File edition(String name, long daysOld, boolean local) throws Exception {
		// Each edition gets a digiPaper.obj and a stored edition.obj, which the plain folder of
		// the cleanup test lacks.
		File dir = new File(Globals.getCachePath(), name);
		dir.mkdirs();
		new File(dir, "digiPaper.obj").createNewFile();
		PublicationList.Edition ed = new PublicationList.Edition();
		ed.setDatumString("2014-10-27");
		ed.setContainer(name);
		ed.store(dir + "/edition.obj");
		// The age is set after the files are made, because adding entries to a folder updates its
		// modification time; for daysOld 2 it becomes now minus 172800000 ms.
		dir.setLastModified(System.currentTimeMillis() - daysOld * DAY);
		// Committed at once, so the flag is already stored when the service runs.
		host.app().getSharedPreferences("Download.txt", 0).edit().putBoolean("lokal_" + name, local).commit();
		return dir;
	}

	private void cleanup() {
		// The host builds the service and calls its start command; settling for a second lets the
		// background work finish before the test looks at the files.
		host.startService(new Intent(host.app(), LoaderService.class));
		host.settle(1);
	}

	@Test
	public void cleanupAges() throws Exception {
		Globals.init(host.app());
		File old = edition("digipaper_a.iPhone", 2, false);
		File fresh = edition("digipaper_b.iPhone", 0, false);
		File local = edition("digipaper_c.iPhone", 2, true);
		File foreign = new File(Globals.getCachePath(), "fremd");
		foreign.mkdirs();
		foreign.setLastModified(System.currentTimeMillis() - 2 * DAY);
		// The two covers sit on either side of the ten-day limit: 11 days old goes, 9 days old
		// stays.
		File image = new File(Globals.getCacheGlobalImagePath(), "11.obj");
		File image9 = new File(Globals.getCacheGlobalImagePath(), "9.obj");
		image.createNewFile();
		image9.createNewFile();
		image.setLastModified(System.currentTimeMillis() - 11 * DAY);
		image9.setLastModified(System.currentTimeMillis() - 9 * DAY);
		cleanup();
		// older than a day and not kept locally; a folder that is no edition stays
		assertFalse(old.exists());
		assertTrue(fresh.exists() && local.exists() && foreign.exists());
		// covers older than ten days
		assertFalse(image.exists());
		assertTrue(image9.exists());
		// keep-days: a local edition dated longer ago loses its place
		prefs().edit().putString("downloadhold", "7").commit();
		cleanup();
		assertFalse(local.exists());
		// The default of true means this passes only if the flag was written as false, not if the
		// key was removed.
		assertFalse(host.app().getSharedPreferences("Download.txt", 0).getBoolean("lokal_digipaper_c.iPhone", true));
	}

	@Test
	public void dailyDownloadDates() throws Exception {
		prefs().edit().putBoolean("defaultpublication", true).putString("defaultpublicationoid", "100_10")
				.putBoolean("userok", true).putString("user", "anna").commit();
		Globals.init(host.app());
		// The password is stored encrypted by the app's crypt, which exists only after
		// Globals.init, so it is written in a second step.
		prefs().edit().putString("passwd", Globals.getCrypt().encrypt("rhein2014")).commit();
		// Taken before the broadcast, so the retry's trigger can be checked as now plus 15 minutes
		// (900000 ms), give or take one minute.
		long now = System.currentTimeMillis();
		new BatchStarter().onReceive(host.app(), new Intent("start"));
		// the daily run is armed for the download time; the newest edition (2014-10-28) is not
		// today's, so a retry follows in 15 minutes, unless that is already tomorrow
		boolean retry = false;
		// Every alarm must be either the retry "restart1" or the daily "start0"; any other action
		// fails.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			String action = shadowOf(a.operation).getSavedIntent().getAction();
			if (action.equals("restart1")) {
				retry = true;
				assertTrue(Math.abs(a.triggerAtTime - now - 15 * 60000L) < 60000L);
			} else
				assertEquals("start0", action);
		}
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 15);
		// A retry is expected only if 15 minutes from now is still today; at 23:50, for example,
		// it would fall on the next day, so none is armed.
		assertEquals(later.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH), retry);
		assertFalse(new File(Globals.getCachePath(), "digipaper_rz_20141028.iPhone").exists());
		// after the eleventh attempt no more
		int armed = alarms().getScheduledAlarms().size();
		// The eleventh retry arms nothing, so the count of alarms stays the same.
		new BatchStarter().onReceive(host.app(), new Intent("restart11"));
		assertEquals(armed, alarms().getScheduledAlarms().size());
	}

	@Test
	public void bootArmsTheDownloadOnlyForADefaultPublication() throws Exception {
		prefs().edit().putBoolean("userok", true).commit();
		// Logging in alone is not enough: without a default publication, booting arms no alarm.
		new TaskScheduler().onReceive(host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(alarms().peekNextScheduledAlarm());
		prefs().edit().putBoolean("defaultpublication", true).commit();
		new TaskScheduler().onReceive(host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("start", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
	}
}
