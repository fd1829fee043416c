/*
 * Robolectric tests of the bean classes: container names for each device, finding a publication by
 * name, storing and reading back an edition and a parcel file, page navigation that wraps around,
 * and position parsing. Each test builds its own objects. Only the two file tests use the
 * temporary folder.
 */
package de.galvaza.android.digipaper.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of publications, editions and page lists that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BeansTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so files stored by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The ident and the date string are both set to the given date, so a test only varies the
	 * container.
	 */
	private static PublicationList.Edition edition(String datum, String container) {
		PublicationList.Edition ed = new PublicationList.Edition();
		ed.setIdent(datum);
		ed.setDatumString(datum);
		ed.setContainer(container);
		return ed;
	}

	@Test
	public void editionFolderIsTheContainerForTheDevice() {
		PublicationList.Edition ed = edition("2014-10-27", "digipaper_rz_20141027.dpm");
		// For a generic .dpm container the test expects the ending to be replaced by the device
		// name: digipaper_rz_20141027.dpm with iPhone gives digipaper_rz_20141027.iPhone.
		assertEquals("digipaper_rz_20141027.iPhone", ed.getContainer("iPhone"));
		ed.setContainer("digipaper_rz_20141027_iPad.dpm");
		// A container that already names a device, as in _iPad, is expected to keep that name and
		// lose only the .dpm ending.
		assertEquals("digipaper_rz_20141027_iPad", ed.getContainer("iPad"));

		// without a container the template gets the edition's date
		PublicationList.Edition built = edition("2014-10-28", "");
		// DATUM in the template is expected to become the date without dashes, and the .dpm ending
		// is dropped: 2014-10-28 gives digipaper_rz_20141028.
		built.buildContainer("digipaper_rz_DATUM.dpm", "DATUM");
		assertEquals("digipaper_rz_20141028", built.container);
	}

	@Test
	public void firstPublicationIsFoundByName() {
		PublicationList list = new PublicationList();
		PublicationList.Publication undated = new PublicationList.Publication();
		undated.setIdent("Rheintaler Zeitung");
		PublicationList.Edition none = new PublicationList.Edition();
		none.setDate(null);
		undated.add(none);
		PublicationList.Publication dated = new PublicationList.Publication();
		dated.setIdent("Rheintaler Wochenspiegel");
		dated.add(edition("2014-10-25", "digipaper_rw_20141025.dpm"));
		list.add(undated);
		list.add(dated);

		// an edition without date counts as one of today
		assertSame(undated, list.first());
		// A part of the ident is enough to match: Wochen finds Rheintaler Wochenspiegel.
		assertSame(dated, list.first("Wochen"));
		// With no match the result is a publication with an empty ident, not null, so getIdent()
		// can be called on it directly.
		assertEquals("", list.first("Bote").getIdent());

		// publications arriving again are not added twice
		ArrayList<PublicationList.Publication> again = new ArrayList<PublicationList.Publication>();
		again.add(dated);
		list.addPublications(again);
		assertEquals(2, list.getPublications().size());
	}

	@Test
	public void storedEditionReadsBack() throws Exception {
		PublicationList.Edition ed = edition("2014-10-27", "digipaper_rz_20141027.dpm");
		ed.setLid("5001");
		ed.setPublication("Rheintaler Zeitung");
		String path = new File(tmp.getRoot(), "edition.obj").getPath();
		ed.store(path);

		PublicationList.Edition back = PublicationList.Edition.read(path);
		assertEquals("5001", back.getLid());
		// The date set as 2014-10-27 is expected back in German form, 27.10.2014.
		assertEquals("27.10.2014", back.getDatumString());
		assertEquals("Rheintaler Zeitung", back.getPublication());
		assertEquals("digipaper_rz_20141027.dpm", back.container);
		// reading back leaves no file open
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			PublicationList.Edition.read(path);
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void parcelFileReadsBack() throws Exception {
		String path = new File(tmp.getRoot(), "verlage.parcel").getPath();
		// An empty publisher list is written to a parcel file with a gateway URL and a content
		// URL, and createFromFile2 must return both URLs.
		new VerlagsAuswahl(new ArrayList<PublicationList>(), "http://gateway/", "http://gateway/content").storeParcel(path);
		VerlagsAuswahl back = VerlagsAuswahl.createFromFile2(path);
		assertEquals("http://gateway/", back.getUrl());
		assertEquals("http://gateway/content", back.getContentUrl());
	}

	@Test
	public void pagesWrapAndAreFoundByNumber() {
		PageList list = new PageList();
		for (String n : new String[] { "1", "2", "3" })
			list.addPage(new PageList.Page(n, "seite_" + n + ".pdf", ""));
		ArrayList<PageList.Page> pages = list.getPages();
		// next of the last page wraps around to the first, and prev of the first wraps around to
		// the last.
		assertSame(pages.get(0), list.next(pages.get(2)));
		assertSame(pages.get(2), list.prev(pages.get(0)));
		assertEquals(1, list.findPagePosition("2"));
		// An unknown page number gives position 0, the first page, rather than -1.
		assertEquals(0, list.findPagePosition("9"));
	}

	@Test
	public void positionsAcceptADecimalComma() {
		// The comma in 12,5 is read as a decimal point. The empty width and the non-numeric height
		// both come back as 0.
		PageList.Rect r = PageList.Rect.parse("12,5", "20", "", "x");
		assertEquals(12.5f, r.x, 0f);
		assertEquals(20f, r.y, 0f);
		assertEquals(0f, r.width, 0f);
		assertEquals(0f, r.height, 0f);
	}
}
