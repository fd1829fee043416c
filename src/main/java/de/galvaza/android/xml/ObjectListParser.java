/*
 * Gathers the first attribute value of each /table/dpobject.name element into a caller's ArrayList
 * of strings. get parses only for an ArrayList target and returns other targets unchanged.
 */
package de.galvaza.android.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class ObjectListParser extends BaseParser {
	private static ObjectListParser INSTANCE = null;

	private String device = null;
	private ArrayList<String> ret = null;

	private ObjectListParser() {
	}

	public static ObjectListParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ObjectListParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		if (ziel instanceof ArrayList<?>) {
			// The cast is unchecked, so the list receives Strings whatever its declared element
			// type.
			ret = (ArrayList<String>)ziel;
			ziel = super.get (eingabe, ziel); 
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
		String path = location.getPath();
		// Only elements with at least one attribute reach here, and only attribute 0 is taken.
		if (path.equals("/table/dpobject.name")) ret.add(xpp.getAttributeValue(0));
	}

	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;
		if (path.equals("/table/dpobject.name")) {
		}
	}
}
