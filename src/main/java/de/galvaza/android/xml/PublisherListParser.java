/*
 * Marks which publishers in a caller's list are active for the user. get first clears the flag on
 * every entry; then each /table/publisher.name element's first attribute is matched against the
 * entries' bids, and matching entries are flagged. No entries are added or removed, and text is
 * not used.
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.beans.PublicationList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class PublisherListParser extends BaseParser {
	private static PublisherListParser INSTANCE = null;

	private String device = null;
	private ArrayList<PublicationList> ret = null;

	private PublisherListParser() {
	}

	public static PublisherListParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new PublisherListParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		if (ziel instanceof ArrayList<?>) {
			ret = (ArrayList<PublicationList>)ziel;
			// Because the flags are cleared first, a publisher absent from this reply ends up
			// inactive.
			init (ret);
			ziel = super.get (eingabe, ziel); 
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
		String path = location.getPath();
		if (path.equals("/table/publisher.name")) {
			String bid = xpp.getAttributeValue(0);
			int len = 0; if (ret!=null) len = ret.size(); 
			// Every entry with the matching bid is flagged, so duplicates in the list are all set.
			for (int i = 0; i<len; i++)
				if (ret.get(i).getBid().equals(bid)) ret.get(i).setUseractiv(true);
		}
	}

	protected void got (String ns, String tag, String text) {
		location.getPath();
	}

	/**
	 * A null list is a no-op.
	 */
	public static void init (ArrayList<PublicationList> liste) {
		int len = 0; if (liste!=null) len = liste.size(); 
		for (int i = 0; i<len; i++) liste.get(i).setUseractiv(false);
	}
	
	/**
	 * Counts the flagged entries; a null or empty list gives 0.
	 */
	public static int countActiv (ArrayList<PublicationList> liste) {
		int ret = 0;
		int len = 0; if (liste!=null) len = liste.size(); 
		for (int i = 0; i<len; i++) if (liste.get(i).isUseractiv()) ret++;
		return ret;
	}
}
