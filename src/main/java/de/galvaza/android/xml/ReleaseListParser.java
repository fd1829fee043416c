/*
 * Merges release editions from an XML reply into a caller's list, newest first. For each
 * /table/dprelease.datetime element, the attribute callback records lid and ticket and updates the
 * ticket of existing editions with that lid. The text callback then adds a new edition for that
 * date text unless one with the same ident exists. It also builds the edition's container URL and
 * re-sorts the list.
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class ReleaseListParser extends BaseParser {
	private static ReleaseListParser INSTANCE = null;

	private String device = null;
	private ArrayList<PublicationList.Edition> ret = null;
	/**
	 * Carry the last attributes over to the following text. They persist across elements and
	 * across calls, so a datetime element without attributes reuses the previous values.
	 */
	private String lid = "";
	private String ticket = "";

	private ReleaseListParser() {
	}

	public static ReleaseListParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ReleaseListParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		if (ziel instanceof ArrayList<?>) {
			ret = (ArrayList<PublicationList.Edition>)ziel;
			device = Globals.isTablet() ? "iPad" : "iPhone";
			ziel = super.get (eingabe, ziel); 
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
		String path = location.getPath();
		if (path.equals("/table/dprelease.datetime")) {
			// Attributes are read by position: attribute 0 is the lid and attribute 1 is the
			// ticket.
			lid = xpp.getAttributeValue(0);
			ticket = xpp.getAttributeValue(1);
			for  (int i = 0; i < ret.size(); i++) {
				PublicationList.Edition ed = ret.get(i);
				if (ed.getLid().equals(lid)) ed.setTicket(ticket);
			}
		}
	}

	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;

		if (path.equals("/table/dprelease.datetime")) {
			boolean contains = false;
			for  (int i = 0; i < ret.size(); i++) {
				PublicationList.Edition ed = ret.get(i);
				// Duplicates are detected by ident, which is the raw date text, not by lid.
				if (ed.getIdent().equals(text)) {contains = true; break;}
			}
			if (contains) return;
			PublicationList.Edition acted = new PublicationList.Edition();
			acted.setIdent(text);
			acted.setDatumString(text);
			acted.setLid(lid);
			acted.setTicket(ticket);
			String url = Globals.url+"?method=getContainer&id="+acted.getLid()+"&device="+device;
			acted.setUrl(url);
			
			// The edition is inserted before sorting, so it stays in the list even if the sort
			// fails.
			ret.add(0,acted);
			try {
				Comparator<PublicationList.Edition> myComparator = new EditionComparator();
				// Any Throwable from the sort is swallowed by the empty catch.
				Collections.sort(ret, myComparator);
			}
			catch (Throwable e) {}
		}
	}
	
	/**
	 * Orders by date, descending. If a is later than b, compare returns -1 and a comes first. If
	 * either date is null, the pair counts as equal.
	 */
	public class EditionComparator implements Comparator<PublicationList.Edition> {
		public int compare(PublicationList.Edition a, PublicationList.Edition b) {
			Date ad = a.getDate();
			Date ab = b.getDate();
			if (ad!=null&&ab!=null&&ad.before(ab)) return 1;
			if (ad!=null&&ab!=null&&ad.after(ab)) return -1;
			return 0;
		}
	}
}
