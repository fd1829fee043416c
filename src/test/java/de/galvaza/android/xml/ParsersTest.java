/*
 * Feeds each of the app's XML parsers a small inline document and checks what it fills in. The
 * documents cover publisher lists, object and publication lists, release lists, the publication
 * tree filtered by device, account access, pages, search hits, RSS items and article text. Each
 * parser is a singleton from getInstance(). Its get(stream, target) fills the given list or bean
 * in place, except AccessParser, whose get returns the result.
 */
package de.galvaza.android.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.galvaza.android.digipaper.beans.Account;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.beans.RSSFeed;
import de.galvaza.android.digipaper.beans.VerlagsAuswahl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway's and the edition's XML, each in the form its parser reads. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private static InputStream xml(String s) throws Exception {
		// Encodes as UTF-8 so that the umlauts in the search and article tests reach the parsers
		// intact.
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	@Test
	public void publisherFirstContainerListKeepsFirstOfEachBid() throws Exception {
		ArrayList<PublicationList> list = new ArrayList<PublicationList>();
		// The second publisher repeats bid 10 and is expected to be dropped, keeping the first
		// one's name and container, so three entries give two.
		PublisherFirstContainerParser.getInstance().get(xml("<table>"
				+ "<publisher.name publisher.bid=\"10\">Rheintaler<dprelease.container>digipaper_a.dpm</dprelease.container></publisher.name>"
				+ "<publisher.name publisher.bid=\"10\">Doppelt<dprelease.container>digipaper_b.dpm</dprelease.container></publisher.name>"
				+ "<publisher.name publisher.bid=\"20\">Hohenfelder<dprelease.container>digipaper_c.dpm</dprelease.container></publisher.name>"
				+ "</table>"), list);
		assertEquals(2, list.size());
		assertEquals("Rheintaler", list.get(0).getVerlag());
		assertEquals("digipaper_a.dpm", list.get(0).getContainer());
		assertEquals("20", list.get(1).getBid());
		// Publishers read this way are expected to be active for the user.
		assertTrue(list.get(1).isUseractiv());
	}

	@Test
	public void publisherListActivatesOnlyNamedPublishers() throws Exception {
		ArrayList<PublicationList> list = new ArrayList<PublicationList>();
		for (String bid : new String[] { "10", "20" }) {
			PublicationList p = new PublicationList();
			p.setBid(bid);
			p.setUseractiv(true);
			list.add(p);
		}
		// Bid 30 is not in the list and must not be added. Bid 10 is missing from the answer and
		// must be switched off.
		PublisherListParser.getInstance().get(xml("<table><publisher.name publisher.bid=\"20\">H</publisher.name>"
				+ "<publisher.name publisher.bid=\"30\">Fremd</publisher.name></table>"), list);
		assertFalse(list.get(0).isUseractiv());
		assertTrue(list.get(1).isUseractiv());
		// countActiv counts the active entries, which here is only bid 20.
		assertEquals(1, PublisherListParser.countActiv(list));
	}

	@Test
	public void objectAndPublicationListsReadOidByPosition() throws Exception {
		ArrayList<String> oids = new ArrayList<String>();
		// The first element has another attribute after dpobject.oid, and the oid must still come
		// out as 100.
		String doc = "<table><dpobject.name dpobject.oid=\"100\" x=\"y\">Rheintaler Zeitung</dpobject.name>"
				+ "<dpobject.name dpobject.oid=\"101\">Wochenspiegel</dpobject.name></table>";
		// ObjectListParser collects only the oids. The same document through PublicationListParser
		// gives whole publications with name and oid.
		ObjectListParser.getInstance().get(xml(doc), oids);
		assertEquals("[100, 101]", oids.toString());

		PublicationList pub = new PublicationList();
		PublicationListParser.getInstance().get(xml(doc), pub);
		assertEquals(2, pub.getPublications().size());
		assertEquals("Wochenspiegel", pub.getPublications().get(1).getIdent());
		assertEquals("101", pub.getPublications().get(1).getOid());
	}

	@Test
	public void releaseListSortsNewestFirstAndUpdatesTickets() throws Exception {
		ArrayList<PublicationList.Edition> eds = new ArrayList<PublicationList.Edition>();
		// The releases arrive oldest first and are expected back newest first, with lid 5002 at
		// index 0.
		ReleaseListParser.getInstance().get(xml("<table>"
				+ "<dprelease.datetime dprelease.lid=\"5001\" dprelease.ticket=\"FREE\">2014-10-27</dprelease.datetime>"
				+ "<dprelease.datetime dprelease.lid=\"5002\" dprelease.ticket=\"rz\">2014-10-28</dprelease.datetime>"
				+ "</table>"), eds);
		assertEquals("5002", eds.get(0).getLid());
		// The date text 2014-10-28 is stored in German form, 28.10.2014.
		assertEquals("28.10.2014", eds.get(0).getDatumString());
		assertEquals(PublicationList.Edition.FREE, eds.get(1).getTicket());

		// the same edition again: no second entry, its ticket is updated
		ReleaseListParser.getInstance().get(xml("<table>"
				+ "<dprelease.datetime dprelease.lid=\"5001\" dprelease.ticket=\"paid\">2014-10-27</dprelease.datetime></table>"), eds);
		// Entries are merged by lid: 5001 is found again, and its ticket changes from FREE to
		// paid.
		assertEquals(2, eds.size());
		assertEquals("paid", eds.get(1).getTicket());
	}

	@Test
	public void publicationListKeepsReleasesOfThisDevice() throws Exception {
		VerlagsAuswahl all = new VerlagsAuswahl();
		// These attributes carry no dprelease. prefix. Of the two releases, only the iPhone one,
		// lid 2, is expected in the publication.
		PublicationParser.getInstance().get(xml("<table><publisher.name publisher.bid=\"10\">Rheintaler"
				+ "<dpobject.name dpobject.oid=\"100\">Zeitung"
				+ "<dprelease.datetime device=\"iPad\" lid=\"1\">2014-10-26</dprelease.datetime>"
				+ "<dprelease.datetime device=\"iPhone\" lid=\"2\">2014-10-27</dprelease.datetime>"
				+ "</dpobject.name></publisher.name></table>"), all);
		// The tree is reached through its nesting: the first publisher's first publication.
		PublicationList.Publication pub = all.get().get(0).getPublications().get(0);
		assertEquals("Zeitung", pub.getIdent());
		assertEquals(1, pub.getEditions().size());
		assertEquals("2", pub.getEditions().get(0).getLid());
	}

	@Test
	public void accessFillsTheAccount() throws Exception {
		// AccessParser returns an Object that is cast to Account. The text true sets isAccount,
		// and maximum and used are read as ints.
		Account acc = (Account) AccessParser.getInstance().get(xml(
				"<table><access>true<user>anna<maximum>3</maximum><used>1</used></user></access></table>"));
		assertTrue(acc.isAccount);
		assertEquals("anna", acc.user);
		assertEquals(3, acc.maximum);
		assertEquals(1, acc.used);
	}

	@Test
	public void pagesTakeTitleBeforeNumberAndImagePathFromPdf() throws Exception {
		PageList list = new PageList();
		// The first page has a title before its number and its pdf under a pdf/ folder. The second
		// page has no title.
		PagesPreParser.getInstance().get(xml("<pages>"
				+ "<page><title>Titelseite</title><no>1</no><preview-url>vorschau_1.png</preview-url><page-url>x</page-url><pdf>pdf/seite_1.pdf</pdf></page>"
				+ "<page><no>2</no><pdf>seite_2.pdf</pdf></page></pages>"), list);
		assertEquals(2, list.getPages().size());
		PageList.Page first = list.getPages().get(0);
		assertEquals("Titelseite", first.getTitel());
		assertEquals("1", first.getNummer());
		// The full-image path is derived from the pdf path by swapping folder and extension:
		// pdf/seite_1.pdf becomes jpg/seite_1.jpg.
		assertEquals("jpg/seite_1.jpg", first.getVollbild());
		// A page without a title gets an empty title, not null.
		assertEquals("", list.getPages().get(1).getTitel());
	}

	@Test
	public void searchHitsInheritFieldsOfThePreviousHit() throws Exception {
		ArrayList<SearchParser.SearchItem> hits = new ArrayList<SearchParser.SearchItem>();
		// One page element with nested title, ressort, reference and data. The document below
		// wraps it in publisher, publication and edition levels, each element's text before its
		// child.
		String p = "<dpsearch.pno>1<dpsearch.ptitle>Titelseite<dpsearch.ressort>Lokales<dpsearch.reference>a1_1.xml<dpsearch.data>Die Rheinbrücke</dpsearch.data>";
		SearchParser.getInstance().get(xml("<table><total>2</total><dpsearch.bid>10<dpsearch.bidname>Rheintaler<dpsearch.oid>100"
				+ "<dpsearch.oidname>Zeitung<dpsearch.lid>5001<dpsearch.datetime>2014-10-27 00:00:00.0"
				+ p + "<dpsearch.data>Noch einmal</dpsearch.data></dpsearch.reference></dpsearch.ressort></dpsearch.ptitle></dpsearch.pno>"
				+ "</dpsearch.datetime></dpsearch.lid></dpsearch.oidname></dpsearch.oid></dpsearch.bidname></dpsearch.bid></table>"), hits);
		// The second data element, which follows the first one's close, makes a second hit that
		// keeps the enclosing fields, such as lid 5001.
		assertEquals(2, hits.size());
		// The reference a1_1.xml is stored without its .xml ending.
		assertEquals("a1_1", hits.get(0).reference);
		assertEquals("Die Rheinbrücke", hits.get(0).data);
		assertEquals("Noch einmal", hits.get(1).data);
		assertEquals("5001", hits.get(1).lid);
	}

	@Test
	public void rssItemsAreCommittedAtChannelLevel() throws Exception {
		RSSFeed feed = new RSSFeed();
		RSSParser.getInstance().get(xml("<rss><channel>\n<title>News</title>\n"
				+ "<item>\n<title>Eins</title>\n<guid>g1</guid>\n</item>\n"
				+ "<item>\n<title>Zwei</title>\n<pubDate>Mon, 27 Oct</pubDate>\n</item>\n</channel></rss>"), feed);
		assertEquals(2, feed.getList().size());
		// The first item's guid is taken from its guid element.
		assertEquals("g1", feed.getList().get(0).getGuid());
		// The second item has no guid, so its guid is expected to be the pubDate with the comma
		// replaced by a space: Mon, 27 Oct gives Mon  27 Oct, with two spaces.
		assertEquals("Mon  27 Oct", feed.getList().get(1).getGuid());
	}

	@Test
	public void articleTextIsTheBodyLineByLine() throws Exception {
		StringBuffer text = new StringBuffer();
		ArticleParser.getInstance().get(xml("<html><head><title>T</title></head><body><h1> Brücke </h1><p>Neu gebaut.</p></body></html>"), text);
		// Only the body text comes out: the head title T is left out, each element's text is
		// trimmed (the spaced Brücke comes out as Brücke), and each line ends with a newline.
		assertEquals("Brücke\nNeu gebaut.\n", text.toString());
	}
}
