/*
 * Reads a list of publications into a PublicationList. Each /table/dpobject.name element with
 * attributes starts a Publication whose oid is its first attribute, and the element's text becomes
 * its ident. After parsing, the collected publications are added to the target in one call and the
 * target is marked OK.
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.beans.PublicationList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class PublicationListParser extends BaseParser {
	private static PublicationListParser INSTANCE = null;

	private String device = null;
	private PublicationList ret = null;
	/**
	 * Replaced on every get, so publications from an earlier parse are not added a second time.
	 */
	private ArrayList<PublicationList.Publication> publications = new ArrayList<PublicationList.Publication>();
	private PublicationList.Publication actpub = null;

	private PublicationListParser() {
	}

	public static PublicationListParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new PublicationListParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		if (ziel instanceof PublicationList) {
			ret = (PublicationList)ziel;
			publications = new ArrayList<PublicationList.Publication>();
			super.get (eingabe, ziel); 
			// This runs even when BaseParser stopped early on a read error, because that path
			// returns normally; only thrown exceptions skip it.
			ret.addPublications(publications);
			ret.OK=true;
			ziel = ret;
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
		String path = location.getPath();
		if (path.equals("/table/dpobject.name")) {
			actpub = new PublicationList.Publication();
			actpub.setOid(xpp.getAttributeValue(0));
			publications.add(actpub);
		}
	}

	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;
		if (path.equals("/table/dpobject.name")) {
			// get does not reset actpub, so text at this path before any element with attributes
			// goes to the last publication of an earlier parse.
			if (actpub != null) actpub.setIdent(text);
		} else if (path.equals("/table/error")) System.err.println ("PublicationListParser: "+text);
	}
}
