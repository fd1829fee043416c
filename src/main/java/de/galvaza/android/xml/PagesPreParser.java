/*
 * Builds a PageList from a pages XML listing. Each page's title text is held until its number
 * arrives; then a Page is created with both and added. Later preview and pdf entries update the
 * page that ret.getPage() returns.
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.FileLogger;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class PagesPreParser extends BaseParser {
	private static PagesPreParser INSTANCE = null;

	private PageList ret = null;
	private String titel = "";

	private PagesPreParser() {
	}

	public static PagesPreParser getInstance() {
		if (INSTANCE == null)
			INSTANCE = new PagesPreParser();
		return INSTANCE;
	}

	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		// A target of the wrong type is only logged, and ziel is returned as it came.
		if (!(ziel instanceof PageList)) FileLogger.log("pages", "obj wrong: "+ziel.getClass());
		else {
			ret = (PageList)ziel;
			ziel = super.get (eingabe, ziel); 
		}
		return ziel;
	}

	protected void gotAttributes (String namespace, String name) {
		location.getPath();
	}

	protected void got (String ns, String tag, String text) {
		String path = location.getPath();
		if (path==null) return;
		// The title has to come before no within a page. A title with no following no carries over
		// to the next page.
		if (path.equals("/pages/page/title")) titel = text;
		else if (path.equals("/pages/page/no")) {
			PageList.Page myPage = new PageList.Page("","","");
			myPage.setTitel(titel);
			myPage.setNummer(text);
			ret.addPage(myPage);
			// Cleared so that a page without a title gets "" rather than the previous page's
			// title.
			titel = "";
		}
		else if (path.equals("/pages/page/preview-url")) ret.getPage().setVorschaubild(text);
		else if (path.equals("/pages/page/page-url")) ;
		else if (path.equals("/pages/page/pdf")) {
			ret.getPage().setPdf(text);
			// replaceAll treats "pdf" as a regex and replaces every match, so "files/pdf/p1.pdf"
			// becomes "files/jpg/p1.jpg".
			ret.getPage().setVollbild(text.replaceAll("pdf", "jpg"));
		}
	}
}
