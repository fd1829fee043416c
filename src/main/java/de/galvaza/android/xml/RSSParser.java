/*
 * Turns an RSS feed into RSSFeed items. Items are opened and closed by text events, not by tags. A
 * text chunk directly inside <item> opens an item and its child elements fill its fields. The next
 * text chunk directly inside <channel> finishes the item and appends it to ret.getList().
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.beans.RSSFeed;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class RSSParser extends BaseParser {
	private static RSSParser INSTANCE = null;

	private String device = null;
	private RSSFeed ret = null;
	/**
	 * The item being filled; it is null between items.
	 */
	private RSSFeed.RSSItem item = null;

	private RSSParser() {
	}

	public static RSSParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new RSSParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		if (ziel instanceof RSSFeed) {
			ret = (RSSFeed)ziel;
			ziel = super.get (eingabe, ziel); 
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
	}

	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;
		// Whitespace between items, or before </channel>, is what reaches this branch. An item
		// with no channel-level text after it is never appended.
		if (path.equals("/rss/channel")) {
			if (item != null) {
				// An empty guid falls back to pubDate, then to title, with commas turned into
				// spaces, so "a, b" becomes "a  b".
				if (item.getGuid()==null || item.getGuid().length()==0) item.setGuid(item.getPubDate().replace(',', ' '));
				if (item.getGuid()==null || item.getGuid().length()==0) item.setGuid(item.getTitle().replace(',', ' '));
				ret.getList().add(item);
			}
			item = null;
		}
		// In compact XML where <title> directly follows <item>, no text arrives here, so that
		// item's fields are dropped.
		if (path.equals("/rss/channel/item")) { if (item == null) item = new RSSFeed.RSSItem(); }
		if (item != null && path.equals("/rss/channel/item/title")) item.setTitle(text);
		else if (item != null && path.equals("/rss/channel/item/description")) item.setDescription(text);
		else if (item != null && path.equals("/rss/channel/item/link")) item.setLink(text);
		else if (item != null && path.equals("/rss/channel/item/author")) item.setAuthor(text);
		else if (item != null && path.equals("/rss/channel/item/guid")) item.setGuid(text);
		else if (item != null && path.equals("/rss/channel/item/pubDate")) item.setPubDate(text);
	}
}
