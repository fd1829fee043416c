/*
 * Integration tests of Loader and DPMReader against the local gateway replacement; host and
 * CONTENT are inherited from AppTest. The first test walks the app's data path in order:
 * publishers, then publications, editions, the selected edition's pages and a search. The other
 * tests cover the failure paths: a wrong password, a missing page PDF, downloads answered with 404
 * and a truncated gzip page list. Each test first calls loader() for its Globals setup.
 */
package de.galvaza.android.digipaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.galvaza.AppTest;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;

import gateway.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The data layer against the gateway replacement, as the app joins it. */
public class LoaderTest extends AppTest {

	/**
	 * Every test calls this first, even where it ignores the returned loader, because it needs
	 * Globals initialised with the test app. The loader then points at the gateway URL from
	 * R.string.url with the path /.
	 */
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
		// The sample content has three publishers. The first is expected to be Rheintaler
		// Verlagshaus, with a preview inside the folder of its 20141028 edition.
		assertEquals(3, publishers.size());
		PublicationList rheintaler = publishers.get(0);
		assertEquals("Rheintaler Verlagshaus", rheintaler.getVerlag());
		assertTrue(rheintaler.getPreviewUrl().endsWith("/content/digipaper_rz_20141028.iPhone/seite1.gif"));

		// Fills the publisher's publications in place; the result is read through rheintaler
		// afterwards.
		Loader.getPublicationList("", rheintaler);
		assertEquals(2, rheintaler.getPublications().size());
		PublicationList.Publication zeitung = rheintaler.find("Rheintaler Zeitung");

		ArrayList<PublicationList.Edition> editions = new ArrayList<PublicationList.Edition>();
		// Editions come newest first: index 0 is the 28.10.2014 edition and index 1 is the free
		// edition used below.
		Loader.getReleaseList(editions, zeitung.getOid());
		assertEquals("28.10.2014", editions.get(0).getDatumString());
		PublicationList.Edition free = editions.get(1);
		assertEquals(PublicationList.Edition.FREE, free.getTicket());

		// Selecting the free edition sets the page URL to that edition's .iPhone folder, which
		// preGetPDFList and search then use.
		loader.selectAusgabe(zeitung, free);
		assertTrue(loader.getPageUrl().endsWith("/content/digipaper_rz_20141027.iPhone/"));
		PageList pages = loader.preGetPDFList();
		assertEquals(3, pages.getPages().size());
		assertEquals("Sport", pages.getPages().get(2).getTitel());

		// The search runs on the selected edition and must find Rheinbrücke once, on page 1.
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
			// Passwords are passed encrypted with the app's crypt. The right one must be accepted
			// and a wrong one rejected.
			assertTrue(Loader.isAccount("anna", Globals.getCrypt().encrypt("rhein2014"), false, true));
			assertFalse(Loader.isAccount("anna", Globals.getCrypt().encrypt("falsch"), true, true));
		}
		Globals.Features = all;
	}

	/** A page PDF the gateway doesn't have: the download fails each time, no path of a missing file. */
	@Test
	public void missingPagePdfFailsAndLeavesThePageFree() throws Exception {
		Loader loader = loader();
		// storePDF needs a cache folder and a base URL in Data. The base URL is the sample
		// edition, which has no seite_9.pdf.
		Data.getInstance().setCacheDir(host.app().getCacheDir() + "/");
		Data.getInstance().setBaseUrl(Loader.getContentUrl() + "/digipaper_rz_20141027.iPhone");
		PageList.Page page = new PageList.Page("9", "seite_9.pdf", "");
		// Two rounds: the second call must fail as well, so a first failed download must not leave
		// anything behind that passes for the stored page.
		for (int i = 0; i < 2; i++)
			try {
				loader.storePDF(page);
				fail();
			} catch (IOException e) {
			}
	}

	/** Downloads the gateway answers "not found": failed, no file left, the connections given back. */
	@Test
	public void failedDownloadsReleaseTheirConnections() throws Exception {
		loader();
		String missing = Loader.getContentUrl() + "/digipaper_rz_20141027.iPhone/fehlt.pdf";
		File file = new File(host.app().getCacheDir(), "fehlt.pdf");
		DPMReader reader = new DPMReader();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(new ByteArrayOutputStream());
		// Reads DPMReader's private static connection pool by reflection, so the test can count
		// its connections.
		ThreadSafeClientConnManager pool = ReflectionHelpers.getStaticField(DPMReader.class, "connMan");
		// only the connections in use are left
		pool.closeIdleConnections(0, TimeUnit.MILLISECONDS);
		// The baseline: connections still in use after the idle ones are closed.
		int inUse = pool.getConnectionsInPool();
		for (int i = 0; i < 3; i++) {
			// writeToFile and writeToStream report the failure as 1, and writeTo returns the HTTP
			// status 404. Over three rounds, a connection kept by each failure would show as
			// growth of the pool.
			assertEquals(1, reader.writeToFile(missing, file.getPath()));
			assertEquals(1, reader.writeToStream(missing, out));
			assertEquals(404, reader.writeTo(zip, missing, "fehlt" + i));
		}
		assertEquals(0, out.size());
		// The name checked is the target path with the current thread id appended, the temporary
		// name a partial download would be left under.
		assertFalse(new File(file.getPath() + "." + Thread.currentThread().getId()).exists());
		pool.closeIdleConnections(0, TimeUnit.MILLISECONDS);
		// After idle connections are closed again, the pool must be back at the baseline, so every
		// failed response returned its connection.
		assertEquals(inUse, pool.getConnectionsInPool());
	}

	/** A broken digiPaper.xml.gz: the page list is read from digiPaper.xml instead, once. */
	@Test
	public void brokenGzipPageListFallsBackToThePlainOne() throws Exception {
		loader();
		// Builds a separate content folder with one edition, e1, holding the full digiPaper.xml
		// and a gzip of only part of it.
		File content = Files.createTempDirectory("content").toFile();
		File ed = new File(content, "editions/e1");
		ed.mkdirs();
		byte[] xml = Files.readAllBytes(new File(CONTENT, "editions/digipaper_rz_20141027/digiPaper.xml").toPath());
		Files.write(new File(ed, "digiPaper.xml").toPath(), xml);
		GZIPOutputStream gz = new GZIPOutputStream(Files.newOutputStream(new File(ed, "digiPaper.xml.gz").toPath()));
		// Only two thirds of the XML go into the gzip, for example 2000 of 3000 bytes, so the
		// unpacked document ends in the middle.
		gz.write(xml, 0, xml.length * 2 / 3);
		gz.close();
		// A second gateway on port 0 gets a free port and serves this folder, leaving the shared
		// gateway's content as it is. It is stopped in the finally block.
		Gateway second = Gateway.start(0, content);
		try {
			PageList pages = new PageList();
			// readXML is given the plain .xml URL; three pages can only come from the complete
			// plain file.
			Loader.getReader().readXML("http://127.0.0.1:" + second.getPort() + "/content/e1/digiPaper.xml", pages);
			assertEquals(3, pages.getPages().size());
		} finally {
			second.stop();
		}
	}
}
