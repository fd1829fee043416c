/*
 * Collects document text into a StringBuffer. get parses only when the target is a StringBuffer,
 * and got appends every text chunk whose element path contains "body".
 */
package de.galvaza.android.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class ArticleParser extends BaseParser {
	private static ArticleParser INSTANCE = null;

	private String device = null;
	private StringBuffer ret = new StringBuffer();

	private ArticleParser() {
	}

	public static ArticleParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ArticleParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		// Any other target, including null, is returned unchanged without reading the stream.
		if (ziel instanceof StringBuffer) {
			ret = (StringBuffer)ziel;
			ziel = super.get (eingabe, ziel); 
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
	}
	
	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;
		// indexOf matches anywhere, so "/html/body/p" qualifies and so does "/table/tbody". A
		// chunk "  Hi \n" appends "Hi\n", and a whitespace-only chunk adds an empty line.
		if (path.indexOf("body")>=0) ret.append(text.trim()).append("\n");
	}
}
