/*
 * Adds publishers from an XML reply to a caller's list of PublicationList, skipping any whose bid
 * is already present. Each new publisher's name and container are then recorded from text. actList
 * holds the publisher being read, and got writes to it.
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.beans.PublicationList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class PublisherFirstContainerParser extends BaseParser {
	private static PublisherFirstContainerParser INSTANCE = null;

	private String device = null;
	private ArrayList<PublicationList> ret = null;
	private PublicationList actList = null;

	private PublisherFirstContainerParser() {
	}

	public static PublisherFirstContainerParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new PublisherFirstContainerParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		if (ziel instanceof ArrayList<?>) {
			ret = (ArrayList<PublicationList>)ziel;
			ziel = super.get (eingabe, ziel); 
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
		String path = location.getPath();
		if (path.equals("/table/publisher.name")) {
			actList = new PublicationList();
			actList.setBid(xpp.getAttributeValue(0));
			// This is a linear scan by bid; when ret is null the loop is skipped.
			int len = 0; if (ret!=null) len = ret.size(); 
			for (int i = 0; i<len; i++)
				if (ret.get(i).getBid().equals(actList.getBid())) return;
			// New publishers enter the list marked as user-active.
			actList.setUseractiv(true);
			ret.add(actList);
		}
	}

	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;
		// Text before the first publisher element is ignored. Otherwise actList carries over from
		// the previous parse.
		if (actList == null) return;
		if (path.equals("/table/publisher.name")) actList.setVerlag(text);
		else if (path.equals("/table/publisher.name/dprelease.container")) actList.setContainer(text);
		else if (path.equals("/table/error")) System.err.println ("PublisherFirstContainerParser: "+text);
	}
}
