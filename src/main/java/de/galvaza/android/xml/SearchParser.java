/*
 * Turns a search-result XML stream into SearchItem records that are appended to a list supplied by
 * the caller. get stores that list and hands the stream to the base parser. got is the callback
 * that receives each element's text, and it picks the field to fill from the element path; each
 * field of a record is nested one level deeper than the field before it. An item is stored when
 * its data element arrives, and the current item is then replaced by a copy of itself, so any
 * field the next record leaves out keeps the earlier value. The list and the current item live on
 * the one shared instance between calls.
 */
package de.galvaza.android.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the digipaper search XML data
 */
public class SearchParser extends BaseParser {

	/**
	 * Day.month.year form that is written to SearchItem.datetime once the raw timestamp has been
	 * parsed.
	 */
	private static SimpleDateFormat out = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
	/**
	 * Pattern of the raw datetime text. If a text does not match it, the text is left unchanged in
	 * datetime.
	 */
	private static SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.GERMAN);
	private SearchParser() {
	}

	private static SearchParser INSTANCE = null;

	/**
	 * get Instance of the singleton search parser
	 */
	public static SearchParser getInstance() {
		// The object is created on the first call, and later calls return the same one, so its ret
		// and act fields carry over from one parse to the next.
		if (INSTANCE == null) {
			INSTANCE = new SearchParser();
		}
		return INSTANCE;
	}

	private String device = null;
	private ArrayList<SearchItem> ret = null;
	private SearchItem act = null;

	@Override
	public Object get(InputStream in, Object obj)
			throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		// Only a list argument starts parsing and is filled in place; any other object is returned
		// as it is, and the stream is not read.
		if (obj instanceof ArrayList<?>) {
			ret = (ArrayList<SearchItem>) obj;
			obj = super.get(in, obj);
		}
		return obj;
	}

	@Override
	protected void gotAttributes(String uri, String localName) {
		// nothing to do here
	}

	@Override
	protected void got(String uri, String localName, String text) {
		// Path of the current element from the root, e.g. /table/dpsearch.bid. A null path skips
		// the element.
		String path = location.getPath();
		if (path != null) {
			if (path.equals("/table/dpsearch.bid")) {
				// A bid element starts a new record, which drops any fields carried over from the
				// previous one.
				act = new SearchItem();
				act.bid = text;
			} else if (path.equals("/table")) {
				// ignore
			} else if (path.equals("/table/total")) {
				// ignore
			} else if (path.equals("/table/pageNo")) {
				// ignore
			} else if (path.equals("/table/pageSize")) {
				// ignore
			} else if (path.equals("/table/dpsearch.bid/dpsearch.bidname")) {
				// Fields that arrive while no record has been started (act is null) are ignored.
				if (act != null) {
					act.bidname = text;
				}
			} else if (path.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid")) {
				if (act != null) {
					act.oid = text;
				}
			} else if (path.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid/dpsearch.oidname")) {
				if (act != null) {
					act.oidname = text;
				}
			} else if (path.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid/dpsearch.oidname/dpsearch.lid")) {
				if (act != null) {
					act.lid = text;
				}
			} else if (path.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid/dpsearch.oidname/dpsearch.lid/dpsearch.datetime")) {
				if (act != null) {
					// The raw text is stored first so that it survives if parsing fails; on
					// success it is replaced by the day.month.year form.
					act.datetime = text;
					try{
						act.datetime = out.format(in.parse(text));
					}catch(Throwable th){
						// ignore
					}
				}
			} else if (path
					.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid/dpsearch.oidname/dpsearch.lid/dpsearch.datetime/dpsearch.pno")) {
				if (act != null) {
					act.pno = text;
				}
			} else if (path
					.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid/dpsearch.oidname/dpsearch.lid/dpsearch.datetime/dpsearch.pno/dpsearch.ptitle")) {
				if (act != null) {
					act.ptitle = text;
				}
			} else if (path
					.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid/dpsearch.oidname/dpsearch.lid/dpsearch.datetime/dpsearch.pno/dpsearch.ptitle/dpsearch.ressort")) {
				if (act != null) {
					act.ressort = text;
				}
			} else if (path
					.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid/dpsearch.oidname/dpsearch.lid/dpsearch.datetime/dpsearch.pno/dpsearch.ptitle/dpsearch.ressort/dpsearch.reference")) {
				if (act != null) {
					// Every ".xml" in the text is removed, not only one at the end.
					act.reference = text.replace(".xml", "");
				}
			} else if (path
					.equals("/table/dpsearch.bid/dpsearch.bidname/dpsearch.oid/dpsearch.oidname/dpsearch.lid/dpsearch.datetime/dpsearch.pno/dpsearch.ptitle/dpsearch.ressort/dpsearch.reference/dpsearch.data")) {
				if (act != null) {
					act.data = text;
				}
				// The data element closes a record: the item is stored, and a shallow copy becomes
				// the current item, so the next record inherits any field it does not send again.
				ret.add(act);
				try {
					act = (SearchItem) act.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			} else {
				// Unknown paths are only logged to standard error, and parsing goes on.
				System.err.println("path not found: " + path);
			}
		}
	}

	/**
	 * Item of the search results
	 */
	public static class SearchItem implements Serializable, Cloneable {
		public String bid;
		public String bidname;
		public String oid;
		public String oidname;
		public String lid;
		public String datetime;
		/**
		 * Fields from pno onward default to empty strings; the earlier fields stay null until they
		 * are set.
		 */
		public String pno = "";
		public String ptitle = "";
		public String ressort = "";
		public String reference = "";
		public String data = "";

		@Override
		protected Object clone() throws CloneNotSupportedException {
			// Object.clone copies each field reference. Because Strings are immutable, the copy
			// and the original cannot change each other.
			return super.clone();
		}

	}

}
