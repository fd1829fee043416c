/*
 * Feeds ArticleParser a small article's markup and checks the text it yields, then builds one page
 * of two article elements and one image element and checks how the page steps between them and how
 * ArticleActivityText.findElement places an element in the article list.
 */
package de.galvaza.android.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.xml.ArticleParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the article screen rests on: the text read aloud, the order of the elements. */
@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest {

	@Test
	public void articleTextIsTheBodyLineByLine() throws Exception {
		String markup = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head><title>Titel</title></head>"
				+ "<body><h1>Brücke</h1><p>Erster <b>fetter</b> Satz.</p>\n<p> Zweiter </p></body></html>";
		StringBuffer text = new StringBuffer();
		ArticleParser.getInstance().get(new ByteArrayInputStream(markup.getBytes("UTF-8")), text);
		// The head's title is dropped; each body text piece gets its own line, so the bold word
		// splits the sentence into three lines, the newline between the paragraphs becomes an
		// empty line, and " Zweiter " loses its spaces.
		assertEquals("Brücke\nErster\nfetter\nSatz.\n\nZweiter\n", text.toString());
		// other targets are left alone
		StringBuilder other = new StringBuilder();
		assertSame(other, ArticleParser.getInstance().get(new ByteArrayInputStream(markup.getBytes("UTF-8")), other));
		assertEquals(0, other.length());
	}

	@Test
	public void neighboursAreOfTheSameKindAndWrap() {
		PageList.Page page = new PageList.Page("1", "seite_1.pdf", "vorschau_1.png");
		PageList.PageElem a1 = new PageList.PageElem(null, true, "a1.xml");
		PageList.PageElem b1 = new PageList.PageElem(null, false, "b1.jpg");
		PageList.PageElem a2 = new PageList.PageElem(null, true, "a2.xml");
		page.addElem(a1);
		page.addElem(b1);
		page.addElem(a2);
		// The true flag marks a1 and a2 as the same kind, so stepping skips b1 and wraps around
		// from a2 back to a1.
		assertSame(a2, page.next(a1));
		assertSame(a1, page.next(a2));
		assertSame(a2, page.prev(a1));
		// b1 is the only element of its kind, so its neighbour is b1 itself.
		assertSame(b1, page.next(b1));
		ArrayList<PageList.PageElem> articles = page.getElems(true);
		// The article list holds a1 and a2 only, so a2 is at index 1.
		assertEquals(1, ArticleActivityText.findElement(a2, articles));
		// an element not in the list is put in front of it
		assertEquals(0, ArticleActivityText.findElement(b1, articles));
		// findElement changes the caller's list: b1 now sits at index 0 and the list grows from 2
		// to 3.
		assertSame(b1, articles.get(0));
		assertEquals(3, articles.size());
	}
}
