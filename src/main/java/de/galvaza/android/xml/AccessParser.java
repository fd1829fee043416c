/*
 * Fills an Account from an access XML reply, using either an Account passed in or the one held by
 * the Data singleton. The chosen Account is kept in ret. BaseParser's loop then calls got for each
 * text chunk, which compares the current element path with fixed paths and writes the matching
 * Account field.
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.beans.Account;
import de.galvaza.android.digipaper.util.Data;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class AccessParser extends BaseParser {
	/**
	 * getInstance creates this lazily without locking, and every caller shares this one object
	 * together with its ret field.
	 */
	private static AccessParser INSTANCE = null;

	private Account ret = null;

	private AccessParser() {
	}

	public static AccessParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new AccessParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel)
			throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		// A target that is not an Account fails here with ClassCastException before anything is
		// read.
		ret = (Account) ziel;
		return super.get (eingabe, ziel); 
	}
	
	public Object get (InputStream eingabe) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		ret = Data.getInstance().getAccount();
		return  super.get (eingabe, ret); 
	}
	
	protected void gotAttributes (String namespace, String name) {
	}

	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;
		// Paths are element names joined by '/', so text directly inside <access> under <table>
		// arrives as "/table/access", and each chunk at a path overwrites the field. parseInt
		// below throws NumberFormatException on non-numeric text, and since only the parser's
		// next() call is guarded, that exception leaves get.
		if (path.equals("/table/access")) ret.isAccount = text.equals("true");
		else if (path.equals("/table/access/user")) ret.user = text;
		else if (path.equals("/table/access/user/maximum")) ret.maximum = Integer.parseInt(text);
		else if (path.equals("/table/access/user/used")) ret.used = Integer.parseInt(text);
		else if (path.equals("/table/error")) System.err.println ("getAccess: "+text);
	}
}
