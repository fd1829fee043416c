/*
 * Serves an edition from files already stored in a local cache directory instead of from the
 * network, as a Loader implementation. selectAusgabe must run first: it derives the edition's
 * cache directory and records it in the shared Data singleton together with this loader. Every
 * later path and read is resolved against that directory. Article text is read from a PAGES.dpm
 * container with DPMReader, and search runs a case-insensitive substring match over every article
 * of the current pages.
 */
package de.galvaza.android.digipaper.util;

import android.app.Activity;

import de.galvaza.android.digipaper.beans.PageList.Page;
import de.galvaza.android.digipaper.beans.PageList.PageElem;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.beans.PublicationList.Edition;
import de.galvaza.android.digipaper.beans.PublicationList.Publication;
import de.galvaza.android.xml.ArticleParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class LocalLoader extends Loader {


	/**************************************************************************/

	public void setup(String myurl,String base) {
		baseUrl = myurl;
	}
	public void setup(String url) {
		pageUrl = url;
	}

	/**************************************************************************/
	
	public static String sendUrl(String myurl) throws Exception {
		return "";
	}

	/**************************************************************************/

	public String getPageUrl() {
		// The cache directory set by selectAusgabe, as a file URL; it is expected to end with a
		// separator.
		return "file://"+Data.getInstance().getCacheDir();
	}

	/**************************************************************************/
	/**************************************************************************/

	public String getOrStoreUrl(String item, String myurl) throws Exception {

		// Both branches give the same cache path, so the result does not depend on whether the
		// file exists yet.
		File infile = new File(Data.getInstance().getCacheDir() + item);
		if (infile.exists()) {
			return Data.getInstance().getCacheDir() + item; // read from local cache
		} else {
			return Data.getInstance().getCacheDir() + item; // create local cache file
		}

	}

	/**************************************************************************/

	public String getOrSendUrl(String item, String myurl) throws Exception {

		// The item name is looked up inside the PAGES.dpm container in the cache directory. An
		// empty string comes back when the container does not exist.
		DPMReader reader=new DPMReader();
		
		File infile = new File(Data.getInstance().getCacheDir() + "PAGES.dpm");
		if (infile.exists()) {
			return reader.readElement(Data.getInstance().getCacheDir() + "PAGES.dpm", item);
		} else {
			return "";
		}
	}
	/**************************************************************************/
	/**************************************************************************/
	
	public ArrayList<RessourceLoc> search(String query) {
		// Visits each page's article elements in order, reads the article, and parses it into
		// plain text with ArticleParser. A hit records the article id, its title, a snippet, the
		// department and the page number. Any failure for one article is printed and the search
		// goes on with the next. With no pages loaded the result is an empty list.
		ArrayList<RessourceLoc> ret = new ArrayList<RessourceLoc>();
		String data = null;

		ArrayList<Page> pages = Data.getInstance().getPages() != null ? Data.getInstance().getPages().getPages() : null;
		int count =pages != null ?  pages.size() : 0;
		StringBuffer myObj=null;
		long readTimes= 0;
		long xmlTimes=0;
		long beg=0;

		// The query and each article text are both lowercased, so "Rat" and "rat" match alike.
		String sstr = query.toLowerCase();
		beg=System.currentTimeMillis();

		for (int i = 0; pages != null && i < pages.size(); i++) {
			Page page = pages.get(i);
			ArrayList<PageElem> elements = page.getElems();
			for (int j = 0; elements != null && j < elements.size(); j++) {
				PageElem elem = elements.get(j);
				if (elem.isArtikel()) {
					try {
						long beg2=System.currentTimeMillis();
						data = getOrSendUrl(elem.getTextModeUrl(), elem.getPageUrl() + elem.getTextModeUrl());
						readTimes+=System.currentTimeMillis()-beg2;

						long beg3=System.currentTimeMillis();
						InputStream in = new ByteArrayInputStream(data.getBytes());
						myObj=new StringBuffer();
						ArticleParser.getInstance().get(in, myObj);
						xmlTimes+=System.currentTimeMillis()-beg3;

						String art = myObj.toString().toLowerCase();

						// A plain substring test, so a query such as "art" also matches inside
						// "party".
						if (art.indexOf(sstr) >= 0) {
							RessourceLoc found = new RessourceLoc(elem.getTextModeUrl(),findTitel(data),findText(art));
							found.ressort=page.getRessort();
							found.page=page.getNummer();
							ret.add(found);
							System.out.println("local Seach: found: "+found.id+" : "+found.ident);
						}

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The logged count is the number of pages, not the number of articles or hits. The times
		// are the totals spent reading and parsing.
		System.out.println("local Seach: "+count+" total:"+(System.currentTimeMillis()-beg)+" read: "+readTimes+" xml: "+xmlTimes);

		return ret;
	}
	/**************************************************************************/
	
	public void selectAusgabe(Publication mPublication, Edition ed) {
		// Must be called before the other methods, as it sets the cache directory that all of them
		// use. The directory name comes from the edition's container name with a device tag chosen
		// by Globals.isTablet().
		String device="";
		
		if(Globals.isTablet())
			device="iPad";
		else
			device="iPhone";
		
		String myurl=ed.container;
		String ident="";
		// Example with device tag X: container "abc.dpm" gives "abc.X", while "abc.X.dpm" already
		// contains X and gives "abc.X". The first argument of replaceFirst is a regular
		// expression.
		if(myurl.indexOf(device)>=0) 
			ident = myurl.replaceFirst(".dpm", "");
		else
		    ident = myurl.replaceFirst(".dpm", "." + device);

		
		Data.getInstance().setCacheDir(Globals.getCachePath() + ident + File.separator);

		// The stored edition supplies lid and, when no publication was passed in, the publication
		// ident. The page list is reset to null here.
		Edition edition = PublicationList.Edition.read(Data.getInstance().getCacheDir() + "edition.obj");
		lid = (edition != null) ? edition.getLid() : "";

		if (mPublication == null) {
			mPublication = new Publication();
			mPublication.setIdent(edition.getPublication());
		}

		Data.getInstance().setAusgabe(mPublication);
		Data.getInstance().setDatum(edition);
		Data.getInstance().setPages(null);
		Data.getInstance().setBaseUrl("");
		Data.getInstance().setBasePath(Data.getInstance().getCacheDir());
		Data.getInstance().setLoader(this);

	}

	
	/**************************************************************************/

	public String getPDFPath(Page myPage) throws Exception {
		
		// Both this method and storePDF only point the page at its PDF in the base path and return
		// that path; no file is read or copied.
		myPage.setPath(Data.getInstance().getBasePath() + myPage.getPdf());
		return myPage.getPath();
	}
	/**************************************************************************/

	public String storePDF(Page myPage) throws Exception {

		myPage.setPath(Data.getInstance().getBasePath() + myPage.getPdf());
		return myPage.getPath();
	}

	/**************************************************************************/
	/**************************************************************************/

	public void preload(Activity activity) {

	}

	/**************************************************************************/
	/**************************************************************************/


	protected String getRessource(String relurl) throws Exception {
		
		  // Reads the whole file into memory and converts it with the platform default charset.
		  // The input is closed even when copying fails.
		  FileInputStream in = new FileInputStream(Data.getInstance().getCacheDir() + relurl);
			ByteArrayOutputStream tmp = new ByteArrayOutputStream();
			try {
				IOUtilities.copy(in, tmp);
			} finally {
				in.close();
			}
			return new String(tmp.toByteArray());
	}

	/**************************************************************************/
	protected String findTitel(String data) throws Exception{
		  String ret="";
		  int pos2=0;
		  // Only the first title is taken. Example: for "<p><title>Hi</title>", pos1 is 3 and pos2
		  // is 12, so the substring from 3 + 7 = 10 to 12 is "Hi".
		  int pos1=data.indexOf("<title>");
		  pos2=data.indexOf("</title>");
		  // A title is found only when "<title>" is present and "</title>" follows it; otherwise an
		  // empty string is returned.
		  if(pos1>=0 && pos2>0 && pos2>pos1){
			  try{
				  ret = data.substring(pos1 + "<title>".length(),pos2);
			  }catch(Exception e){
				  System.err.println("Error in findTitel: "+pos1+":"+pos2+":"+e.getMessage());
			  }
		  }
		  return ret;
	}
	/**************************************************************************/
	protected String findText(String data) throws Exception{
		  // Text of 150 characters or more is cut to its first 150 and newlines become spaces.
		  // Shorter text is returned unchanged, newlines included. search passes the lowercased
		  // article, so snippets are lowercase.
		  if(data.length()>=150)data=data.substring(0,150).replace("\n", " ");
		  return data;
	}

	/**************************************************************************/

}
