package de.galvaza.android.digipaper.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.galvaza.AppTest;
import de.galvaza.android.digipaper.beans.PageList.Page;
import de.galvaza.android.digipaper.beans.PageList.PageElem;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.EPaperSAXTotalParser;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.extern.UnicodeReader;
import gateway.Gateway;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's page list: digiPaper.xml with the articles, the ressorts
 * turned into page positions, and which article (or link) a tap at a point of a page hits.
 */
public class PageListTest extends AppTest {

	public static final File EDITION = new File(CONTENT, "editions/digipaper_rz_20141027");

	/** The edition's full page list (digiPaper.xml), as the download service reads it. */
	public static PageList pages() throws Exception {
		// the app's features (links are read with "linkliste")
		Globals.init(RuntimeEnvironment.getApplication());
		return EPaperSAXTotalParser.getInstance().get(new UnicodeReader(new FileInputStream(new File(EDITION, "digiPaper.xml"))), new PageList());
	}

	@Test
	public void digiPaperXmlGivesPagesWithArticles() throws Exception {
		PageList list = pages();
		assertEquals(3, list.getPages().size());
		Page first = list.getPages().get(0);
		assertEquals("1", first.getNummer());
		assertEquals("seite_1.pdf", first.getPdf());
		assertEquals(595, (int) first.getRect().width);
		assertEquals(842, (int) first.getRect().height);
		assertEquals(2, first.getElems().size());
		assertEquals("article-a1_1.xhtml", first.getElems().get(0).getTextModeUrl());
		assertEquals(1, first.getLinks().size());
		assertEquals(1, list.getPages().get(2).getElems().size());
		assertEquals(2, list.getPages().get(2).getPosition());
	}

	@Test
	public void ressortsPointAtThePagesTheyStartAndEnd() throws Exception {
		Data.getInstance().setPages(pages());
		Data.getInstance().setRessorts(null);
		Loader loader = new Loader();
		loader.setup("http://127.0.0.1:" + Gateway.PORT + "/content/digipaper_rz_20141027.iPhone/");
		ArrayList<Loader.RessourceLoc> ressorts = loader.getRessorts();
		assertEquals(3, ressorts.size());
		assertEquals("Lokales", ressorts.get(1).ident);
		assertEquals("2", ressorts.get(1).page);
		assertEquals("2", ressorts.get(1).pageto);
		assertEquals("vorschau_2.png", ressorts.get(1).id);
		// kept for the edition: the dialogs ask again
		assertSame(ressorts, loader.getRessorts());

		Data.getInstance().setRessorts(null);
		// the answer that could not be read is kept in the edition's folder
		Data.getInstance().setCacheDir(host.app().getCacheDir() + File.separator);
		loader.setup("http://127.0.0.1:" + Gateway.PORT + "/content/gibtesnicht.iPhone/");
		try {
			loader.getRessorts();
			fail("no ressorts without ressorts.xml");
		} catch (Exception e) {
		}
	}

	@Test
	public void tapHitsArticleOrItsLinkCorner() throws Exception {
		Page first = pages().getPages().get(0);
		float w = 595, h = 842;
		assertEquals("article-a1_1.xhtml", first.findElemIgnoreImage(0.5f, 0.3f).getTextModeUrl());
		// between the two articles, and beside the page's articles
		assertNull(first.findElemIgnoreImage(0.5f, 468 / h));
		assertNull(first.findElemIgnoreImage(0.02f, 0.3f));
		PageElem second = first.findElemIgnoreImage(0.5f, 0.8f);
		assertEquals("article-a1_2.xhtml", second.getTextModeUrl());
		assertNull(second.getSelLink());
		// the top left corner of an article with links is its link
		second = first.findElemIgnoreImage(38 / w, 479 / h);
		assertNotNull(second.getSelLink());
		assertEquals("http://127.0.0.1:8081/pages/abonnieren.html", second.getSelLink().getHref());
		assertTrue(pages().getPages().get(2).findElemIgnoreImage(0.5f, 0.9f).getTextModeUrl().contains("a3_1"));
		// an article wins over a smaller image box lying on it
		Page page = new Page("9", "seite_9.pdf", "");
		page.setRect(new PageList.Rect(0, 0, 100, 100));
		page.addElem(new PageElem(new PageList.Rect(0, 0, 100, 50), true, "a9_1"));
		page.addElem(new PageElem(new PageList.Rect(10, 10, 20, 20), false, "bild"));
		assertTrue(page.findElemIgnoreImage(0.15f, 0.15f).isArtikel());
	}
}
