package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import static org.robolectric.Shadows.shadowOf;

import de.galvaza.android.Activity.AbonnementOptions;
import de.galvaza.android.Activity.Abonnieren;
import de.galvaza.android.Activity.VerlagActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.util.Globals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The publisher screen as a user runs it: publisher, publication, edition into the reader, the
 * subscription dialog, the "direct" item, web pages, news and the global search, and the rules
 * they rest on (ticket FREE or login, minimum search length).
 */
public class MainScreenTest extends AppTest {

	/** J5: publisher, publication, editions dialog; the newest (paid) edition opens for a logged-in user. */
	@Test
	public void editionOpensInReader() {
		storedLogin("anna", "rhein2014");
		start(VerlagActivity.class);
		host.tap("Verlag");
		host.tap("Rheintaler Zeitung");
		assertTrue(host.shows("Di. 28.10") && host.shows("Mo. 27.10"));
		host.tap("Lesen");
		assertTrue(readerEdition().contains("digipaper_rz_20141028"));
		assertNull(reader().getExtras().get("PAGE"));
	}

	/** J5: an edition's stored preview that no longer decodes is loaded again when the dialog shows it. */
	@Test
	public void brokenEditionPreviewLoadedAgain() throws Exception {
		storedLogin("anna", "rhein2014");
		start(VerlagActivity.class);
		host.tap("Verlag");
		host.tap("Rheintaler Zeitung");
		host.back();
		File preview = new File(Globals.getCacheGlobalImagePath(), "_content_digipaper_rz_20141027.iPhone_seite1.obj");
		Files.write(preview.toPath(), "kaputt".getBytes());
		host.tap("Verlag");
		host.tap("Rheintaler Zeitung");
		host.settle(2);
		assertNotNull(BitmapFactory.decodeFile(preview.getPath()));
	}

	/** J5 without login: the subscription dialog offers the login, the order page and the test publication. */
	@Test
	public void subscriptionDialogWithoutLogin() {
		start(VerlagActivity.class);
		host.tap("Verlag");
		assertTrue(host.shows(host.app().getString(R.string.aboneeded)));
		host.tap("Ich habe ein Abo");
		assertEquals(AbonnementOptions.class, host.top().getClass());
		host.menu("navigation_cancel");
		host.tap("Verlag");
		host.tap("Abo bestellen");
		assertEquals(Abonnieren.class, host.top().getClass());
		assertEquals(host.app().getString(R.string.abonnieren), page());
		assertNull(reader());
		// the test publication needs no subscription
		host.back();
		host.menu("navigation_cancel");
		host.tap("Verlag");
		host.tap("Testausgabe");
		assertTrue(readerEdition().contains("digipaper_demo_20141026"));
	}

	/** J13: after a new start, "direct" opens the newest edition of the last publication. */
	@Test
	public void directOpensLastPublication() {
		storedLogin("anna", "rhein2014");
		PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putString("lastpublication", "Rheintaler Zeitung").commit();
		start(VerlagActivity.class);
		assertTrue(host.menu("direct"));
		assertTrue(readerEdition().contains("digipaper_rz_20141028"));
	}

	/** J8: help, imprint and order page open in Abonnieren with their title. */
	@Test
	public void webPages() {
		start(VerlagActivity.class);
		String[][] pages = { { "hilfe", "fragen", "Fragen und Antworten" }, { "impressum", "impressum_url", "Impressum" },
				{ "abobestellen", "abonnieren", "Abo bestellen" } };
		for (String[] p : pages) {
			host.menu(p[0]);
			assertEquals(p[2], host.top().getTitle());
			assertEquals(host.app().getString(host.app().getResources().getIdentifier(p[1], "string", host.app().getPackageName())), page());
			host.back();
		}
	}

	/** J9: the news list unread and all entries; an opened entry counts as read from then on. */
	@Test
	public void news() {
		start(VerlagActivity.class);
		host.menu("nachrichten");
		host.tap("Neu: Suche über alle Ausgaben");
		assertTrue(host.texts().contains("[page http://127.0.0.1:8081/pages/hilfe.html]"));
		host.tap("Zurück");
		host.back();
		host.menu("nachrichten");
		assertTrue(host.shows("Die Rheintaler Zeitung als E-Paper"));
		assertFalse(host.shows("Neu: Suche über alle Ausgaben"));
		host.tap("Alle Nachrichten");
		assertTrue(host.shows("Neu: Suche über alle Ausgaben"));
	}

	/** J10: a hit on page 1 of a FREE edition opens it without login at that page and article. */
	@Test
	public void globalSearchHitOpensPageAndArticle() {
		start(VerlagActivity.class);
		search("Rheinbrücke");
		assertTrue(host.shows("28.10.2014 Rheintaler Zeitung"));
		host.tap("27.10.2014 Rheintaler Zeitung");
		assertTrue(readerEdition().contains("digipaper_rz_20141027"));
		assertEquals(0, reader().getExtras().get("PAGE"));
		assertEquals("a1_1", reader().getStringExtra("ARTICLE"));
	}

	/** A hit in a publication the user's publisher does not hold (anna reads the Rheintaler ones): told, no crash. */
	@Test
	public void globalSearchHitOutsideThePublisher() {
		storedLogin("anna", "rhein2014");
		start(VerlagActivity.class);
		host.tap("Verlag");
		host.back();
		search("Feuerwehr");
		host.tap("28.10.2014 Hohenfelder Bote");
		assertTrue(host.texts().contains("Publikation: Hohenfelder Bote nicht gefunden"));
	}

	/** A paid edition without login opens the order page, not the reader. */
	@Test
	public void paidEditionNeedsLogin() {
		start(VerlagActivity.class);
		search("Radweg");
		host.tap("28.10.2014 Rheintaler Zeitung");
		assertEquals(Abonnieren.class, host.top().getClass());
		assertNull(reader());
	}

	/** Fewer than search_minchar (4) characters are refused with a hint; four are searched. */
	@Test
	public void minimumSearchLength() {
		start(VerlagActivity.class);
		search("Bib");
		assertTrue(host.shows(host.app().getString(R.string.search_alert_min)));
		host.tap("OK");
		host.type("search", "Bibl");
		host.tap("Suchen");
		assertTrue(host.shows("27.10.2014 Rheintaler Zeitung"));
	}

	private void search(String text) {
		host.menu("globalsearch");
		host.type("search", text);
		host.tap("Suchen");
	}

	/** The address the top activity's web view loaded. */
	private String page() {
		return shadowOf((WebView) host.top().findViewById(R.id.webView1)).getLastLoadedUrl();
	}
}
