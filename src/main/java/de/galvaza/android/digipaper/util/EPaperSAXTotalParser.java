/*
 * Parses e-paper XML into a caller-supplied PageList using a pull parser. Each get call resets the
 * shared state, then walks the events: start tags extend a slash-joined element path in Location,
 * end tags shorten it, and each text event is routed by its exact path in got. got fills
 * publisher, publication, number, date, pages, elements and ressorts. gotAttributes and got
 * together build link lists when the link-list feature is on. After the document ends, setLinks
 * copies image links onto enclosing elements. State lives in the single shared instance, so calls
 * must not overlap.
 */
package de.galvaza.android.digipaper.util;

import android.graphics.PointF;

import de.galvaza.android.digipaper.beans.PageList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EPaperSAXTotalParser {
	/**
	 * Singleton
	 */
	private static EPaperSAXTotalParser INSTANCE = null;

	/**
	 * Kept as a field so gotAttributes can read the attributes of the start tag being handled.
	 */
	private XmlPullParser xpp;
	/**
	 * Target of gotAttributes; each get sets it to the same PageList that got receives as a
	 * parameter.
	 */
	private PageList obj = new PageList();
	private Location location = null;
	/**
	 * Read from the Globals feature flag at the start of each get; it gates all link-list paths.
	 */
	private boolean linkliste = false;

	private EPaperSAXTotalParser() {
	}

	public static EPaperSAXTotalParser getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EPaperSAXTotalParser();
		}

		return INSTANCE;
	}

	/**
	 * Calls must not run concurrently: Location, obj, xpp and linkliste are reset and shared for
	 * the whole parse.
	 */
	public PageList get(InputStream in, PageList ret) throws SAXException,
			IOException, ParserConfigurationException, XmlPullParserException {
		boolean f = true;
		linkliste = Globals.hasFeature(Globals.FEATURE_LINKLISTE);
		location = new Location();
		obj = ret;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		xpp = factory.newPullParser();
		// The byte stream is decoded as UTF-8; the Reader overload leaves decoding to its reader.
		xpp.setInput(in, "UTF-8");
		location.clear();

		// Runs until END_DOCUMENT; a malformed document makes next throw out of get, and setLinks
		// is then not reached.
		while (f) {
			switch (xpp.next()) {
			case XmlPullParser.START_TAG:
				location.push(xpp.getName(), xpp.getNamespace());
				if (xpp.getAttributeCount() > 0)
					gotAttributes(xpp.getNamespace(), xpp.getName());
				break;
			case XmlPullParser.END_TAG:
				location.pop();
				break;
			case XmlPullParser.TEXT:
				// Every text event, including whitespace between tags, reaches got, but only exact
				// path matches have any effect.
				got(ret, xpp.getNamespace(), xpp.getName(), xpp.getText());
				break;
			case XmlPullParser.END_DOCUMENT:
				f = false;
				break;
			}
		}
		// Runs only after every page and element exists, since it compares elements across the
		// whole page.
		setLinks(ret);
		return ret;
	}

	/**
	 * Same event handling as the stream overload, reading from an already decoding Reader.
	 */
	public PageList get(Reader in, PageList ret) throws SAXException,
			IOException, ParserConfigurationException, XmlPullParserException {
		boolean f = true;
		linkliste = Globals.hasFeature(Globals.FEATURE_LINKLISTE);
		location = new Location();
		obj = ret;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		xpp = factory.newPullParser();
		xpp.setInput(in);
		location.clear();

		while (f) {
			switch (xpp.next()) {
			case XmlPullParser.START_TAG:
				location.push(xpp.getName(), xpp.getNamespace());
				if (xpp.getAttributeCount() > 0)
					gotAttributes(xpp.getNamespace(), xpp.getName());
				break;
			case XmlPullParser.END_TAG:
				location.pop();
				break;
			case XmlPullParser.TEXT:
				got(ret, xpp.getNamespace(), xpp.getName(), xpp.getText());
				break;
			case XmlPullParser.END_DOCUMENT:
				f = false;
				break;
			}
		}
		setLinks(ret);
		return ret;
	}

	protected void got(PageList in, String ns, String tag, String text) {
		String path = location.getPath();
		// Branches rely on document order: tag, monat, jahr each prepend their text, so "DD",
		// "MM", "YYYY" yield "YYYYMMDD". Later seite and element fields go through getPage and
		// getElem, so a seite nummer and an element's links position must come before their other
		// fields.
		if (path != null)
			if (path.equals("/epaper/verlag/name"))
				in.setVerlag(text);
			else if (path.equals("/epaper/verlag/publikation/name"))
				in.setPublikation(text);
			else if (path.equals("/epaper/verlag/publikation/ausgabe/nummer"))
				in.setNummer(text);
			else if (path.equals("/epaper/verlag/publikation/ausgabe/datum/tag"))
				in.setDatum(text);
			else if (path.equals("/epaper/verlag/publikation/ausgabe/datum/monat"))
				in.setDatum(text + in.getDatum());
			else if (path.equals("/epaper/verlag/publikation/ausgabe/datum/jahr"))
				in.setDatum(text + in.getDatum());
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/nummer")) {
				// A nummer text starts a new page; the remaining seite fields are written to this
				// page through in.getPage().
				PageList.Page act = new PageList.Page(text, "", "");
				in.addPage(act);
			} else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/titel"))
				in.getPage().setTitel(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/vorschaubild/pfad"))
				in.getPage().setVorschaubild(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/pdf/pfad"))
				in.getPage().setPdf(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/vollbild/quelle/geometrie/groesse/breite"))
				in.getPage().getRect().width = PageList.Rect.parse(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/vollbild/quelle/geometrie/groesse/hoehe")) {
				in.getPage().getRect().height = PageList.Rect.parse(text);
				// Only the first height seen while Data holds no base size sets it, so later pages
				// and later parses keep that size.
				if (Data.getInstance().getBasePageSize() == null)
					Data.getInstance().setBasePageSize(
							new PointF(in.getPage().getRect().width, in
									.getPage().getRect().height));
			} else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/vollbild/quelle/pfad"))
				in.getPage().setVollbild(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/quelle/geometrie/position/links")) {
				// The links position opens a new article element with its x set and y, width and
				// height at "0"; the following oben, breite and hoehe branches fill those in.
				PageList.Rect rect = PageList.Rect.parse(text, "0", "0", "0");
				PageList.PageElem elem = new PageList.PageElem(rect, true, "");
				in.getPage().addElem(elem);
			} else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/quelle/geometrie/position/oben")) {
				in.getPage().getElem().rect.y = PageList.Rect.parse(text);
			} else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/quelle/geometrie/groesse/breite"))
				in.getPage().getElem().rect.width = PageList.Rect.parse(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/quelle/geometrie/groesse/hoehe"))
				in.getPage().getElem().rect.height = PageList.Rect.parse(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/quelle/pfad"))
				in.getPage().getElem().setIdent(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/ressort")) {
				// Ressort names are joined with single spaces and skipped if already present as a
				// whole name, so "Sport" is still added after "Motorsport".
				if ((" " + in.getPage().getRessort() + " ").indexOf(" " + text + " ") < 0) {
					// The separator space is added only when a ressort is already present, so the
					// first name has no leading space.
					if (in.getPage().getRessort().length() > 0)
						in.getPage().setRessort(in.getPage().getRessort() + " ");
					in.getPage().setRessort(in.getPage().getRessort() + text);
				}
			} else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/quelle/geometrie/position/links")) {
				// Same as the article case, but the false flag marks the element as an image.
				PageList.Rect rect = PageList.Rect.parse(text, "0", "0", "0");
				PageList.PageElem elem = new PageList.PageElem(rect, false, "");
				in.getPage().addElem(elem);
			} else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/quelle/geometrie/position/oben"))
				in.getPage().getElem().rect.y = PageList.Rect.parse(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/quelle/geometrie/groesse/breite"))
				in.getPage().getElem().rect.width = PageList.Rect.parse(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/quelle/geometrie/groesse/hoehe"))
				in.getPage().getElem().rect.height = PageList.Rect.parse(text);
			else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/quelle/pfad")) {
				// The width check only works if breite was parsed before pfad; a DART image with
				// width 0 is removed from the page again.
				in.getPage().getElem().setIdent(text);

				// DART-Elemente ohne Breite entfernen
				if (text.indexOf("DART") >= 0)
					if (in.getPage().getElem().getRect().width == 0)
						in.getPage().getElems().remove(in.getPage().getElem());
			}
			// Linkliste Bild
			else if (linkliste
					&& path
							.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/linkliste/link/href")) {
				// Writes to the link most recently added by gotAttributes for this element.
				in.getPage().getElem().getLink().Href = text;
			} else if (linkliste
					&& path
							.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/linkliste/link/text")) {
				in.getPage().getElem().getLink().Text = text;
				Log.v("Link",
						"Link: "
								+ in.getPage().getElem().getLink().Type
								+ " Text: "
								+ in.getPage().getElem().getLink().Text
								+ " HRef: "
								+ in.getPage().getElem().getLink().Href);
			} else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/linkliste/link")) {
			}
			// Linkliste Artikel
			else if (linkliste
					&& path
							.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/linkliste/link/href")) {
				in.getPage().getElem().getLink().Href = text;
			} else if (linkliste
					&& path
							.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/linkliste/link/text")) {
				in.getPage().getElem().getLink().Text = text;
				Log.v("Link",
						"Link: "
								+ in.getPage().getElem().getLink().Type
								+ " Text: "
								+ in.getPage().getElem().getLink().Text
								+ " HRef: "
								+ in.getPage().getElem().getLink().Href);
			} else if (path
					.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/linkliste/link")) {
			}

	}

	/**
	 * Called for a start tag with attributes after Location has pushed it, so the path already
	 * names the tag itself.
	 */
	protected void gotAttributes(String ns, String tag) {
		// Attribute
		String path = location.getPath();
		if (path
				.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/bild/linkliste/link")) {
			if (linkliste) {
				obj.getPage().getElem().addLink(new PageList.Link());
				// The first attribute is taken as the link type, whatever its name.
				obj.getPage().getElem().getLink().Type = xpp.getAttributeValue(0);
			} else {
				// For image links with the feature off, only a message is printed and no link is
				// added.
				System.out.println("Feature Bildergalerie nicht aktiv.");
			}
		} else if (linkliste
				&& path
						.equals("/epaper/verlag/publikation/ausgabe/seite/elemente/artikel/linkliste/link")) {
			obj.getPage().getElem().addLink(new PageList.Link());
			obj.getPage().getElem().getLink().Type = xpp.getAttributeValue(0);
		}
	}

	/**
	 * For each image element with links, the element returned by getIncluding gets the same link
	 * list and is flagged as holding sub-links; articles are skipped as sources.
	 */
	protected void setLinks(PageList ret) {
		try {
			PageList.Page aPage;
			if (linkliste && ret.getPages() != null)
				for (int i = 0; i < ret.getPages().size(); i++) {
					aPage = ret.getPages().get(i);
					int len = aPage.getElems().size();
					for (int j = 0; j < len; j++) {
						PageList.PageElem act = aPage.getElems().get(j);
						if (act.hasLinks() && !act.isArtikel()) {
							PageList.PageElem Including = aPage
									.getIncluding(act);
							if (Including != null) {
								Including.setLinks(act.getLinks());
								Including.setLinkinSub(true);
								System.out.println("setLinks: "
										+ Including.getIdent() + " including: "
										+ act.getIdent());
							}
						}
					}
				}
		} catch (Throwable e) {
			// Any error while copying links is printed and swallowed, so get still returns the
			// parsed pages.
			System.err.println("setLinks ignoring: " + e.getMessage());
		}
	}

	/**
	 * Runs the parser on the file named by the first argument and prints the first page, if any.
	 */
	public static void main(String[] args) {
		try {
			File in = new File(args[0]);
			// The buffer is sized from the file length for a single read of the whole file.
			byte[] buffer = new byte[(int) in.length()];
			FileInputStream ins = new FileInputStream(in);
			ins.read(buffer); // read entire file
			ins.close();

			PageList all = EPaperSAXTotalParser.getInstance().get(
					new java.io.ByteArrayInputStream(buffer), new PageList());

			if (all.getPages().size() > 0)
				System.out.println(all.getPages().get(0));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracks the current element path as "/a/b/c", with "[namespace]" before a name when a
	 * namespace is present. lengthList stores the path length before each push so pop can cut back
	 * exactly one segment.
	 */
	class Location {

		private static final int HASH_CODE_CACHE_SIZE = 512;

		private StringBuilder path;
		private List<Integer> lengthList;

		private int hashCode = 0;
		/**
		 * Holds one hash per slot; clear replaces it with an empty array.
		 */
		private Integer[] hashCodeCache = new Integer[HASH_CODE_CACHE_SIZE];

		public Location() {
			path = new StringBuilder(256);
			lengthList = new ArrayList<Integer>(16);
		}

		public String getPath() {
			return this.path.toString();
		}

		@Override
		public int hashCode() {
			// Computed lazily as a String-style polynomial over the path and reset to 0 by push,
			// pop and clear; a path whose hash is 0 is recomputed on each call.
			if (this.hashCode == 0 && this.path.length() > 0) {
				for (int i = 0, length = this.path.length(); i < length; i++) {
					this.hashCode = this.hashCode * 31 + this.path.charAt(i);
				}
			}
			return this.hashCode;
		}

		public Integer getCachedHashCode() {
			this.hashCode();
			// The index comes from hash modulo 512 and is made positive, e.g. -1030 % 512 = -6,
			// giving 6.
			int index = this.hashCode % this.hashCodeCache.length;
			if (index < 0)
				index = -index; // positive index
			Integer value = this.hashCodeCache[index];
			if (value == null)
				value = this.hashCodeCache[index] = this.hashCode;
			else if (this.hashCode != value)
				value = this.hashCode;
			return value;
		}

		public void clear() {
			this.hashCode = 0;
			this.hashCodeCache = new Integer[HASH_CODE_CACHE_SIZE];
			this.path.setLength(0);
			this.lengthList.clear();
		}

		public void push(String localName, String namespaceURI) {
			this.hashCode = 0;
			// Pushing "epaper" then "verlag" from empty stores 0 and 7 and builds
			// "/epaper/verlag".
			this.lengthList.add(Integer.valueOf(this.path.length()));
			this.path.append('/');
			if (namespaceURI != null && namespaceURI.length() > 0) {
				this.path.append('[').append(namespaceURI).append(']');
			}
			this.path.append(localName);
		}

		public void pop() {
			this.hashCode = 0;
			// Popping after that removes 7 and restores "/epaper"; a pop with nothing pushed
			// throws because the list is empty.
			Integer lastLength = this.lengthList.remove(this.lengthList.size() - 1);
			this.path.setLength(lastLength.intValue());
		}

	}

}
