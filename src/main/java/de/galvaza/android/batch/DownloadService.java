/*
 * Downloads newspaper editions into a cache directory: the page list XML, each page's PDF and
 * preview image, ressorts.xml, digiBook.css and a zip of text pages, and renders preview bitmaps
 * from PDFs. onStartCommand picks a job from the start flags or the intent flags and runs it on a
 * minimum-priority thread: doFirst, doPreload, doLocal, doLocalAsync, an ImageTask or
 * onRestartCrashed. Jobs share the Data singleton's current page list, the static PDFRES scale and
 * the static mActive list, which holds one DownloadEntry per running local download so getDownload
 * can report its progress. writePages raises progress from 10 through 70, 73 and 95, and callers
 * set 100 only when no errors were counted. Each local download's result is written to
 * edition.obj, which onRestartCrashed reads to relaunch downloads that ended incomplete or with
 * errors.
 */
package de.galvaza.android.batch;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.IBinder;
import android.preference.PreferenceManager;

import de.galvaza.mupdf.MuPDFCore;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.CacheController;
import de.galvaza.android.digipaper.util.CheckInternet;
import de.galvaza.android.digipaper.util.DPMReader;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.FileLogger;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.android.digipaper.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * background task for loading files
 */
public class DownloadService extends Service {
	/** startup and main types */
	public static final int PRELOAD = 1;  // preloading pages of the current edition
	/**
	 * Job types are matched in onStartCommand against both the flags argument and
	 * intent.getFlags(), in the order PRELOAD, FIRSTPAGE, STORELOCAL, LOCALASYNC, DOPAGE,
	 * LOCALTEST. BATCH has no branch there.
	 */
	public static final int BATCH   = 2;  // download everything
	public static final int FIRSTPAGE = 3; // first page download
	public static final int STORELOCAL = 4; // download all pages of the current edition
	public static final int DOPAGE = 5; // render the preview of a single page
	public static final int LOCALASYNC = 6; // download a given edition locally
	public static final int LOCALTEST = 7; // restart unfinished local downloads
	/** tags */
	public static final String ACTION_PRELOAD = "PRELOAD";
	/**
	 * Intent extra keys: ACTION_FIRST carries the page list base URL for doFirst, and any
	 * non-empty ACTION_PRELOAD value makes doFirst go on to doPreload.
	 */
	public static final String ACTION_FIRST = "FIRST";
	public static final String PATH_FIRST = "PATHFIRST";
	public static final String PATH_DOWNLOAD = "PATHDOWNLOAD";
	public static final String URL_DOWNLOAD = "URLDOWNLOAD";
	public static final String IDENT = "IDENT";
	public static final String PAGE = "PAGE";
	/** tags */
	private static final String TAG = "LoaderService";
	
	/**
	 * Render scale for ImageTask.doJob, shared by all threads because it is static. It starts at
	 * 0.5 and setup replaces it with the "prefPDFSize" preference.
	 */
	protected static float PDFRES = 0.5f;
	
	/**
	 * Helperklasse download status
	 */
	public static class DownloadEntry{
		/**
		 * mIdent is the key getDownload searches for. It is the edition directory name in doLocal
		 * and the caller's ident in doLocalAsync.
		 */
		public String mIdent = "";
		public String mUrl = "";
		public String mDir = "";
		public int percent = 0;
		/**
		 * Serializes the four fields as lines, e.g. ident "e1", url "u", dir "d", percent 40 gives
		 * "e1\nu\nd\n40\n". load reads this back, so values must not contain line breaks or the
		 * fields shift.
		 */
		public String store() {
			StringBuffer sb = new StringBuffer();
			sb.append(mIdent).append("\n");
			sb.append(mUrl).append("\n");
			sb.append(mDir).append("\n");
			sb.append(percent).append("\n");
			return sb.toString();
		}
		/**
		 * Reads up to four lines in store's order. A missing line leaves that field at its current
		 * value, and a non-numeric percent is ignored, so percent keeps its previous value.
		 */
		public void load(String item) throws IOException {
			BufferedReader br = new BufferedReader(new StringReader(item));
			String line = br.readLine();
			if (line!=null) {
				mIdent = line;
			}
			line = br.readLine();
			if (line!=null) {
				mUrl = line;
			}
			line = br.readLine();
			if (line!=null) {
				mDir = line;
			}
			line = br.readLine();
			if (line!=null) {
				try {
					percent = Integer.parseInt(line);
				} catch (NumberFormatException e) {
				}
			}
			return;
		}
	}
	/** active downloads */
	private static final List<DownloadEntry> mActive = Collections.synchronizedList(new ArrayList<DownloadEntry>());
	/** date format */
	private static SimpleDateFormat status = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

	/**
	 * Dummy constructor
	 */
	public DownloadService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service only runs through start requests.
		return null;
	}

	@Override
	public void onCreate() {
	}

	/**
	 * check if local download was crashed
	 */
	public synchronized void onRestartCrashed() {	
		Log.v("DownloadService", "onRestart");
		// Candidates are directories under the cache path, except "global", that CacheController
		// reports as local entries in the "Download.txt" preferences.
		Map<String, ?> map = CacheController.getCacheEntries(getSharedPreferences("Download.txt", MODE_PRIVATE));
		final File base = new File(Globals.getCachePath());
		File[] all = base.listFiles();
		for (int i = 0; all!=null && i < all.length; i++) {
			String name = all[i].getName();
			if (all[i].isDirectory() && !name.equals("global") && CacheController.isLocalEntry(map, name) ) {
				// A directory that already has an entry in mActive is skipped, so a download still
				// running is not started a second time.
				DownloadEntry download = getDownload(name);
				if (download==null) {
					try {
						final String name1 = name;
						final String cachepath = new String(Globals.getCacheGlobalPath()+name+File.separator);
						PublicationList.Edition ed = PublicationList.Edition.read(cachepath+File.separator+"edition.obj");
						// Relaunches only if edition.obj records errors or a progress other than
						// 100, e.g. loaded 73 after an interrupted text phase.
						if (ed.errors!=0 || ed.loaded!=100) {
							Log.i("DownloadService","onRestart start "+ name +":"+ ed.loaded);
							// Each relaunch gets its own thread and downloads from the content URL
							// plus "/" plus the directory name plus "/".
							Thread myThread = new Thread(){
								public void run() {
									try {
										doLocalAsync(name1, cachepath, Loader.getContentUrl()+"/"+ name1 +"/");
									} catch (Throwable x) {
										Log.w("DownloadService", "run Error: "+ x.getMessage());
									}
								}
							};
							myThread.setPriority(Thread.MIN_PRIORITY);
							myThread.start();
						}
					} catch (Exception e) {
						// A failure for one directory, e.g. an unreadable edition.obj, is logged
						// and the loop moves on to the next directory.
						Log.e("DownloadService", "onRestart "+ name +":"+ e.getMessage());
					}
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		Log.v("DownloadService", "destroy: "+ mActive.size());
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system delivers a null intent when it restarts the service. In that case unfinished
		// local downloads are resumed only while online, on the calling thread.
		if (intent == null) {
			if (!CheckInternet.isOnline(this)) {
				return super.onStartCommand(intent, flags, startId);
			}			
			// onrestart after crash
			onRestartCrashed();
			return super.onStartCommand(intent, flags, startId);
		}
		final Intent myIntent = intent;
		FileLogger.log( "LoaderService", "start: "+ flags );
		Log.i( "DownloadService", "Start "+ flags +" startId: "+ startId );
		
		if (flags == PRELOAD || intent!= null && intent.getFlags() == PRELOAD) {
			// preload pages first use online
			final String cacheDir = Data.getInstance().getCacheDir();
			final PageList pdfpages = Data.getInstance().getPages();
			final String pageUrl = Data.getInstance().getBaseUrl();
			
			Thread myThread = new Thread(){
				public void run() {
					try {
						doPreload(myIntent, pdfpages, pageUrl, cacheDir);
					} catch (Throwable x) {
						Log.w("DownloadService", "run Error: "+ x.getMessage());
					}
				}
			};
			myThread.setPriority(Thread.MIN_PRIORITY);
			myThread.start();
		} else if (flags == FIRSTPAGE || intent!= null && intent.getFlags() == FIRSTPAGE) {
			Thread myThread = new Thread(){
				public void run() {
					try {
						doFirst(myIntent);
					} catch (Throwable x) {
						Log.w("DownloadService", "firstpage Error: "+ x.getMessage());
					}
				}
			};
			myThread.setPriority(Thread.MIN_PRIORITY);
			myThread.start();
		} else if (flags == STORELOCAL || intent!= null && intent.getFlags() == STORELOCAL) {
			Thread myThread = new Thread(){
				public void run() {
					try {
						doLocal(myIntent);
					} catch (Throwable x) {
						FileLogger.log(x);
						Log.w("DownloadService", "storelocal Error: "+ x.getMessage());
					}
				}
			};
			myThread.setPriority(Thread.MIN_PRIORITY);
			myThread.start();
			Log.d("DownloadService", "starting: lokal");
		} else if (flags == LOCALASYNC || intent!= null && intent.getFlags() == LOCALASYNC) {
			Thread myThread = new Thread(){
				public void run() {
					try {
						String path = myIntent.getStringExtra(PATH_DOWNLOAD);
						String pageUrl = myIntent.getStringExtra(URL_DOWNLOAD);
						String ident = myIntent.getStringExtra(IDENT);
						doLocalAsync(ident, path, pageUrl);
					} catch (Throwable x) {
						FileLogger.log(x);
						Log.w("DownloadService", "storelocal Error: "+ x.getMessage());
					}
				}
			};
			myThread.setPriority(Thread.MIN_PRIORITY);
			myThread.start();
			Log.d("DownloadService", "starting: lokalasynch");
		} else if (flags == DOPAGE || intent!= null && intent.getFlags() == DOPAGE) {
			try {
				PageList.Page myPage = (PageList.Page) intent.getSerializableExtra(PAGE);
				ImageTask imageTask = new ImageTask(null, myPage);
				imageTask.start();
				Log.d("DownloadService", "starting: lokal");
			} catch (Exception e) {
				Log.e( "DownloadService", e.getMessage(), e );
			}
		} else if (flags == LOCALTEST || intent!= null && intent.getFlags() == LOCALTEST) {
			Thread myThread = new Thread(){
				public void run() {
					try {
						onRestartCrashed();
					} catch (Throwable x) {
						FileLogger.log(x);
						Log.w("DownloadService", "run Error: "+ x.getMessage());
					}
				}
			};
			myThread.setPriority(Thread.MIN_PRIORITY);
			myThread.start();
		}
		// Every branch returns the default Service result, so restart behaviour is the platform
		// default.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * load first page on startup
	 * @param intent
	 */
	private void doFirst(Intent intent) {
		// path is used as a directory prefix with file names appended directly, so it must end
		// with a separator.
		String path = intent.getStringExtra(PATH_FIRST);
		String url = intent.getStringExtra(ACTION_FIRST);
		String preload = intent.getStringExtra(ACTION_PRELOAD);
		long beg = System.currentTimeMillis();
		long beg1 = beg;
		FileLogger.log( TAG, "doFirst start... "+ url +":"+ path);
		if (path==null || path.length()==0) {
			FileLogger.log( TAG, "start  missing path: "+ url +":"+ path);
			System.err.println("doFirst: missing path");
			return;
		}
		if (url==null || url.length()==0) {
			FileLogger.log( TAG, "start  missing url: "+ url +":"+ path);
			System.err.println("doFirst: missing url");
			return;
		}
		// test if already in cache
		System.out.println("doFirst: testing: :"+ path +"digiPaper.obj" );
		// Cache hit: the serialized page list is loaded and published to Data. Previews are
		// preloaded when requested and the method returns without going online.
		File loc1 = new File(path+"digiPaper.obj");
		if (loc1.exists()) {
			try {
				PageList pdfpages = PageList.createFromFile( path+"digiPaper.obj" );
				Data.getInstance().setPages(pdfpages);
				Data.getInstance().getPages().setReady(true);
				if (pdfpages!=null && pdfpages.getPages()!=null && pdfpages.getPages().size()>0) {
					PageList.Rect seite = pdfpages.getPages().get(0).getRect();
					// The base page size is taken from the first page only when its height is
					// non-zero, so a zero size is never stored.
					if (seite!=null && seite.height!=0) {
						Data.getInstance().setBasePageSize(new PointF(seite.width, seite.height));
					}
				}
				System.out.println("doFirst: done from Cache "+ pdfpages.getDatum() +" :"+ (System.currentTimeMillis()-beg) +"ms");
				FileLogger.log( TAG, "doFirst: done from Cache:"+ (System.currentTimeMillis()-beg) +"ms");
				
				if (preload!=null && preload.length()!=0) {
					doPreload(intent, pdfpages, url, path);	
				}
				return;
			} catch ( InvalidClassException e) {
				FileLogger.log( TAG, "doFirst: error:"+ e.getMessage());
			} catch (Throwable e) {
				FileLogger.log( TAG, "doFirst: error:"+ e.getMessage());
				System.err.println("doFirst: load error "+ e.getMessage() );
			} 
		}
		// not in cache make online
		try {
			PageList pdfpages = readPages(url);
			pdfpages.setReady(true);
			Data.getInstance().setPages(pdfpages);
			System.out.println("doFirst Pages set: "+ pdfpages.getPages().size());
			PageList.Page act = Data.getInstance().getPage();
			// Keeps the current page position if it exists in the new list, otherwise uses the
			// first page, e.g. position 5 with 4 pages gives page 0.
			Data.getInstance().setPage(pdfpages.getPages().get((act!=null && act.getPosition()< pdfpages.getPages().size())?act.getPosition():0));
			System.out.println("doFirst Page set:"+ pdfpages.getPages().size() +":"+ 
				(Data.getInstance().getPage()!=null?""+ Data.getInstance().getPage().getPosition():"null") +":"+ (System.currentTimeMillis()-beg)+ "ms");
			FileLogger.log( TAG, "doFirst done:"+ (System.currentTimeMillis()-beg) +"ms");
			// store
			File loc = new File(path);
			if (!loc.exists()) {
				// mkdir creates only the last directory level, so the parent directories must
				// already exist.
				loc.mkdir();
			}
			// After this store, the next doFirst for the same path takes the cache branch.
			pdfpages.store(path+"digiPaper.obj");
			System.out.println("doFirst: store done "+ pdfpages.getDatum() +" "+ loc.getName()+":"+ (System.currentTimeMillis()-beg1) +"ms");
			
			// preload if necessary
			if (preload!=null && preload.length()!=0) {
				doPreload(intent, pdfpages, url, path);	
			}
		} catch (Throwable e) {
			System.err.println("doFirst: store error "+ e.getMessage() );
			FileLogger.log(e);
		}
	}
	
	/**
	 * Preload all Pages online
	 * @param intent
	 * @param pdfpages
	 * @param pageUrl
	 * @param cacheDir
	 */
	private void doPreload(Intent intent, PageList pdfpages, String pageUrl, String cacheDir) {
		long errors = 0;
		long beg = System.currentTimeMillis();
		long beg1 = beg;
		String tmpName = String.valueOf(Thread.currentThread().getId());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean docache = prefs.getBoolean("cache", true);
		boolean prefCache = docache;
		// The "cache" preference defaults to true, but PDFs are only downloaded over Wi-Fi.
		// prefCache keeps the original setting for the log line.
		if (docache && !CheckInternet.isWifi(this)) {
			docache = false;
		}
		
		// ready.txt marks a completed preload. If it is present, no files are downloaded and
		// progress is simply set to 100.
		File loc = new File(cacheDir+"ready.txt" );
		if (loc.exists()) {
			pdfpages.setLoaded(100);
			Log.i("DownloadService", tmpName +" DownloadService Info:  done: "+ pageUrl +":"+ cacheDir );
		} else {
			System.out.println(tmpName +" preload: "+ pdfpages.getDatum() +" "+ cacheDir +" doCache: "+ docache +" ("+ prefCache +")");

			// This entry is not added to mActive, so getDownload never reports preload progress.
			DownloadEntry entry = new DownloadEntry();
			pdfpages.setLoaded(10);
			try {
				errors = writePages(pageUrl, pdfpages, cacheDir, docache, entry);
			} catch (Exception e1) {
				// If writePages throws, errors is still 0 from its start value and becomes 1 here.
				errors++;
				Log.w("DownloadService", "Info:  "+ e1.getMessage() );
			}
			beg = System.currentTimeMillis();
			try {
				pdfpages.store(cacheDir+"digiPaper.obj");
			} catch (Throwable e) {
				Log.w("DownloadService", "preload  errors: "+e.getMessage());
			}
			FileLogger.log( TAG, "preload digiPaper.obj "+ (System.currentTimeMillis()-beg) +" ms");
			
			System.out.println(tmpName +" preload done: "+ pdfpages.getDatum() +" "+ cacheDir +" "+ (System.currentTimeMillis()-beg) +" ms");
			
			if (errors==0) {
				pdfpages.setLoaded(100);
			}
			// ready.txt is written only when PDFs were also fetched. A preview-only preload, such
			// as one on mobile data, is repeated on the next call.
			if (errors==0 && docache) {
				try {
					String ident = pdfpages.getPublikation() +" "+ pdfpages.getDatum();
					FileOutputStream out = new FileOutputStream(cacheDir+"ready.txt");
					out.write(ident.getBytes());
					out.close();
					FileLogger.log( TAG, "preload ready.txt done ");
				} catch (Exception e) {
					FileLogger.log(e);
					Log.w("DownloadService", "preload  error: "+e.getMessage());
				}
			}
			FileLogger.log( TAG, "preload done  errors: "+ errors +" "+ (System.currentTimeMillis()-beg1) +"ms" );
		}
	}
	
	/**
	 * loads all pages and store it locally
	 * @param intent
	 */
	private void doLocal(Intent intent) {
		// Downloads the edition currently held in Data. docache is passed as true, so PDFs are
		// fetched regardless of network type.
		String path = Data.getInstance().getCacheDir();
		long errors = 0;
		long beg = System.currentTimeMillis();
		long beg1 = beg;
		PageList pdfpages = Data.getInstance().getPages();
		String pageUrl = Data.getInstance().getBaseUrl();
		DownloadEntry entry = new DownloadEntry();
		entry.mIdent = new File(path).getName();
		entry.mDir = path;
		entry.mUrl = pageUrl;
		// While the entry is in mActive, getDownload reports its percent and onRestartCrashed
		// leaves this directory alone.
		mActive.add(entry);
		
		Log.i("LoaderService", "dolocal start... "+ path);
		try {
			errors = writePages(pageUrl, pdfpages, path, true, entry);
		} catch (Exception e1) {
			errors++;
			FileLogger.log(e1);
			Log.w("DownloadService", "local Error: "+ e1.getMessage());
		}
		
		if (errors==0) {
			// Progress is forced to 100 only after an error-free writePages. Otherwise it keeps
			// the last value writePages set.
			pdfpages.setForceLoaded(100);
		}
		// store with new download size
		try {
			// Download size anhand der local dateien festlegen
			PublicationList.Edition ed = PublicationList.Edition.read(path+ File.separator +"edition.obj");
			// length is the byte total of all files under path, counted recursively by dirSize.
			ed.length = dirSize(new File(path));
			ed.errors = errors;
			ed.loaded = pdfpages.getLoaded();
			ed.store(path+ File.separator +"edition.obj");
			
			// update errors
			pdfpages.setErrors(errors);
			beg = System.currentTimeMillis();
			pdfpages.store(path+"digiPaper.obj");
		} catch (Throwable e) {
			// This increment only affects the log line below, because edition.obj and
			// digiPaper.obj are not written again.
			errors++;
			Log.w("DownloadService", "preload  errors: "+e.getMessage());
		}
		
		Log.i("LoaderService", path +" dolocal done  errors: "+ errors +" "+ (System.currentTimeMillis()-beg1) +"ms" );
		// DownloadEntry does not override equals, so remove takes out exactly this instance.
		mActive.remove(entry);
	}
	

	/**
	 * loads all pages of an edition and stores them locally
	 * @param ident
	 * @param path
	 * @param pageUrl
	 */
	private void doLocalAsync(String ident, String path, String pageUrl) {
		long beg = System.currentTimeMillis();
		DownloadEntry entry = new DownloadEntry();
		entry.mIdent = ident;
		entry.mDir = path;
		entry.mUrl = pageUrl;
		mActive.add(entry);
		
		try {
			FileLogger.log( TAG, "doLocalAsync start... "+ pageUrl+":"+path);
			// Unlike doLocal, the page list is fetched fresh from pageUrl and stored before any
			// file download, so the directory has a page list even if later steps fail.
			PageList pdfpages = readPages(pageUrl);
			pdfpages.store(path+"digiPaper.obj");
			pdfpages.setReady(true);
			long errors = writePages(pageUrl, pdfpages, path, true, entry);
			if (errors==0) {
				pdfpages.setForceLoaded(100);
			}
			// store with new download size
			PublicationList.Edition ed = PublicationList.Edition.read(path+ File.separator +"edition.obj");
			ed.length = dirSize(new File(path));
			ed.errors = errors;
			ed.loaded = pdfpages.getLoaded();
			ed.store(path+ File.separator +"edition.obj");
			pdfpages.setErrors(errors);
			pdfpages.store(path+"digiPaper.obj");
			long dur = System.currentTimeMillis()-beg;
			// Rate is kilobytes per second, e.g. 5,000,000 bytes in 10,000 ms gives 5000 / 10 =
			// 500. With a duration of 0 the float division yields infinity, which the long cast
			// turns into Long.MAX_VALUE.
			System.out.println("doLocalAsync "+ ident +" done: "+ dur +" ms "+ (long)((float)ed.length/1000F/((float)dur/1000F)) +" KB/s");
		} catch (Throwable e1) {
			FileLogger.log(e1);
			Log.w("DownloadService", "doLocalAsync Error: "+ e1.getMessage());
		}
		// The catch covers Throwable, so the entry leaves mActive on every failure as well.
		mActive.remove(entry);
	}
	
	// make request string for download
	private ArrayList<Loader.RessourceLoc> getRessources() {
		String device = "";
		if (Globals.isTablet()) {
			device = "iPad";
		} else {
			device = "iPhone";
		}
		String baseUrl = getString(R.string.url);
		
		ArrayList<Loader.RessourceLoc> ret = new ArrayList<Loader.RessourceLoc>();
		String url;
		String items = "";
		Document dom = null;
		// Up to two attempts at fetching and parsing the publisher list. The first successful
		// parse breaks out of the loop.
		for( int i=0; i<2; i++) {
			// make download request
			try {
				url = baseUrl+"?method=getPublisherFirstContainerList&device="+ device;
				items = Loader.sendUrl(url);
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// DOCTYPE declarations are rejected and entity expansion is turned off. A
					// parser without this feature keeps its default behaviour.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support this feature
				}
				factory.setExpandEntityReferences(false);
	        	DocumentBuilder builder =factory.newDocumentBuilder();
	    		dom = builder.parse (new ByteArrayInputStream(items.getBytes()));
	    		break;
			} catch (Exception e) {
				System.err.println(e.getMessage() +": on: "+ items );
				continue;
			}
		}
		NodeList list = dom.getDocumentElement().getElementsByTagName("publisher.name");
		for (int i=0; i<list.getLength(); i++) {
			Node item = list.item(i);
			NodeList entry = item.getChildNodes();
			// Each publisher.name element yields one entry built from its publisher.bid attribute,
			// its own content and the content of its second child node.
			Loader.RessourceLoc description = new Loader.RessourceLoc( 
				item.getAttributes().getNamedItem("publisher.bid").getNodeValue(),Loader.getContent( item ), Loader.getContent(entry.item( 1 )));
			ret.add( description ); 
		}	
		return ret;
	}
	
	/**
	 * Writes all single pages files to Cache
	 * @param pageUrl
	 * @param pdfpages
	 * @param path
	 * @param docache
	 * @throws Exception
	 * @return
	 */
	public static long writePages( String pageUrl, PageList pdfpages, String path, boolean docache, DownloadEntry entry) throws Exception {
		// Progress bands: 10 at start, 10 to 70 across the PDF and preview loop, 70 after it, 73
		// after ressorts.xml, 73 to 98 across the text zip and 95 at the end. The fixed steps
		// apply only while errors is still 0. errors adds up raw writeToFile return codes in the
		// first loop and for the two single files, but counts 1 per failure in the text loop, so
		// callers only test it against zero.
		long beg = System.currentTimeMillis();
		long errors = 0;
		DPMReader dpmWriter = new DPMReader();
		
		pdfpages.setLoaded(10);
		entry.percent = 10;
		int i;
		for (i=0; pdfpages!=null && i<pdfpages.getPages().size(); i++) {
			PageList.Page myPage = pdfpages.getPages().get(i);
			long actpage = System.currentTimeMillis();
			// PDF Datei
			int actError = 0;
			if (docache) {
				// A PDF name that resolves outside path, e.g. "../x.pdf", counts as an error and
				// is never written.
				if (!isInDir(path, myPage.getPdf())) {
					actError = 1;
					errors += actError;
				} else {
					File in = new File(path + myPage.getPdf());
					// The PDF is fetched only when it is missing and canLock returns true.
					// LockDone runs for every page whose name passes the directory check.
					if (!in.exists() && myPage.canLock()) {
						actError = dpmWriter.writeToFile(pageUrl+myPage.getPdf(), path + myPage.getPdf());
						// The partial file is deleted so that the exists check on the next run
						// retries the download.
						if (actError!=0) {
							try {
								File del = new File(path + myPage.getPdf());
								del.delete();
							} catch (Exception e) {
							}
						}
						errors += actError;
					}
					myPage.LockDone(path + myPage.getPdf());
				}
			}
			// create vorschaubild
			if (!isInDir(path, myPage.getVorschauPath())) {
				actError = 1;
				errors += actError;
			} else if (!new File(path + myPage.getVorschauPath()).exists()) {
				actError = dpmWriter.writeToFile(pageUrl + myPage.getVorschaubild(), path + myPage.getVorschauPath());
				errors += actError;
				if (actError!=0) {
					try {
						File del = new File(path + myPage.getVorschauPath());
						del.delete();
					} catch (Exception e) {
					}
				}
			}
			// Based on the zero-based index, e.g. page index 5 of 20 gives 5/20*60 = 15, so
			// progress 25. The last of 20 pages gives 67, and 70 is set after the loop.
			float percent = (float)i / (float)pdfpages.getPages().size() * 60f;
			// actError holds the preview result if a preview was attempted, otherwise the PDF
			// result. Progress advances only when that value is 0.
			if (actError==0) {
				pdfpages.setLoaded(10+(int)percent);
				entry.percent = 10+(int)percent;
			}
			Log.v(TAG, myPage.getNummer() + " pdf done "+percent+":"+(System.currentTimeMillis()-actpage) +" ms" );
		}
		if (errors==0) {
			pdfpages.setLoaded(70);
			entry.percent = 70;
		}
		System.out.println("preload Vorschau done "+ (System.currentTimeMillis()-beg) +" ms" );
		beg = System.currentTimeMillis();
		errors += dpmWriter.writeToFile(pageUrl+"ressorts.xml", path+"ressorts.xml");
		if (errors==0) {
			pdfpages.setLoaded(73);
			entry.percent = 73;
		}
		errors += dpmWriter.writeToFile(pageUrl+"digiBook.css", path+"digiBook.css");
		
		
		// Text Datei
		beg = System.currentTimeMillis();
		// The text zip is built only if PAGES.dpm is absent. Each page's text file and each
		// article element becomes an entry named by its text mode URL.
		File in = new File(path +"PAGES.dpm");
		if (!in.exists()) {
			int zipErrors = 0;
			ZipOutputStream pages = new ZipOutputStream(new FileOutputStream(path + "PAGES.dpm"));
			for (i=0; pdfpages!=null && i< pdfpages.getPages().size(); i++) {
				PageList.Page myPage = pdfpages.getPages().get(i);
				int actError1 = 0;
				int actError2 = 0;
				actError1 = dpmWriter.writeTo(pages, pageUrl + myPage.getTextModeUrl(), myPage.getTextModeUrl());
				errors += actError1!=0 ? 1 : 0;
				// create artikel
				for (int j=0; myPage.getElems()!=null && j<myPage.getElems().size(); j++) {
					PageList.PageElem elem = myPage.getElems().get(j);
					if (elem.isArtikel) {
						Log.v(TAG, myPage.getNummer() +" article start: "+ elem.getTextModeUrl());
						actError2 = dpmWriter.writeTo(pages, pageUrl + elem.getTextModeUrl(), elem.getTextModeUrl());
						errors += actError2!=0 ? 1 : 0;
					}
				}
				// e.g. index 10 of 20 pages gives 10/20*25 = 12.5, so progress 85.
				float percent = (float)i / (float)pdfpages.getPages().size() * 25f;
				if (actError1 == 0 && actError2==0) {
					pdfpages.setLoaded(73 + (int)percent);
					entry.percent = 73 + (int)percent;
				} else if ( actError1==404 && actError2==404 ) {
					// ok
				} else {
					zipErrors++;
				}
				if (actError1 == 0 && actError2==0) {
					Log.v(TAG, myPage.getNummer() +" article done Errors Page: "+ actError1 +" Errors Elements: "+ actError2 +" :"+ (System.currentTimeMillis()-beg) +" ms" );
				} else {
					Log.e(TAG, myPage.getNummer() +" article done Errors Page: "+ actError1 +" Errors Elements: "+ actError2 +" :"+ (System.currentTimeMillis()-beg) +" ms" );
				}
			}
			// The stream is closed before the delete so the file is complete and not in use. A
			// single failing page keeps the zip, and two or more delete it.
			pages.close();
			if (zipErrors>1) {
				try {
					// delete in case of error
					File del = new File(path +"PAGES.dpm");
					del.delete();
				} catch (Exception e) {
				}
			}
		}
		if (errors==0) {
			entry.percent = 95;
			pdfpages.setLoaded(95);
		}
		
		System.out.println(entry.mIdent +" Pages "+ (System.currentTimeMillis()-beg) +" ms Errors: "+ errors );
		
		return errors;
	}
	
	/**
	 * Static and synchronized, so only one page list is fetched at a time across all instances.
	 * Two attempts are made. If both fail, the method returns the PageList as it stands instead of
	 * throwing.
	 */
	public static synchronized PageList readPages(String url) throws Exception {
		DPMReader dpmWriter = new DPMReader();
		int i;
		PageList pdfpages = new PageList();
		long beg = System.currentTimeMillis();
		for(i=0; i<2; i++) {
			try {
				dpmWriter.readXML(url +"digiPaper.xml", pdfpages);
				System.out.println("digiPaper.xml done ("+i+","+pdfpages.getPages().size()+") "+ (System.currentTimeMillis()-beg) +"ms");
				break;
			} catch (Throwable e) {
				Log.w(TAG, "ReadPages: "+ e.getMessage(), e);
			}
		}
		return pdfpages;
	}
	
	public void setup() {
		String pdfSize = "";
		try {
			SharedPreferences prefs;
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// e.g. "0.75" sets PDFRES to 0.75. An unparsable value is logged and PDFRES keeps its
			// previous value.
			pdfSize = prefs.getString("prefPDFSize", "0.5");
			PDFRES = Float.parseFloat( pdfSize );
		} catch (Throwable e) {
			Log.e("pdf", pdfSize +" not valid"+ e.getMessage(), e  );
		}
	}
		
	/** get active download info */
	public static DownloadEntry getDownload( String ident ) {
		// Indexed iteration over a synchronized list needs the list's own lock, so the size cannot
		// change between the size call and the get. The first entry whose mIdent equals ident is
		// returned.
		synchronized (mActive) {
			int len = mActive!=null ? mActive.size() :0;
			for( int i=0; i<len; i++ ) {
				DownloadEntry entry = mActive.get(i);
				if (entry.mIdent.equals(ident)) {
					return entry;
				}
			}
		}
		return null;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. e.g. base "/c/ed/" with name "../x.pdf"
	 * resolves to "/c/x.pdf", which does not start with "/c/ed/", so the result is false. A null
	 * name is also false.
	 */
	private static boolean isInDir(String base, String name) throws IOException {
		if (name == null) {
			return false;
		}
		String dir = new File(base).getCanonicalPath();
		// The trailing separator stops a sibling such as "/c/ed2/..." from matching the prefix
		// "/c/ed".
		if (!dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}
		String target = new File(base + name).getCanonicalPath();
		return target.startsWith(dir);
	}

	private static long dirSize(File dir) {
		long result = 0;
		File[] fileList = dir.listFiles();
		for(int i = 0; i < fileList.length; i++) {
			// Recursive call if it's a directory
			if(fileList[i].isDirectory() ) {
				result += dirSize(fileList[i]);
			} else {
				// Sum the file size in bytes
				result += fileList[i].length();
			}
		}
		return result; // return the file size
	}


	/** renders page previews from the local pdf files */
	public static class ImageTask extends Thread {
		private PageList pdfpages = null;
		private PageList.Page page = null;
		
		/**
		 * The string literal is interned, so every ImageTask synchronizes on the same object and
		 * only one MuPDF render runs at a time.
		 */
		private static final String nativ = "nativ";
		
		
		public ImageTask(PageList pdfpages, PageList.Page myPage) {
			this.pdfpages = pdfpages;
			page = myPage;
		}

		@Override
		public void run() {
			if (page == null) {
				for( int j=0; j<10; j++) {
					// synchron pages 
					int missing = 0;
					for(int i=0; pdfpages!=null && i< pdfpages.getPages().size(); i++) {
						PageList.Page myPage = pdfpages.getPages().get(i);
						// Pages with an empty or absent PDF path count as missing, which keeps the
						// polling rounds going while downloads proceed.
						if (myPage.getPath().length()==0 || !new File(myPage.getPath()).exists()) {
							missing++;
						} else {
						
							File file = new File(myPage.getPreview());
							if (!file.exists()) {
								doJob(myPage);
							}
						}
					}
					if (missing==0) return;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			} else {
				doJob(page);
			}
		}
		
		public void doJob(PageList.Page myPage) {
			// erst mal auf gemeinsamen LOCK
			synchronized (nativ) {
				try {
					long beg = System.currentTimeMillis();
					MuPDFCore pdf= new MuPDFCore(myPage.getPath());
					pdf.gotoPage(0);
					long beg1 = System.currentTimeMillis();
					float pageScale = PDFRES;
					// Rounds to the nearest pixel, e.g. width 595 at scale 0.5 gives 297.5 + 0.5,
					// truncated to 298.
					int patchW = (int)(pdf.pageWidth*pageScale+0.5);
					int patchH = (int)(pdf.pageHeight*pageScale+0.5);
					Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
					pdf.drawPage(bitmap, patchW, patchH, 0, 0, patchW, patchH);
					long beg2 = System.currentTimeMillis();
					// The PNG is written to a .tmp file and then renamed, so the preview exists
					// check in run never sees a half-written image. The quality value 90 has no
					// effect for lossless PNG.
					FileOutputStream out = new FileOutputStream(myPage.getPreview()+".tmp");
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();
					new File(myPage.getPreview()+".tmp" ).renameTo(new File(myPage.getPreview()));
					Log.i("pdf", "done "+ myPage.getPosition()+" "+ myPage.getPdf() +" sc: "+ pageScale +"  "+ (beg1-beg) +"/"+ (beg2-beg1) +"/"+ (System.currentTimeMillis()-beg) +" ms");
				} catch (Exception e) {
					Log.e("pdf", myPage.getPdf() +" "+ e.getMessage(), e );
				}
			}
		}
	}
}
