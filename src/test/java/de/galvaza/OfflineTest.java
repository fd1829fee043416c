package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.galvaza.android.Activity.LocalActivity;
import de.galvaza.android.Activity.PagePDFActivity;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.LocalLoader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** J24, J25: editions kept on the device, read offline, and the downloads behind them. */
public class OfflineTest extends AppTest {

	/** Opens edition 2014-10-27 and keeps it locally (reader menu, "Lokal sichern"); its cache folder. */
	private File storeLocally() throws Exception {
		openEdition("Rheintaler Verlagshaus", "Rheintaler Zeitung", "5001");
		File dir = new File(Data.getInstance().getCacheDir());
		// opening the edition loaded its page list and, on WLAN, all its pages
		assertTrue(new File(dir, "digiPaper.obj").exists() && new File(dir, "ready.txt").exists());
		host.menu("lokaledaten");
		host.tap("Lokal sichern");
		host.settle(1);
		host.back();
		return dir;
	}

	@Test
	public void keepReadOfflineDelete() throws Exception {
		File dir = storeLocally();
		host.menu("daten");
		String texts = host.texts();
		assertTrue(texts, texts.contains("Lokale Ablage (1)") && texts.contains("Rheintaler Zeitung\n27.10.2014\n"));
		assertTrue(texts, texts.matches("(?s).*27.10.2014\n\\d+ KB\n.*"));
		gateway.stop();
		gateway = null;
		host.tap("27.10.2014");
		host.settle(2);
		assertTrue(host.top() instanceof PagePDFActivity);
		assertTrue(Data.getInstance().getLoader() instanceof LocalLoader);
		assertEquals(new File(dir, "seite_1.pdf").getPath(), new File(Data.getInstance().getPage().getPath()).getPath());
		host.back();
		host.tap("Löschen");
		host.tap("Löschen");
		assertTrue(host.texts().contains("Gelöscht"));
		host.back();
		host.menu("daten");
		assertTrue(host.texts().contains("Keine lokal gespeicherten Ausgaben"));
		host.menu("options");
		((ListPreference) ((PreferenceActivity) host.top()).findPreference("downloadhold")).setValue("7");
		host.back();
		assertEquals("7", PreferenceManager.getDefaultSharedPreferences(host.app()).getString("downloadhold", ""));
	}

	/**
	 * Edition folders whose edition.obj cannot be read (a garbled size) leave the others listed;
	 * four of them, so that the folder listing has one before the good one.
	 */
	@Test
	public void unreadableEditionLeavesTheOthers() throws Exception {
		File dir = storeLocally();
		for (String name : new String[] { "a", "h", "p", "x" }) {
			File broken = new File(dir.getParentFile(), "digipaper_" + name + "_20141027.iPhone");
			broken.mkdirs();
			Files.write(new File(broken, "edition.obj").toPath(), ("x\n1\nc\n\nRheintaler Zeitung\n20141027\n1,5 MB\n").getBytes());
		}
		host.menu("daten");
		String texts = host.texts();
		assertTrue(texts, texts.contains("Lokale Ablage (1)") && texts.contains("Rheintaler Zeitung\n27.10.2014\n"));
	}

	@Test
	public void unfinishedDownloadRestarts() throws Exception {
		File dir = storeLocally();
		// the download was cut off: a page missing, edition.obj at 40 %
		new File(dir, "seite_2.pdf").delete();
		PublicationList.Edition ed = PublicationList.Edition.read(dir + "/edition.obj");
		ed.loaded = 40;
		ed.store(dir + "/edition.obj");
		host.menu("daten");
		Host.out.println(host.texts());
		host.settle(3);
		Host.out.println(host.texts());
		assertTrue(host.top() instanceof LocalActivity);
		assertTrue(new File(dir, "seite_2.pdf").length() > 0);
		assertEquals(100, PublicationList.Edition.read(dir + "/edition.obj").loaded);
		assertTrue(host.texts(), host.texts().matches("(?s).*27.10.2014\n\\d+ KB\n.*"));
	}
}
