/*
 * Fills a VerlagsAuswahl with publishers, their publications and those publications' editions from
 * one nested XML reply. Attribute callbacks create the objects at three path depths and attach
 * them through ret.getActList() and its getAct(). Text callbacks then set names and idents, and
 * for editions also a container URL. An edition is kept only when its device attribute equals the
 * device chosen in get from Globals.isTablet.
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.beans.VerlagsAuswahl;
import de.galvaza.android.digipaper.util.Globals;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class PublicationParser extends BaseParser {
	private static PublicationParser INSTANCE = null;

	private String device = null;
	private PublicationList.Edition ed = null;
	private VerlagsAuswahl ret = null;

	private PublicationParser() {
	}

	public static PublicationParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new PublicationParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		if (ziel instanceof VerlagsAuswahl) {
			ret = (VerlagsAuswahl)ziel;
			// Must be set before parsing, because the edition filter compares against it.
			device = Globals.isTablet() ? "iPad" : "iPhone";
			ziel = super.get (eingabe, ziel); 
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
		String path = location.getPath();
		if (path.equals("/table/publisher.name")) {
			PublicationList list = new PublicationList();
			list.setBid(xpp.getAttributeValue(0));
			ret.addList(list);
		}
		else if (path.equals("/table/publisher.name/dpobject.name")) {
			PublicationList.Publication act = new PublicationList.Publication();
			act.setOid(xpp.getAttributeValue(0));
			ret.getActList().add(act);
		}
		else if (path.equals("/table/publisher.name/dpobject.name/dprelease.datetime")) {
			ed = new PublicationList.Edition();
			// Attributes are read by position, not by name: attribute 0 is the device and
			// attribute 1 is the lid.
			ed.setLid(xpp.getAttributeValue(1));
			String actdevice = xpp.getAttributeValue(0);
			// Setting ed to null makes got skip this edition's text.
			if (!device.equals(actdevice)) ed=null;
			else ret.getActList().getAct().add(ed);
		}
	}

	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;
		if (path.equals("/table/publisher.name")) ret.getActList().setVerlag(text);
		else if (path.equals("/table/publisher.name/dpobject.name")) ret.getActList().getAct().setIdent(text);
		else if (path.equals("/table/publisher.name/dpobject.name/dprelease.datetime")) {
			// A later datetime element without attributes leaves ed as the last kept edition, so
			// its text lands on that edition.
			if (ed != null) {
				ed.setIdent(text);
				ed.setDatumString(text);
				// For example, lid "42" on a tablet gives Globals.url +
				// "?method=getContainer&id=42&device=iPad".
				String url = Globals.url+"?method=getContainer&id="+ed.getLid()+"&device="+device;
				ed.setUrl(url);
			}
		}
	}
}
