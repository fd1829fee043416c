/*
 * Models a publisher's catalogue as a three-level tree: a PublicationList holds Publications, and
 * each Publication holds Editions. Each add call both appends the child and makes it the current
 * one that getAct returns. Lookups and selection lists walk the children in insertion order and
 * match on the ident string. An Edition resolves its container lazily by fetching its url through
 * Loader and cutting the name out of the response, then caches it and derives preview paths from
 * it. Editions are saved one by one to a nine-line text file through store and read back through
 * read, so the two must keep the same line order.
 */
package de.galvaza.android.digipaper.beans;

import android.util.Log;

import de.galvaza.android.digipaper.util.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PublicationList implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/* ==============================================================================
	 * Verlagsseite
	 * ============================================================================== */

	private String verlag = "";
	private String bid = "";
	private boolean useractiv = false;
	/**
	 * Kept in insertion order; every lookup below returns the first match in this order.
	 */
	private ArrayList<Publication> publications = new ArrayList<Publication>();
	private Publication actPub = null;
	private String container = null;
	public boolean OK = false;

	public PublicationList() {	
	}
	
	public String getVerlag() {
		return verlag;
	}
	
	public void setVerlag(String verlag) {
		this.verlag = verlag;
	}
	
	public String getBid() {
		return bid;
	}
	
	public void setBid(String bid) {
		this.bid = bid;
	}
	
	public boolean isUseractiv() {
		return useractiv;
	}
	
	public void setUseractiv(boolean useractiv) {
		this.useractiv = useractiv;
	}

	public ArrayList<Publication> getPublications() {
		return publications;
	}

	public Publication getAct() {
		return actPub;
	}
	
	/**
	 * Appends without a duplicate check and makes the new entry the one getAct returns. It
	 * recreates the list if setPublications had set it to null.
	 */
	public void add(Publication act) {
		actPub = act;
		if (publications==null) {
			publications = new ArrayList<Publication>();
		}
		publications.add(act);
	}
	
	public void setPublications(ArrayList<Publication> publications) {
		this.publications = publications;
	}
	
	/**
	 * Skips any publication whose ident is already present. The check runs against the growing
	 * list, so duplicates inside pubs itself are added only once. A null pubs adds nothing.
	 */
	public void addPublications(ArrayList<Publication> pubs) {
		int len = 0;
		if (pubs!=null) {
			len = pubs.size();
		}
		for (int i=0; i<len; i++) {
			if (find(pubs.get(i).getIdent())==null) {
				add(pubs.get(i));
			}
		}
	}

	/**
	 * Returns the idents in list order, or an empty list when there are no publications.
	 */
	public ArrayList<String> getAuswahl() {
		ArrayList<String> result = new ArrayList<String>(); 		
		int len = 0;
		if (publications!=null) {
			len = publications.size();
		}
		for (int i=0; i<len; i++) {
			result.add(publications.get(i).getIdent());
		}
		return result;
	}
	
	/**
	 * Keeps the publications whose oid is in oids, and oids must not be null. The private oid
	 * field is reachable here because Publication is nested in this class.
	 */
	public ArrayList<String> getAuswahl(ArrayList<String> oids) {
		ArrayList<String> result = new ArrayList<String>(); 		
		int len = 0;
		if (publications!=null) {
			len = publications.size();
		}
		for (int i=0; i<len; i++) {
			if (oids.contains(publications.get(i).oid)) {
				result.add(publications.get(i).getIdent());
			}
		}
		return result;
	}
	
	/**
	 * An empty filter returns every ident. Otherwise an ident is kept when it contains filter as a
	 * substring, so "X" keeps "AXB". filter must not be null.
	 */
	public ArrayList<String> getTestAuswahl(String filter) {
		ArrayList<String> result = new ArrayList<String>(); 		
		int len = 0;
		if (publications!=null) {
			len = publications.size();
		}
		for (int i=0; i<len; i++) {

			if (filter.length()<=0 || publications.get(i).getIdent().indexOf(filter)>=0) {
				result.add(publications.get(i).getIdent());
			}
		}
		return result;
	}
	
	public ArrayList<String> getTestAuswahl() {
		ArrayList<String> result = new ArrayList<String>(); 		
		int len = 0;
		if (publications!=null) {
			len = publications.size();
		}
		for (int i=0; i<len; i++) {
			result.add(publications.get(i).getIdent());
		}
		return result;
	}

	/**
	 * Uses an exact, case-sensitive ident match and returns null when nothing matches.
	 */
	public Publication find(String item) {
		int len = 0;
		if (publications!=null) {
			len = publications.size();
		}
		for (int i=0; i<len; i++) {
			if (publications.get(i).getIdent().equals(item)) {
				return publications.get(i);
			}
		}
		return null;
	}
	
	/**
	 * A null or empty preferred falls back to first(). Otherwise it returns the first publication
	 * whose ident contains preferred and whose first edition has a non-empty date string. When
	 * nothing matches it returns a new empty Publication rather than null.
	 */
	public Publication first(String preferred) {	
		if (preferred==null || preferred.length()==0) {
			return first();
		}
		int len = 0;
		if (publications!=null) {
			len = publications.size();
		}

		for (int i=0; i<len; i++) {
			if (publications.get(i).getIdent().indexOf(preferred)>=0 && publications.get(i).first().getDatumString().length()>0) return publications.get(i);
		}
		return new Publication();
	}

	/**
	 * Returns a fresh Publication instead of null when the list is empty or no entry qualifies.
	 */
	public Publication first() {	
		int len = 0;
		if (publications!=null) {
			len = publications.size();
		}

		for (int i=0; i<len; i++) {
			if (publications.get(i).first().getDatumString().length()>0) return publications.get(i);
		}
		return new Publication();
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	/**
	 * Any Throwable from Loader.getBaseUrl is swallowed and yields an empty string.
	 */
	public String getPreviewUrl() {
		String prevurl = "";
		try {
			String BaseUrl = Loader.getBaseUrl(container);
			prevurl = BaseUrl + "seite1.gif";
		} catch (Throwable e) {
		}
		return prevurl;
	}

	/**
	 * Flattens the URL path into a file name, so "/a/b/seite1.gif" becomes "_a_b_seite1.obj".
	 * Every "gif" in the path is replaced, not only the extension. A malformed URL yields "".
	 */
	public String getPreviewPath(String prevurl) {
		String path = "";
		try {
			path = new URL(prevurl).getPath().replaceAll("/", "_").replaceAll("gif", "obj");
		} catch (MalformedURLException e) {
		}
		return path;
	}
	
	public static class Publication implements Serializable {

		public String container = "";
		public String datum = "";
		private String ident = "";
		private String oid = "";
		/**
		 * Holds the last Edition passed to add, or null before any.
		 */
		private Edition act = null;
		private ArrayList<Edition> editions = new ArrayList<Edition>();
		public boolean isAbo = false;
		
		public Publication() {
		}
	
		public String getIdent() {
			return ident;
		}
		public void setIdent(String ident) {
			this.ident = ident;
		}

		public String getOid() {
			return oid;
		}
		public void setOid(String oid) {
			this.oid = oid;
		}

		public ArrayList<Edition> getEditions() {
			return editions;
		}
	
		public Edition getAct() {
			return act;
		}
		
		public void add(Edition act) {
			this.act = act;
			if (editions==null) {
				editions = new ArrayList<Edition>();
			}
			editions.add(act);
		}
		
		/**
		 * The leading empty entry shifts positions by one, so item i+1 is the dd.MM.yyyy date of
		 * editions.get(i).
		 */
		public ArrayList<String> getDatumAuswahl() {
			ArrayList<String> result = new ArrayList<String>(); 		
			result.add("");
			int len = 0;
			if (editions!=null) {
				len = editions.size();
			}

			for (int i=0; i<len; i++) {
				result.add(editions.get(i).getDatumString());
			}
			return result;
		}
		
		/**
		 * Compares against getDatumString, so datum must be in dd.MM.yyyy form and must not be
		 * null.
		 */
		public Edition findDatum(String datum) {
			ArrayList<String> result = new ArrayList<String>(); 		
			int len = 0;
			if (editions!=null) {
				len = editions.size();
			}

			for (int i=0; i<len; i++) {
				if (datum.equals(editions.get(i).getDatumString())) return editions.get(i);
			}
			return null;
		}
		
		public void setEditions(ArrayList<Edition> editions) {
			this.editions = editions;
		}

		/**
		 * Returns the first edition with a non-null date. The fallback new Edition carries its
		 * construction time as its date, so its date string is not empty.
		 */
		public Edition first() {	
			int len = 0;
			if (editions!=null) {
				len = editions.size();
			}

			for (int i=0; i<len; i++) {
				if (editions.get(i).getDatumString().length()>0) return editions.get(i);
			}
			return new Edition();
		}
	}
	
	/**
	 * Orders editions by ascending date, and a pair in which either date is null compares as
	 * equal. Because it is a non-static inner class, it can only be created through a
	 * PublicationList instance.
	 */
	public class EditionComparator implements Comparator<Edition> {
		
	    @Override
	    public int compare(Edition first, Edition second) {
	    	Date firstDate = first.getDate();
	    	Date secondDate  = second.getDate();
	        if(firstDate != null && secondDate != null && firstDate.before(secondDate)) {
	            return -1;
	        } else if(firstDate != null && secondDate != null && firstDate.after(secondDate)) {
	            return 1;
	        } else {
	            return 0;
	        }
	    }
	}

	public static class Edition implements Serializable {
		
		public static final String READY = "ready.txt";
		public static final String FREE = "FREE";
		public static final String DELETE = "delete.txt";
		
		/**
		 * All editions share one instance of each format. in parses input dates, sdf is the
		 * display and matching form, show is the short weekday form, and sys is the compact form
		 * used in files and container names.
		 */
		private static SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
		private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
		private static SimpleDateFormat show = new SimpleDateFormat("E dd.MM", Locale.GERMAN);
		private static SimpleDateFormat sys = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);

		protected String ident = "";
		/**
		 * Defaults to the time of construction, so a new Edition already has a non-empty date
		 * string.
		 */
		protected Date date = new Date();
		protected String lid = "";
		public String container = "";
		protected String url = "";
		protected String previewPath = "";
		public String previewUrl = "";
		protected String publication = "";
		protected String ticket = "";
		public long length = 0;
		public long errors = 0;
		
		/**
		 * Defaults to 0 here, but read sets it to 100 when the file has no ninth line.
		 */
		public int loaded = 0;

		public Edition() {
		}
	
		public String getIdent() {
			return ident;
		}
		public void setIdent(String ident) {
			this.ident = ident;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public Date getDate() {
			return date;
		}
		public void setDate(Date date) {
			this.date = date;
		}

		/**
		 * Expects yyyy-MM-dd. On a parse failure the stack trace is printed and the previous date
		 * stays.
		 */
		public void setDatumString(String datum) {
			try {
				date = in.parse(datum);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		public String getDatumString() {
			return date==null? "" : sdf.format(date);
		}
		
		public String getSysDatumString() {
			return date==null? "" : sys.format(date);
		}
		
		public String getAnzeige() {
			String ret = "";

			if (date==null) {
				ret = "";
			} else {
				// gestern starts at the current time, and add moves it back one day across month
				// and year borders. So a date at the start of a year is compared with the last day
				// of the year before.
				Calendar heute = new GregorianCalendar();
				heute.setTime(new Date());
				Calendar gestern = new GregorianCalendar();
				gestern.add(Calendar.DATE, -1);
				Calendar tag = new GregorianCalendar();
				try {
					tag.setTime(date);
					// Compares year and day of year: the same day gives "heute", the day before
					// gives "gestern", anything else gives weekday, day and month.
					ret = tag.get(Calendar.YEAR)==heute.get(Calendar.YEAR) && tag.get(Calendar.DAY_OF_YEAR)==heute.get(Calendar.DAY_OF_YEAR) ? "heute" : tag.get(Calendar.YEAR)==gestern.get(Calendar.YEAR) && tag.get(Calendar.DAY_OF_YEAR)==gestern.get(Calendar.DAY_OF_YEAR) ? "gestern" : show.format(date);
				} catch (Exception e) {
					// Falls back to the full dd.MM.yyyy form if the calendar step throws.
					ret = sdf.format(date);
				}
			}
			
			return ret;
		}
		
		public String getLid() {
			return lid;
		}
		public void setLid(String lid) {
			this.lid = lid;
		}

		/**
		 * Swaps the extension of the resolved container. With device "tab", "x/a.dpm" becomes
		 * "x/a.tab", while a container that already contains "tab" just loses ".dpm". The pattern
		 * is a regex, so its dot matches any character.
		 */
		public String getContainer(String device) {
			String ret = getContainer();
			return ret.indexOf(device)>=0 ? ret.replaceFirst(".dpm", "") : ret.replaceFirst(".dpm", "." + device);
		}
		
		/**
		 * Fetches only while container is empty and url is set. A success is cached in container;
		 * a failure leaves container empty, so the next call fetches again. The name runs from the
		 * first "digipaper" up to the first "dpm", so a response "..href=digipaper/x/a.dpm.."
		 * gives "digipaper/x/a.dpm". Without "digipaper" the cut starts at 0. When "dpm" is
		 * missing or at the start, one character is kept plus "dpm".
		 */
		private String getContainer() {
			if (container.length()==0 && url.length()>0) {
				try {
					long beg = System.currentTimeMillis();

					String all = Loader.sendUrl(url);
					int start = all.indexOf("digipaper");
					if (start<0) start = 0;
					all = all.substring(start);
					int end = all.indexOf("dpm");
					if (end<=0) end = 1;
					all = all.substring(0,end);
					container = all + "dpm";

					System.out.println("getContainer (" + container + ") " + (System.currentTimeMillis()-beg) + "ms");
				} catch (Throwable e) {
					Log.e("Edition",url + ": " + e.getMessage());
					e.printStackTrace();
				}
			}
			return container;
		}
		
		public void setContainer(String container) {
			this.container = container;
		}
		
		/**
		 * Keeps an existing container, then tries the url fetch, and only then builds one from the
		 * template. Every match of datum in vorlage is replaced by the sys date, and ".dpm" is
		 * removed. For vorlage "p/TAG/x.dpm" with datum "TAG" the result is "p/<yyyyMMdd>/x". Both
		 * replacements use regexes.
		 */
		public void buildContainer(String vorlage, String datum) {
			if (vorlage.length()==0) return;
			
			if (container.length()>0) {
				return;
			}

			getContainer();
			
			if (container.length()>0) {
				return;
			}

			container = vorlage.replaceAll(datum,getSysDatumString()).replaceAll(".dpm","");
		}

		public void setPreviewPath(String path) {
			previewPath = path;
		}
		
		public String getPreviewPath() {
			return previewPath;
		}
		
		/**
		 * Recomputes on every call while previewUrl is empty. It caches the URL only when the base
		 * URL is non-empty, but it overwrites previewPath on each computation, using the same
		 * flattening as PublicationList.getPreviewPath.
		 */
		public String getPreviewUrl() {
			String prevurl = "";
			if (previewUrl.length()==0) {
				String BaseUrl = Loader.getBaseUrl(getContainer());
				prevurl = BaseUrl + "seite1.gif";
				try {
					setPreviewPath(new URL(prevurl).getPath().replaceAll("/", "_").replaceAll("gif", "obj"));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				if (BaseUrl.length()>0) previewUrl = prevurl;
			}

			return previewUrl;
		}

		public void setPreviewUrl(String previewUrl) {
			this.previewUrl = previewUrl;
		}

		/**
		 * Writes nine lines in the order read expects: ident, lid, container, previewPath,
		 * publication, date as yyyyMMdd, length, errors and loaded. Changing the order breaks
		 * files already stored. Any existing file is deleted first, IO failures are only logged,
		 * and date must be non-null.
		 */
		public void store(String path) {
			try {
				File myFile = new File(path);
				if (myFile.exists()) {
					myFile.delete();
				}
				FileWriter fr = new FileWriter(path);
				try {
					fr.write(ident + "\n");
					fr.write(lid + "\n");
					fr.write(container + "\n");
					fr.write(previewPath + "\n");
					fr.write(publication + "\n");
					fr.write(sys.format(date) + "\n");
					fr.write(String.valueOf(length) + "\n");
					fr.write(String.valueOf(errors) + "\n");
					fr.write(String.valueOf(loaded) + "\n");
				} finally {
					fr.close();
				}

			} catch (IOException ex) {
				Log.e("VerlagsAuswahl", "Cannot perform output.", ex);
			}
		}
		
		/**
		 * Reads the lines in store's order, and a missing line leaves that field at its default,
		 * except that errors falls back to 0 and loaded to 100. On an IO or date parse failure the
		 * fields read so far are kept and the partial Edition is returned. A non-numeric count
		 * line throws NumberFormatException to the caller.
		 */
		public static Edition read(String name) {
			Edition recovered = new Edition();
			
			try (FileReader fr = new FileReader(name); BufferedReader br = new BufferedReader(fr)) {
				
				String line = br.readLine();
				if (line!=null) {
					recovered.ident = line;
				}

				line = br.readLine();
				if (line!=null) {
					recovered.lid = line;
				}

				line = br.readLine();
				if (line!=null) {
					recovered.container = line; 
				}

				line = br.readLine();
				if (line!=null) {
					recovered.previewPath = line;
				}

				line = br.readLine();
				if (line!=null) {
					recovered.publication = line;
				}

				line = br.readLine();
				if (line!=null) {
					recovered.date = sys.parse(line);
				}

				line = br.readLine();
				if (line!=null) {
					recovered.length = Long.parseLong(line);
				}

				line = br.readLine();
				if (line!=null) {
					recovered.errors = Long.parseLong(line);
				} else {
					recovered.errors = 0;
				}

				line = br.readLine();
				if (line!=null) {
					recovered.loaded = Integer.parseInt(line);
				} else {
					recovered.loaded = 100;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return recovered;
		}

		public String getPublication() {
			return publication;
		}

		public void setPublication(String ident) {
			this.publication = ident;
		}
		
		/**
		 * Returns today's date in the yyyyMMdd form used by buildContainer and store.
		 */
		public static String getActDatumString() {
			return sys.format(new Date());
		}

		public String getTicket() {
			return ticket;
		}

		public void setTicket(String ticket) {
			this.ticket = ticket;
		}
	}

}
