package de.galvaza.android.digipaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.galvaza.AppTest;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;

import java.util.ArrayList;

import org.junit.Test;

/** The data layer against the gateway replacement, as the app joins it. */
public class LoaderTest extends AppTest {

	private Loader loader() {
		Globals.init(host.app());
		Loader loader = new Loader();
		loader.setup(host.app().getString(R.string.url), "/");
		return loader;
	}

	@Test
	public void publishersPublicationsEditionsAndPages() throws Exception {
		Loader loader = loader();
		ArrayList<PublicationList> publishers = Loader.getPublisherList("", true, "99");
		assertEquals(3, publishers.size());
		PublicationList rheintaler = publishers.get(0);
		assertEquals("Rheintaler Verlagshaus", rheintaler.getVerlag());
		assertTrue(rheintaler.getPreviewUrl().endsWith("/content/digipaper_rz_20141028.iPhone/seite1.gif"));

		Loader.getPublicationList("", rheintaler);
		assertEquals(2, rheintaler.getPublications().size());
		PublicationList.Publication zeitung = rheintaler.find("Rheintaler Zeitung");

		ArrayList<PublicationList.Edition> editions = new ArrayList<PublicationList.Edition>();
		Loader.getReleaseList(editions, zeitung.getOid());
		assertEquals("28.10.2014", editions.get(0).getDatumString());
		PublicationList.Edition free = editions.get(1);
		assertEquals(PublicationList.Edition.FREE, free.getTicket());

		loader.selectAusgabe(zeitung, free);
		assertTrue(loader.getPageUrl().endsWith("/content/digipaper_rz_20141027.iPhone/"));
		PageList pages = loader.preGetPDFList();
		assertEquals(3, pages.getPages().size());
		assertEquals("Sport", pages.getPages().get(2).getTitel());

		ArrayList<Loader.RessourceLoc> hits = loader.search("Rheinbrücke");
		assertEquals(1, hits.size());
		assertEquals("1", hits.get(0).page);
	}

	@Test
	public void accountCheckAcceptsTheRightPasswordOnly() throws Exception {
		loader();
		// getAccess (feature checkAccess), then isAuth
		String all = Globals.Features;
		for (String features : new String[] { all, "" }) {
			Globals.Features = features;
			assertTrue(Loader.isAccount("anna", Globals.getCrypt().encrypt("rhein2014"), false, true));
			assertFalse(Loader.isAccount("anna", Globals.getCrypt().encrypt("falsch"), true, true));
		}
		Globals.Features = all;
	}
}
