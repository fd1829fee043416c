/*
 * Fetches XML and files from a publication gateway and its content server, parses the XML with
 * DOM, and caches the results in the shared Data singleton and on disk. The static baseUrl and
 * contentUrl are shared by every instance. setup stores the gateway URL and resolves contentUrl
 * once through getBase. The edition selectors and getPage/getPageList point the instance's pageUrl
 * below contentUrl, and getRessource, getElement and preGetPDFList append relative names to it.
 * All network access goes through one lazily created DPMReader, which getBase discards after a
 * failure. Publication lists come from a serialized last.obj cache when it is usable, otherwise
 * from several gateway calls that retry with a Base64 user name when the plain name yields
 * nothing.
 */
package de.galvaza.android.digipaper.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Base64;

import de.galvaza.android.digipaper.beans.Account;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.beans.VerlagsAuswahl;
import de.galvaza.android.xml.AccessParser;
import de.galvaza.android.xml.PublisherListParser;
import de.galvaza.android.xml.SearchParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances are Serializable and selectAusgabe hands one to Data. Only instance fields such as
 * pageUrl, lid, user and password travel with a serialized copy, because the static URLs and
 * reader are never serialized.
 */
public class Loader implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG="Loader";
	
	/**
	 * Gateway servlet URL that every "?method=..." request is appended to. It is set by setup and
	 * overwritten when getPublicationList restores a cached VerlagsAuswahl.
	 */
	protected static String baseUrl="";
	/**
	 * Root URL of edition content. An empty value means it has not been resolved yet, and
	 * getContentUrl and isReady both test for that.
	 */
	protected static String contentUrl="";
	protected static boolean readyPublications=false;
	protected static boolean firstCall=true;
	protected static boolean globalCache=false;
	/**
	 * Holds the current edition's folder. selectAusgabe, getPage and getPageList always end it
	 * with "/", so relative names such as "pages.xml" can be appended directly. setup(String)
	 * stores its argument unchanged.
	 */
	protected String pageUrl="";
	/**
	 * Sent as the "id" field of getSearchList. selectAusgabe replaces it with the selected
	 * edition's lid.
	 */
	protected String lid="2378";
	
	protected String user="";
	protected String password="";
	/**
	 * Shared by every request. A null value makes the next getReader call build a new reader, and
	 * getBase sets it to null after a failed request.
	 */
	protected static DPMReader mReader=null;
		
	/**
	 * Generic holder. The constructor order is (id, ident, loc), and callers fill the slots
	 * differently: getRessorts puts the page URL in id and the page number in loc.
	 */
	public static class RessourceLoc implements Serializable {
		public String id;
		public String ident;
		public String loc;
		public String page="";
		public String pageto="";
		public String ressort="";
		public byte[] data=null;
		public RessourceLoc() {
		}
		public RessourceLoc(String id,String ident,String loc) {
			this.id=id;
			this.ident=ident;
			this.loc=loc;
		}
		/**
		 * Returns one entry per item, in the same order, holding each item's ident. A null list
		 * throws a NullPointerException.
		 */
		public static CharSequence[] getSequence(ArrayList<RessourceLoc> items) {
			CharSequence[] ret=new CharSequence[items.size()];
			for (int i=0;i<items.size();i++) {
				ret[i]=items.get(i).ident;
			}
			return ret;
		}
		/**
		 * The leading "" occupies index 0, so item i appears at index i+1. A null or empty list
		 * yields just [""].
		 */
		public static ArrayList<String> getList(ArrayList<RessourceLoc> items) {
			ArrayList<String> ret=new ArrayList<String>();
			ret.add("");
			for (int i=0;items!=null && i<items.size();i++) {
				ret.add(items.get(i).ident);
			}
			return ret;
		}
		/**
		 * Has the same leading blank entry as getList. Each line is the ident, then a space and a
		 * newline, then the loc. A loc longer than 30 characters is cut, so a 45-character loc
		 * becomes its first 30 characters plus "...".
		 */
		public static ArrayList<String> getFoundList(ArrayList<RessourceLoc> items) {
			ArrayList<String> ret=new ArrayList<String>();
			ret.add("");
			for (int i=0;items!=null && i<items.size();i++) {
				String data=items.get(i).loc;
				if (data!=null && data.length()>30) data=data.substring(0, 30)+"...";
				ret.add(items.get(i).ident+" \n"+data );
			}
			return ret;
		}
		/**
		 * Returns the loc of the first item whose ident equals name, or "" when none matches. An
		 * item with a null ident throws a NullPointerException.
		 */
		public static String getLoc(ArrayList<RessourceLoc> items,String name) {
			String ret="";
			for (int i=0;i<items.size();i++) {
				if (items.get(i).ident.equals(name)) {
					ret=items.get(i).loc;
					break;
				}
			}
			return ret;
		}
	}
	/**
	 * contentUrl is resolved only while it is still empty. A second setup call with another
	 * gateway keeps the earlier content root. Because getBase returns "" on failure, the lookup is
	 * attempted again later.
	 */
	public void setup(String myurl,String base) {
		baseUrl=myurl;
		if (contentUrl.length()==0) contentUrl=getBase("getBase");
	}
	public void setup(String p) {
		this.pageUrl=p;
	}
	/**
	 * True once getBase or a cached VerlagsAuswahl has supplied a non-empty content root.
	 */
	public boolean isReady() {
		return contentUrl.length()>0;
	}
	public boolean isReadyPublications() {
		return Loader.readyPublications;
	}
	public void setReadyPublications(boolean readyPublications) {
		Loader.readyPublications = readyPublications;
	}

	/**
	 * Creates the reader on first use and after getBase has discarded the previous one.
	 */
	public static DPMReader getReader() {
		if (mReader==null) mReader=new DPMReader();
		return mReader;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPageUrl() {
		return this.pageUrl;
	}
	/**
	 * While the value stays empty, each call issues another getBase request. A server that keeps
	 * failing therefore costs one request per call.
	 */
	public static String getContentUrl() {
		if (contentUrl==null || contentUrl.length()==0) contentUrl=getBase("getBase");
		return contentUrl;
	}


	/**
	 * Manual run: points at a gateway, lists the first publisher containers and prints the index
	 * page of the first one.
	 */
	public static void main(String[] args) {
		try {
			Loader ll=new Loader();
			ll.setup("http://gateway.example:8081/digiPaperGateRESTWS/servlet/gate", "/");
			String get="getPublisherFirstContainerList";
			ArrayList<RessourceLoc> all=ll.getRessources(get);
			if (all.size()>0) {
				String got=ll.getPage(all.get(0).loc);
				System.out.println(got);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static String sendUrl(String myurl) throws Exception {
		return getReader().readUrl(myurl);
	}

	
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Appending the
	 * separator keeps a sibling such as "/c/ab/x" from passing a cache dir "/c/a". A path equal to
	 * the cache dir itself is also rejected.
	 */
	private static void checkInCacheDir(String path) throws IOException {
		String base=new File(""+Data.getInstance().getCacheDir()).getCanonicalPath();
		String target=new File(path).getCanonicalPath();
		if (!target.startsWith(base.endsWith(File.separator) ? base : base+File.separator)) {
			throw new IOException("Invalid file name: "+path);
		}
	}

	/**
	 * Returns the local path of the cached copy and downloads only when the file is missing or
	 * empty. An existing non-empty file is trusted as it is.
	 */
	public String getOrStoreUrl(String ident,String myurl) throws Exception {
		// The name is checked before any file access, so an ident containing ".." cannot leave the
		// cache directory.
		checkInCacheDir(Data.getInstance().getCacheDir()+ident);
		File infile=new File(Data.getInstance().getCacheDir()+ident);
		if (!infile.exists() || infile.length()<=0) {
			System.out.println(ident+" start sync" );
			int ret=getReader().writeToFile(myurl, Data.getInstance().getCacheDir()+ident);
			// writeToFile reports success as 0. Any other value removes the partial file, so the
			// next call downloads again, and then raises an IOException.
			if (ret!=0) {
				try {
					new File(Data.getInstance().getCacheDir()+ident).delete();
				} catch (Exception x) {
				}
				throw new IOException("Download failed: "+ident);
			}
		} else {
			// A file modified within the last 50 ms causes a 50 ms pause. The same path is then
			// returned without any further check.
			if (infile.lastModified()>=System.currentTimeMillis()-50) {
				System.out.println(ident+" sync waiting" );
				try {Thread.sleep(50);} catch (Exception e) {}
			}
		}
		return Data.getInstance().getCacheDir()+ident;
	}

	/**
	 * Tries the PAGES.dpm archive first, but only when that file exists and was last modified more
	 * than 200 ms ago. An empty result or any exception falls through to the network. The network
	 * request is retried once, and a second failure propagates to the caller.
	 */
	public String getOrSendUrl(String ident,String myurl) throws Exception {
		boolean doCheck=false;
		File infile=new File(Data.getInstance().getCacheDir()+"PAGES.dpm");
		if (infile.exists()) {
			if (infile.lastModified()<System.currentTimeMillis()-200) doCheck=true;
		}
		if (doCheck) {
			if (Globals.debugPage) {System.out.println(ident+" reading from DPM start" );}
			try {
				String out = getReader().readElement(Data.getInstance().getCacheDir()+"PAGES.dpm",ident);
				if (out.length()>0) {
					if (Globals.debugPage) System.out.println(ident+" reading from DPM done" );
					return out;
				}
			} catch (Exception x) {}
		}
		try {
			return getReader().readUrl(myurl);
		} catch (Throwable ee) {
			Log.w(TAG, myurl+" "+ee.getMessage()+" retrying...");
			return getReader().readUrl(myurl);
		}
	}

	
	public static String sendUrl(String myurl,String user,String passwd) throws Exception {
		return getReader().readUrl(myurl);
	}
	
	
	/**
	 * Returns the list cached in Data when present; selectAusgabe clears that cache. Otherwise it
	 * fetches ressorts.xml relative to pageUrl and builds one entry per ressort element.
	 */
	public ArrayList<RessourceLoc> getRessorts() throws Exception{
		ArrayList<RessourceLoc> ret=Data.getInstance().getRessorts();
		if (ret!=null) return ret;
		
		ArrayList<RessourceLoc> ressorts=new ArrayList<RessourceLoc>();
		String items="";
		Document dom=null;
		// Makes up to two attempts. After a failed parse the raw response is written to
		// ressorts.xml in the cache dir. When both attempts fail, dom stays null and the method
		// throws.
		for (int tries = 0; tries < 2; tries++) {
			try {
				items=getRessource("ressorts.xml");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				ByteArrayInputStream bais = new ByteArrayInputStream(items.getBytes());
				dom = builder.parse( bais);
				break;
			}catch (Throwable  ee) {
				System.err.println(ee.getMessage()+": ressorts.xml");
				Log.e(TAG, ee.getMessage()+": ressorts.xml");
				try {
					FileOutputStream out=new FileOutputStream(Data.getInstance().getCacheDir()+"ressorts.xml");
					out.write(items.getBytes());
					out.close();
				} catch (Exception x) {
					Log.e(TAG, x.getMessage()+": ressorts.xml");
				}
			}
		}
		if (dom==null) throw new Exception("Keine Ausgaben erhalten");
		
		PageList mPageList=Data.getInstance().getPages();
		NodeList list=dom.getDocumentElement().getElementsByTagName("ressort");
		for (int i=0 ;i <list.getLength();i++) {
			Node curr=list.item(i);
			if (curr instanceof Element) {
				Element item=(Element)curr;
				NodeList list3=item.getChildNodes() ;
				NodeList list2=item.getElementsByTagName("name");
				String name=getContent(list2.item(0));
				list2=item.getElementsByTagName("no");
				String no=getContent(list2.item(0));
				list2=item.getElementsByTagName("page-url");
				String loc="";
				String lastno="";
				try {
					// Reads child nodes by position, and whitespace text nodes count as children.
					// In indented XML the children run text, e0, text, e1, text, e2, text, e3, so
					// index 5 is the third element and index 7 the fourth. Any failure leaves "".
					loc=getContent( list3.item(7));
				} catch (Exception x) {}
				try {
					lastno=getContent( list3.item(5));
				} catch (Exception x){}
				int position=0;
				// With a known PageList, page numbers become 1-based positions, so
				// findPagePosition returning 4 gives "5". Without one, a non-numeric no leaves
				// position at 0.
				if (mPageList!=null) {
					// Problem: Seitennummmern muessen uebersetzt werden.
					position=mPageList.findPagePosition(no)+1;
					no=String.valueOf(position);
					lastno=String.valueOf(mPageList.findPagePosition(lastno)+1);
				} else {
					try {
						position=Integer.parseInt(no);
					} catch (Exception x) {}					
				}
				RessourceLoc r=new RessourceLoc(loc,name,no);
				r.page=String.valueOf(position);
				r.pageto=lastno;
				ressorts.add(r);
			}
		}
		// An empty result is never cached, so the next call queries the server again.
		if (ressorts.size()==0) throw new Exception("Keine Ausgaben erhalten");
		Data.getInstance().setRessorts(ressorts);
		return ressorts;
	}
		
	
	/**
	 * pageUrl must already be set by one of the selectors, or the name is appended to an empty
	 * base.
	 */
	protected String getRessource(String relurl) throws Exception{
		return sendUrl(pageUrl+relurl);
	}

	
	/**
	 * Issues a single method call with the device type. Each publisher.name element yields its
	 * publisher.bid attribute as id, its own text as ident, and the text of child node 1 as loc. A
	 * missing attribute throws a NullPointerException.
	 */
	public ArrayList<RessourceLoc> getRessources(String myurl) throws Exception{
		String device="iPhone";
		if (Globals.isTablet()) device="iPad";
		
		ArrayList<RessourceLoc> ret=new ArrayList<RessourceLoc>();
		
		String items="";
		Document dom=null;
		for (int tries = 0; tries < 2; tries++) {
			try {
				items=sendUrl(baseUrl+"?method="+myurl+"&device="+device);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				ByteArrayInputStream bais = new ByteArrayInputStream(items.getBytes());
				dom = builder.parse( bais);
				break;
			}catch (Exception ee) {
				System.err.println(ee.getMessage()+": on: "+items);
			}
		}
		if (dom==null) throw new Exception("Keine Ausgaben erhalten");
		NodeList list=dom.getDocumentElement().getElementsByTagName("publisher.name");
		for (int i=0 ;i <list.getLength();i++) {
			Node item=list.item(i);
			NodeList list2=item.getChildNodes();
			RessourceLoc l=new RessourceLoc(item.getAttributes().getNamedItem("publisher.bid").getNodeValue(),getContent(item),getContent(list2.item(1)));
			ret.add(l);
		}
		if (ret.size()==0) throw new Exception("Keine Ausgaben erhalten");
		return ret;
	}
	
	/**
	 * Prefers the serialized last.obj. A cache lacking a gateway URL, a content URL or
	 * publications is rejected by throwing. On any failure the file is deleted and the list is
	 * rebuilt from the network through the two-argument overload.
	 */
	public ArrayList<PublicationList> getPublicationList(String myuser) {
		try {
			if (hasCache()) {
					long beg=System.currentTimeMillis();
					Log.i("getPublicationList", "start: "+ new File(Globals.getCacheGlobalPath()+"last.obj").length());
					VerlagsAuswahl ausw=VerlagsAuswahl.createFromFile(Globals.getCacheGlobalPath()+"last.obj");
					if (ausw.getUrl()==null || ausw.getContentUrl()==null || ausw.get()==null || ausw.get().size()==0) throw new Exception("Cache ungueltig: empty");
					// A usable cache also replaces the shared gateway and content URLs for every
					// instance.
					baseUrl=ausw.getUrl();
					contentUrl=ausw.getContentUrl();
					Log.i("getPublicationList",  "(Cache) got: "+contentUrl+ " (count: "+((ausw.get()!=null?""+ausw.get().size():"0"))+") "+(((System.currentTimeMillis()-beg)/1000))+"ms");
					return ausw.get();
			}
		}catch(InvalidClassException x) {
			Log.d("buildCentralCache1", x.getMessage()+"");
		} catch (Throwable x) {
			Log.d("buildCentralCache1", x.getMessage()+"");
		}
		try {
			if (hasCache()) {
				File ff=new File(Globals.getCacheGlobalPath()+"last.obj");
				ff.delete();
			}
		} catch (Throwable e) {
		}
		return getPublicationList(myuser,true);
	}

	public boolean hasCache() {
		File ff=new File(Globals.getCacheGlobalPath()+"last.obj");
		return (ff.exists());
	}
	public boolean hasActualCache() {
		File ff=new File(Globals.getCacheGlobalPath()+"last.obj");
		// The cache counts as current for 1000*60*60*6 = 21,600,000 ms, which is six hours.
		return ((ff.exists()) && System.currentTimeMillis()-ff.lastModified()<1000*60*60*6);
	}
	/**
	 * Synchronized on the class, so only one rebuild runs at a time. It reads the full list, marks
	 * entries through the anonymous publisher list, and drops the inactive ones. Any Throwable is
	 * logged, and whatever had been collected so far is returned.
	 */
	public static synchronized ArrayList<PublicationList> getPublicationList(String myuser,boolean load) {
		VerlagsAuswahl ret=new VerlagsAuswahl();
		try {
			getReader().readPublications(baseUrl+"?method=getList"+Globals.expandURL(),ret);
			String device="iPhone";
			if (Globals.isTablet()) device="iPad";
			getReader().readPublisherList(baseUrl+"?method=getPublisherList&device="+device+"&user="+Globals.expandURL(),ret.get());
			
			ArrayList<PublicationList> delList=new ArrayList<PublicationList>();
			ArrayList<PublicationList> all=ret.get();
			int len=0;
			if (all!=null) len=all.size();
			for (int i=0;i<len;i++) {
				if (!all.get(i).isUseractiv()) {
					delList.add(all.get(i));
				}
			}
			all.removeAll(delList);

			// With a user, the publisher list is read again under the plain name. If no entry
			// becomes active, it is read once more with the name Base64-encoded. With flag 0
			// (DEFAULT) that encoding ends in a newline, which URLEncoder turns into "%0A".
			if (myuser.length()>0) {	
				getReader().readPublisherList(baseUrl+"?method=getPublisherList&device="+device+"&user="+URLEncoder.encode(myuser)+Globals.expandURL(),ret.get());
				if (PublisherListParser.countActiv(ret.get())<1) getReader().readPublisherList(baseUrl+"?method=getPublisherList&device="+device+"&userBase64="+URLEncoder.encode(Base64.encodeToString(myuser.getBytes(),0))+Globals.expandURL(),ret.get());
			}
		} catch (Throwable e){
			Log.e("getPublicationList", "Error: "+e.getMessage());
		}
		return ret.get();
	}
	
	/**
	 * Loads only when pub is not OK or has no publications yet. It clears the list, asks with the
	 * plain user name, and retries with userBase64 when nothing came back. A failure sets OK to
	 * false, so the next call loads again.
	 */
	public static synchronized void getPublicationList(String myuser,PublicationList pub) {
		try {
			if (!pub.OK || pub.getPublications()==null || pub.getPublications().size()<=0) {				

			long beg=System.currentTimeMillis();
			pub.setPublications(null);
			String device="iPhone";
			if (Globals.isTablet()) device="iPad";
			getReader().readPublicationList(baseUrl+"?method=getObjectList&id="+pub.getBid()+"&device="+device+"&user="+URLEncoder.encode(myuser)+Globals.expandURL(),pub);
			int len=0;
			if (pub.getPublications()!=null) len=pub.getPublications().size();
			if (len<1) getReader().readPublicationList(baseUrl+"?method=getObjectList&id="+pub.getBid()+"&device="+device+"&userBase64="+URLEncoder.encode(Base64.encodeToString(myuser.getBytes(),0))+Globals.expandURL(),pub);
			len=0;
			if (pub.getPublications()!=null) len=pub.getPublications().size();

			for (int i=0;i<len;i++) {
				// Every loaded publication is flagged isAbo exactly when a user name was given.
				pub.getPublications().get(i).isAbo=(myuser.length()>0);
			}
			System.out.println("getObjectList ("+len+") "+ ((System.currentTimeMillis()-beg))+"ms");
			}
		} catch (Throwable e){
			pub.OK=false;
			Log.e("getPublicationList", "Error: "+e.getMessage());
		}
	}

	/**
	 * Makes one request, with userBase64 for a named user or an empty user otherwise, plus the OS
	 * level and app version. Every returned entry is marked user-active exactly when a user name
	 * is given. Exceptions propagate to the caller.
	 */
	public static synchronized ArrayList<PublicationList> getPublisherList(String myuser,boolean load,String testBid) throws Exception {
		ArrayList<PublicationList> ret=new ArrayList<PublicationList>();
		String url="";
		String device="iPhone";
		if (Globals.isTablet()) device="iPad";
		long beg=System.currentTimeMillis();
		String ext="&os="+String.valueOf(android.os.Build.VERSION.SDK_INT)+"&v="+Globals.VERSION;
		url="method=getPublisherFirstContainerList&device="+device+Globals.expandURL()+(myuser.length()>0 ? "&userBase64="+URLEncoder.encode(Base64.encodeToString(myuser.getBytes(),0)) : "&user=")+ext;
		getReader().readPublisherFirstList(baseUrl+"?"+url,ret);
		int len=0;
		if (ret!=null) len=ret.size();
		for (int i=0;i<len;i++) {
			if (ret.get(i).getBid().equals(testBid)) {
			}
			ret.get(i).setUseractiv(myuser.length()>0);
		}

		// For a named user, the anonymous list is merged in. Only entries whose bid is not yet
		// present are appended, and they are active only when their bid equals testBid.
		if (myuser.length()>0) {
			ArrayList<PublicationList> tmp=new ArrayList<PublicationList>();
			getReader().readPublisherFirstList(baseUrl+"?method=getPublisherFirstContainerList&device="+device+"&user="+Globals.expandURL(),tmp);

			int tmplen=0;
			if (tmp!=null) tmplen=tmp.size();
			for (int i=0;i<tmplen;i++) {
				PublicationList act=tmp.get(i);
				boolean f=false;
				// len is recomputed on every outer pass because ret grows. A bid that appears
				// twice in tmp is therefore appended only once.
				if (ret != null) len=ret.size(); else len=0;
				for (int j=0;j<len;j++) {
					if (ret.get(j).getBid().equals(act.getBid())) {
						f=true;
						break;
					}
				}
				if(!f) {
					act.setUseractiv(act.getBid().equals(testBid));
					ret.add(act);
				}
			}
		}
		System.out.println("done: "+url+" "+ret.size()+") "+ ((System.currentTimeMillis()-beg))+"ms");
		return ret;
	}


	/**
	 * Returns object identifiers for bid. It tries the plain user name first and the Base64 form
	 * when nothing came back. Errors are logged, and the possibly empty list is returned.
	 */
	public static ArrayList<String> getUserList(String myuser,String bid) {
		ArrayList<String> ret=new ArrayList<String>();
		try {
			String device="iPhone";
			if (Globals.isTablet()) device="iPad";
			getReader().readObjects(baseUrl+"?method=getObjectList&id="+bid+"&device="+device+"&user="+URLEncoder.encode(myuser)+Globals.expandURL(),ret);
			if (ret.size()==0) getReader().readObjects(baseUrl+"?method=getObjectList&id="+bid+"&device="+device+"&userBase64="+URLEncoder.encode(Base64.encodeToString(myuser.getBytes(),0))+Globals.expandURL(),ret);
		} catch (Exception e){
			Log.e("getUserList", myuser+":"+bid+":"+e.getMessage());	      	  
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Appends the releases of oid to the caller's list ed. Errors are only logged, so ed may stay
	 * unchanged.
	 */
	public static void getReleaseList(ArrayList<PublicationList.Edition> ed,String oid) {
		ArrayList<PublicationList.Edition> ret=new ArrayList<PublicationList.Edition>();
		try {
			long beg=System.currentTimeMillis();
			String device="iPhone";
			if (Globals.isTablet()) device="iPad";
			getReader().readReleaseList(baseUrl+"?method=getReleaseList&id="+oid+"&device="+device+Globals.expandURL(),ed);
			System.out.println("getReleaseList ("+ed.size() +") "+ ((System.currentTimeMillis()-beg))+"ms"); 

		} catch (Exception e){
			Log.e("getReleaseList", oid+":"+e.getMessage());	      	  
			e.printStackTrace();
		}
	}

/**
 * The password arrives encrypted and is decrypted before being Base64-encoded. On any exception
 * the method returns the caller's defaultOnError, or rethrows only the message when
 * doTerminateOnError is set. Only the isAuth branch writes the outcome into Data's shared account.
 */
@SuppressLint("NewApi")
	public static boolean isAccount(String myuser,String password,boolean defaultOnError,boolean doTerminateOnError) throws Exception{
		long beg=System.currentTimeMillis();
		String got="";
		try {
			String user=Base64.encodeToString(myuser.getBytes(), 0);
			String passwd=Base64.encodeToString((Globals.getCrypt().decrypt(password)).getBytes(), 0);
			boolean isAccount;
			if (Globals.hasFeature("checkAccess")) {
				got = getReader().readUrl(baseUrl+"?method=getAccess&userBase64="+URLEncoder.encode(user)+"&passwordBase64="+URLEncoder.encode(passwd)+Globals.expandURL() );
				ByteArrayInputStream bais = new ByteArrayInputStream(got.getBytes());
				Account myAccount=(Account)AccessParser.getInstance().get(bais);
				isAccount=myAccount.isAccount;
				myAccount.user=(isAccount ? myuser : "");
				System.out.println(myuser+" getAccess: "+myAccount.isAccount+" used: "+myAccount.used+" max: "+myAccount.maximum);
			} else {
				got = getReader().readUrl(baseUrl+"?method=isAuth&userBase64="+URLEncoder.encode(user)+"&passwordBase64="+URLEncoder.encode(passwd) );
				// This is a plain substring test, so the response must contain exactly
				// "<auth>true</auth>", with no inner whitespace and with the same case.
				if (got.indexOf("<auth>true</auth>")>=0) {
					isAccount=true;
				} else {
					isAccount=false;
				}
				// When the GET check fails and the fallback flag is the string "true", the
				// clear-text credentials, device id and application id are form-posted to isAuth.
				if (!isAccount && Globals.fallbackIsAuth.equals("true")) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user",myuser));
					nameValuePairs.add(new BasicNameValuePair("password",Globals.getCrypt().decrypt(password)));
					nameValuePairs.add(new BasicNameValuePair("method","isAuth"));
					nameValuePairs.add(new BasicNameValuePair("hardwareID",Globals.getDeviceId()));
					nameValuePairs.add(new BasicNameValuePair("applicationID",Globals.applicationID));
					got=getReader().postUrl(baseUrl+"?method=isAuth",nameValuePairs);
					if (got.indexOf("<auth>true</auth>")>=0) {
						isAccount=true;
					} else {
						isAccount=false;
					}
				}
				
				Data.getInstance().getAccount().isAccount=isAccount;
				Data.getInstance().getAccount().user=(isAccount ? myuser : "");
				
				System.out.println(myuser+" isAuth: "+Data.getInstance().getAccount().isAccount);
			}
			// defaultOnError doubles as the result holder, so it is replaced only after a check
			// completed without an exception.
			defaultOnError=isAccount;
		} catch (Exception e){
			System.err.println("isAccount: "+myuser+":"+myuser+":"+e.getMessage()+":"+got);
			if (doTerminateOnError) {
				throw new Exception(e.getMessage());
			}
		}
		return defaultOnError;
	}
	
	
	/**
	 * Makes up to two fetch-and-parse attempts and returns null when both fail.
	 */
	public static Document get(String url) {
		String items="";
		Document dom=null;
		for (int tries = 0; tries < 2; tries++) {
			try {
				items=sendUrl(url);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				ByteArrayInputStream bais = new ByteArrayInputStream(items.getBytes());
				dom = builder.parse( bais);
				break;
			}catch (Exception ee) {
				System.err.println(ee.getMessage()+": on: "+items);
			}
		}
		return dom;
	}	
	
	/**
	 * Behaves like get(String) but calls the reader directly and also logs each failure.
	 */
	public static Document get(String url,String doc) {
		String items="";
		Document dom=null;
		for (int tries = 0; tries < 2; tries++) {
			try {
				items=getReader().readUrl(url);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				ByteArrayInputStream bais = new ByteArrayInputStream(items.getBytes());
				dom = builder.parse( bais);
				break;
			}catch (Exception e) {
				Log.e("Loading", "get: "+e.getMessage());
				System.err.println(e.getMessage()+": on: "+items);
			}
		}
		return dom;
	}

	
	/**
	 * Returns the text of the first base element in the response. Any failure, including a missing
	 * base element, yields "" and drops the shared reader so the next request starts with a fresh
	 * one.
	 */
	public static String getBase(String myurl) {
		String ret="";
		long beg=System.currentTimeMillis();
		try {
			String items=getReader().readUrl(baseUrl+"?method="+myurl);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(items.getBytes());
			Document dom = builder.parse( bais);

			ret=getContent(dom.getDocumentElement().getElementsByTagName("base").item(0));
			System.out.println("getBase "+ret+" done: "+ ((System.currentTimeMillis()-beg))+"ms");
		} catch (HttpResponseException e){
			System.err.println("HttpResponse: "+e.getMessage()+" ("+((e.getCause()!=null ? e.getCause().getMessage():""))+") "+((System.currentTimeMillis()-beg))+"ms");
			Log.e(TAG, "base:"+e.getMessage());
			mReader=null;
		}  catch (Throwable  e){
			System.err.println("getBase: "+e.getMessage()+" "+((System.currentTimeMillis()-beg))+"ms");
			Log.e(TAG, "base:"+e.getMessage());
			mReader=null;
		}
		return ret;
	}
	
	/**
	 * Posts the query with the edition's lid. The response nests pno, ptitle, ressort, reference
	 * and data, and one RessourceLoc is made per data element, carrying the text of all its
	 * ancestors. getElementsByTagName searches all descendants, not only children. On an error,
	 * the results gathered so far are returned.
	 */
	public ArrayList<RessourceLoc> search(String str) {
		ArrayList<RessourceLoc> ret=new ArrayList<RessourceLoc>();
		try {
			Log.v("Suche", Charset.defaultCharset()+":"+System.getProperty("file.encoding")+":"+str);
			String device="iPhone";
			if (Globals.isTablet()) {
				device="iPad";
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("id",lid));
			nameValuePairs.add(new BasicNameValuePair("value",str));
			nameValuePairs.add(new BasicNameValuePair("device",device));
			String strGot=getReader().postUrl(baseUrl+"?method=getSearchList",nameValuePairs);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(strGot.getBytes());
			Document dom = builder.parse( bais);
			Element root=dom.getDocumentElement();
			NodeList list=root.getElementsByTagName("dpsearch.pno");
			for (int i=0;list!=null && i<list.getLength();i++) {
				// getContent takes only the first child's value, so for
				// <dpsearch.pno>12<dpsearch.ptitle>... the page is "12".
				String pno=getContent(list.item(i));
				Element item=(Element)list.item(i);
				NodeList list2=item.getElementsByTagName("dpsearch.ptitle");
				for (int j=0;list2!=null && j<list2.getLength();j++) {
					String ptitle=getContent(list2.item(j));
					Element item2=(Element)list2.item(j);

					NodeList list3=item2.getElementsByTagName("dpsearch.ressort");
					for (int k=0;list3!=null && k<list3.getLength();k++) {
						String ressort=getContent(list3.item(k));
						Element item4=(Element)list3.item(k);

						NodeList list4=item4.getElementsByTagName("dpsearch.reference");
						for (int l=0;list4!=null && l<list4.getLength();l++) {
							String loc=getContent(list4.item(l));
							Element item5=(Element)list4.item(l);

							NodeList list5=item5.getElementsByTagName("dpsearch.data");
							for (int m=0;list5!=null && m<list5.getLength();m++) {
								String data=getContent(list5.item(m));
								// The slots are filled as id = reference text, ident = page title
								// and loc = matched text.
								RessourceLoc found=new RessourceLoc(loc,ptitle,data);
								found.ressort=ressort;
								found.page=pno;
								ret.add(found);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}	

	public ArrayList<SearchParser.SearchItem> searchGlobal(String bid,String oid,String str) {
		ArrayList<SearchParser.SearchItem> ret=new ArrayList<SearchParser.SearchItem>();
		try {
			Log.v("Suche", ""+Charset.defaultCharset()+":"+System.getProperty("file.encoding")+":"+str);
			String device="iPhone";
			if (Globals.isTablet()) {
				device="iPad";
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// bid and oid are sent only when non-empty, so the server can search more broadly.
			if (bid!=null && bid.length()>0) nameValuePairs.add(new BasicNameValuePair("bid",bid));
			if (oid!=null && oid.length()>0) nameValuePairs.add(new BasicNameValuePair("oid",oid));
			nameValuePairs.add(new BasicNameValuePair("value",str));
			nameValuePairs.add(new BasicNameValuePair("device",device));
			String strGot=getReader().postUrl(baseUrl+"?method=getExtSearchList",nameValuePairs);
			// On any Throwable the list built so far, possibly empty, is returned.
			ret=(ArrayList<SearchParser.SearchItem>)SearchParser.getInstance().get(new ByteArrayInputStream(strGot.getBytes()),ret);
			System.out.println(baseUrl+"?method=getExtSearchList bid:"+bid+" oid: "+oid+" value:"+str+":"+ret.size());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret;
	}	
	
	public static String getServiceUrl() {
		return baseUrl;
	}

	/**
	 * Returns "" while no content root is known. replaceFirst treats ".dpm" as a regular
	 * expression whose dot matches any character. On a tablet, "news.dpm" becomes "news.iPad/",
	 * while "news.iPad.dpm" already names the device and becomes "news.iPad/".
	 */
	public static String getBaseUrl(String myurl) {
		String device="iPhone";
		if (Globals.isTablet()) {
			device="iPad";
		}
		String myContentUrl=getContentUrl();
		if (myContentUrl.length()==0) return "";
		return myContentUrl+"/"+
		(myurl.indexOf(device) >=0
				? myurl.replaceFirst(".dpm","")
				: myurl.replaceFirst(".dpm","."+device))+"/";
		
	}

	/**
	 * Clearing pages and ressorts in Data makes getRessorts and preGetPDFList load the new edition
	 * instead of returning stale data.
	 */
	public void selectAusgabe(String myurl) {
		String device="iPhone";
		if (Globals.isTablet()) {
			device="iPad";
		}
		pageUrl=getContentUrl()+"/"+
			(myurl.indexOf(device) >=0
					? myurl.replaceFirst(".dpm","")
					: myurl.replaceFirst(".dpm","."+device))+"/";
		Data.getInstance().setPages(null);
		Data.getInstance().setRessorts(null);
	}
	/**
	 * Switches every shared piece of state to this edition: search lid, pageUrl, Data's date,
	 * cache dir, base URL and loader. The cache dir must be set before ed.store, because the store
	 * path is built from it.
	 */
	public void selectAusgabe(PublicationList.Publication mPublication,PublicationList.Edition ed) {
		String device="iPhone";
		if (Globals.isTablet()) device="iPad";
		String ident=ed.getContainer(device);
		lid=ed.getLid();
		ed.setPublication(mPublication.getIdent());
		pageUrl=getContentUrl()+"/"+ident+"/";
		Data.getInstance().setDatum(ed);
		Data.getInstance().setPages(null);
		Data.getInstance().setRessorts(null);
		Data.getInstance().setCacheDir(Globals.getCachePath() + File.separator + ident + File.separator);
		File anFile = new File(Globals.getCachePath() + File.separator + ident + File.separator);
		// mkdir creates only the last directory level, and an existing directory is left as it is.
		anFile.mkdir();
		Data.getInstance().setBaseUrl(pageUrl);
		Data.getInstance().setBasePath(pageUrl);
		Data.getInstance().setBasePageSize(null);
		Data.getInstance().setLoader(this);
		ed.store(Data.getInstance().getCacheDir()+"edition.obj");
	}

	
	/**
	 * Also repoints pageUrl at the edition folder. index.xhtml is fetched up to twice, stopping at
	 * the first non-empty body, and "" comes back when both attempts fail or return nothing.
	 */
	public String getPage(String myurl) {
		String device="iPhone";
		if (Globals.isTablet()) {
			device="iPad";
		}
		String ret="";
		pageUrl=getContentUrl()+"/"+myurl.replaceFirst(".dpm", "."+device)+"/";
		for (int tries = 0; tries < 2; tries++) {
			try {
				ret=sendUrl(pageUrl+"index.xhtml");
				if (ret.length()>0) break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Prefers the serialized digiPaper.obj in the cache dir and marks it ready. Otherwise it reads
	 * pages.xml and publishes the list as not ready, but only if no list is in Data yet.
	 */
	public PageList preGetPDFList() {
		long beg=System.currentTimeMillis();
		FileLogger.log(TAG, "preDPFList start...");
		PageList ret=null;
		if (new File(Data.getInstance().getCacheDir()+"digiPaper.obj").exists()) {
			try {
				ret=PageList.createFromFile(Data.getInstance().getCacheDir()+"digiPaper.obj");
				ret.setReady(true);
				Data.getInstance().setPages(ret);
				FileLogger.log(TAG, "preDPFList done (from cache): "+ ((System.currentTimeMillis()-beg))+"ms");
				return ret;				
			} catch(InvalidClassException x) {
				FileLogger.log(x);
			} catch(Throwable x) {
				FileLogger.log(x);
			}
		}
		ret=new PageList();
		try {
			getReader().preReadPages(pageUrl+"pages.xml", ret);
			FileLogger.log(TAG, "preDPFList done: ("+ret.getPages().size()+") "+ ((System.currentTimeMillis()-beg))+"ms");
			if (Data.getInstance().getPages()==null) {
				ret.setReady(false);
				Data.getInstance().setPages(ret);
				System.out.println("preReadPages Pages set:"+ret.getPages().size());
			}
		} catch (Throwable  e){
			FileLogger.log(TAG, "preDPFList error: "+e.getMessage()+" waiting for Pages...");
			// After a failed read it polls Data once a second for up to 10 seconds, for pages set
			// by another caller. It then gives up with an IllegalArgumentException.
			for (int i=0;i<10;i++) {
				if (Data.getInstance().getPages()!=null) {
					ret=Data.getInstance().getPages();
					return ret;
				}
				try {Thread.sleep(1000);} catch (Exception x) {}
			}
			throw new IllegalArgumentException(e.getMessage());
		} 
		return ret;		
	}

	public String getPDFPath(PageList.Page myPage) throws Exception {
		return storePDF(myPage);
	}
	/**
	 * Makes up to 100 attempts, 500 ms apart, about 50 seconds in all, to lock the page. Once
	 * locked, the PDF is stored through getOrStoreUrl and the lock is released with the new path.
	 * A failed download releases it with the page's existing path and rethrows. If no lock is
	 * obtained, the existing path is returned without a download.
	 */
	public String storePDF(PageList.Page myPage) throws Exception {
		for (int i=0;i<100;i++) {
			if (myPage.canLock()) {
				String gotPdf;
				try {
					gotPdf = getOrStoreUrl(myPage.getPdf(),Data.getInstance().getBaseUrl()+"/"+myPage.getPdf());
				} catch (Exception e) {
					myPage.LockDone(myPage.getPath());
					throw e;
				}
				myPage.LockDone(gotPdf);
				return gotPdf;
			} else {
				try { Thread.sleep(500); } catch (Exception e) { e.printStackTrace(); }
			}
		}
		return myPage.getPath();
	}
	
	/**
	 * Loads the preview image into memory and returns null on any failure.
	 */
	public byte[] getImage(PageList.Page myPage) {
		byte[] ret=null;
		try {
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			getReader().writeToStream(pageUrl+"/"+myPage.getVorschaubild(),out);
			ret=out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public void preload(final Activity activity) {
	}

	/**
	 * Like getPage, but makes a single attempt to fetch textModePageList.xhtml, returning "" on
	 * error.
	 */
	public String getPageList(String myurl) {
		String device="iPhone";
		if (Globals.isTablet()) {
			device="iPad";
		}
		String ret="";
		pageUrl=getContentUrl()+"/"+myurl.replaceFirst(".dpm", "."+device)+"/";
		try {
			ret=sendUrl(pageUrl+"textModePageList.xhtml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	
	/**
	 * Resolves elem against the current pageUrl and returns "" on error.
	 */
	public String getElement(String elem) {
		String ret="";
		try {
			ret=sendUrl(pageUrl+elem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the value of the first child, or "" when there is none. A null node throws a
	 * NullPointerException.
	 */
	public static String getContent(Node node) {
		return (node.getFirstChild()!=null ? node.getFirstChild().getNodeValue() : "");
	}

	public static class AsyncPublicationList extends Thread {
		@Override
		public void run() {
		}
	}
	
}
