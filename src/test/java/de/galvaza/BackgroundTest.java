package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.galvaza.android.batch.PublicationService;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.Globals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** J26 (and J25's download in the background): the receivers and services as the device starts them. */
public class BackgroundTest extends AppTest {

	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/** The sample content and an edition of the Rheintaler Zeitung dated today. */
	@Override
	protected File content() throws Exception {
		return contentWith("digipaper_rz_" + today, "lid=5100\noid=100\ndatum="
				+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\nticket=FREE\n");
	}

	@Test
	public void dailyDownloadFromBoot() throws Exception {
		Globals.init(host.app());
		// the account and the default publication as the options store them
		PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putBoolean("defaultpublication", true)
				.putString("defaultpublicationoid", "100_10").putBoolean("userok", true).putString("user", "anna")
				.putString("passwd", Globals.getCrypt().encrypt("rhein2014")).commit();
		host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle(0.5);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm start = alarms.getNextScheduledAlarm();
		assertEquals("start", shadowOf(start.operation).getSavedIntent().getAction());
		start.operation.send();
		host.settle(4);
		File dir = new File(Globals.getCachePath(), "digipaper_rz_" + today + ".iPhone");
		PublicationList.Edition ed = PublicationList.Edition.read(dir + "/edition.obj");
		assertEquals(100, ed.loaded);
		assertTrue(new File(dir, "seite_2.pdf").length() > 0 && new File(dir, "PAGES.dpm").length() > 0);
		// the next run at the download time (06:00), tomorrow
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertEquals("start0", shadowOf(next.operation).getSavedIntent().getAction());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(next.triggerAtTime);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(next.triggerAtTime > System.currentTimeMillis());
	}

	@Test
	public void startCleansCacheAndFetchesCovers() throws Exception {
		Globals.init(host.app());
		File old = new File(Globals.getCachePath(), "digipaper_rz_20141001.iPhone");
		old.mkdirs();
		new File(old, "digiPaper.obj").createNewFile();
		old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		File oldImage = new File(Globals.getCacheGlobalImagePath(), "_old.obj");
		oldImage.createNewFile();
		oldImage.setLastModified(System.currentTimeMillis() - 11 * 86400000L);
		openEdition("Rheintaler Verlagshaus", "Rheintaler Zeitung", "5001");
		// LoaderService at the start: a day-old edition and ten-day-old covers are gone
		assertTrue(!old.exists() && !oldImage.exists());
		// PublicationService, started as VerlagActivity starts it, on the publications now loaded:
		// the cover of the last edition in each one's list
		for (File cover : new File(Globals.getCacheGlobalImagePath()).listFiles())
			cover.delete();
		host.startService(new Intent(host.app(), PublicationService.class).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		host.settle(1);
		assertTrue(new File(Globals.getCacheGlobalImagePath(), "_content_digipaper_rz_20141027.iPhone_seite1.obj").length() > 0);
	}
}
