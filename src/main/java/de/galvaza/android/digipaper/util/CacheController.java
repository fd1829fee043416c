/*
 * Reads and writes per-edition download settings in the private SharedPreferences file named by
 * PREFS_NAME, and starts DownloadService to fetch editions. Two kinds of keys are used: "lokal_"
 * plus a container name, holding a boolean that says the edition is kept locally, and a single
 * "automatic" string naming at most one publication. getInstance replaces the static context on
 * every call, and every instance method uses that latest context, so getInstance must run before
 * any of them. get builds a CacheEntry from the stored values; set writes it back; download stores
 * the edition and marks it local.
 */
package de.galvaza.android.digipaper.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.galvaza.android.batch.DownloadService;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;

import java.io.File;
import java.util.Map;

/**
 * All Cache	Put entry	Delete entry
 * PREFS_NAME	Put entry	Delete entry
 * LOCAL_NAME	0/1	0
 * AUTOMATIC	String	""
 *
 */
public class CacheController {
	public static final String PREFS_NAME = "Download.txt";

	public static final String LOCAL_NAME = "lokal_";
	private static CacheController INSTANCE = null;
	
	private static Context CONTEXT = null;
	
	public static CacheController getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new CacheController();
		}
		CONTEXT = context;
		return INSTANCE;
	}

	/**
	 * The container name depends on the device type: "iPad" on tablets, "iPhone" otherwise. The
	 * percent value comes from Data's current page list, not from x, and is 0 when no pages are
	 * loaded.
	 */
	public CacheEntry get(PublicationList.Edition x){
		SharedPreferences settings = CONTEXT.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		CacheEntry ce = new CacheEntry();
		ce.mPublication = x.getPublication();
		ce.mDate = x.getSysDatumString();
		ce.mContainer = x.getContainer(Globals.isTablet() ? "iPad" : "iPhone");

		ce.doLocal = settings.getBoolean(LOCAL_NAME+ce.mContainer, false);
		ce.hasAutomatic = settings.getString("automatic", "").equals(ce.mPublication);
		PageList pdfpages = Data.getInstance().getPages();
		ce.percent = (pdfpages != null ? pdfpages.getLoaded() : 0);
		return ce;
	}
	
	public class CacheEntry {
		public String mPublication = "";
		public String mDate = "";
		public String mContainer = "";
		public boolean hasAutomatic = false;
		public boolean doLocal = false;
		public int percent = 0;
	}

	public String getAutomatic(){
		return CONTEXT.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("automatic", "");
	}
	
	public static String getPublicationAutomatic(SharedPreferences settings){
		return settings.getString("automatic", "");
	}
	
	public static Map<String, ?> getCacheEntries(SharedPreferences settings){
		return settings.getAll();
	}
	
	/** bindet bei IDENT *.dpm den Teil nach lokal_
	 * @param map
	 * @param item  (*.dpm)
	 * @return
	 */
	public static boolean isLocalEntry(Map<String, ?>map, String item){
		Object[] all = map.keySet().toArray();
		int i = 0; 
		if(all != null)
		for(;i < all.length; i++) 
			if(all[i] instanceof String) {
				String key = (String)all[i];
				if(key.startsWith(LOCAL_NAME)){
					if(key.substring(LOCAL_NAME.length()).replaceFirst(".dpm", "").equals(item)){
						Object haveIt = map.get(all[i]);
						if(haveIt instanceof Boolean && (Boolean)haveIt) return true;
						return false;
					}
				}
			}
		return false;
	}
	
	/** Stores the entry and starts a preload when the edition is kept locally
	 * @param ce
	 */
	public void set(CacheEntry ce){
		SharedPreferences settings = CONTEXT.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The local key is written only if it is already true or local storage is now requested. A
		// stored false is therefore written only to switch off an existing true, and no key is
		// ever created just to hold false.
		boolean local = settings.getBoolean(LOCAL_NAME+ce.mContainer, false);
		if(local || ce.doLocal)
			editor.putBoolean(LOCAL_NAME+ce.mContainer, ce.doLocal);
		if(ce.hasAutomatic)
			editor.putString("automatic", ce.mPublication);
		else{
			// Clears "automatic" only if it currently names this publication, so turning the flag
			// off here never wipes another publication's setting.
			String old = settings.getString("automatic", "");
			if(old.equals(ce.mPublication))
				editor.putString("automatic", "");
		}
		editor.commit();
		if(ce.doLocal){
			// The preload service is started from a separate thread. Any failure there is logged
			// rather than thrown to the caller.
			new Thread(){
			    public void run(){
			    	try{
			    		Intent i= new Intent(CONTEXT, DownloadService.class);
			    		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
			    		i.putExtra("FIRST", Data.getInstance().getBaseUrl());
			    		i.putExtra("PATHFIRST", Data.getInstance().getCacheDir());
			    		i.putExtra("PRELOAD", "true");
			    		CONTEXT.startService(i);
			    	}catch(Throwable e){
			    		FileLogger.log(e);
			    	}
			    }
			}.start();
		}
	}
	
	/** Stores edition.obj and starts the download of the container
	 * @param ce
	 * @throws Exception
	 */
	public void download(PublicationList.Edition x, CacheEntry ce) throws Exception{
		ce.doLocal = true;
		ce.mContainer = x.getContainer(Globals.isTablet() ? "iPad" : "iPhone");
		String pageUrl = Loader.getContentUrl()+"/"+ce.mContainer+"/";
		String cacheDir = Globals.getCachePath()+File.separator
		                    +ce.mContainer+File.separator;
		File anFile = new File(cacheDir); anFile.mkdir();
		x.store(cacheDir+"edition.obj");
		Intent i= new Intent(CONTEXT, DownloadService.class);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		i.putExtra("URLDOWNLOAD", pageUrl);
		i.putExtra("PATHDOWNLOAD", cacheDir);
		i.putExtra("IDENT", ce.mContainer);
		CONTEXT.startService(i);
		
		// Now store entry:
		SharedPreferences settings = CONTEXT.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		boolean local = settings.getBoolean(LOCAL_NAME+ce.mContainer, false);
		// Because doLocal was forced to true above, this condition always holds, and the local key
		// is always written as true.
		if(local || ce.doLocal)
			editor.putBoolean(LOCAL_NAME+ce.mContainer, ce.doLocal);
		editor.commit();
	}
}
