package de.galvaza.android.digipaper.util;

import android.graphics.Bitmap;

import de.galvaza.android.digipaper.view.PDFView;
import de.galvaza.mupdf.MuPDFCore;
import de.galvaza.mupdf.MuPDFPageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Bitmap-Manager with ArrayList holding Bitmaps are used until the
 * Garbagecollector frees them.
 */
public class BitmapCache {

	private static final String TAG = "BMS";
	/**
	 * Instance of the class
	 */
	private static BitmapCache INSTANCE = null;

	private static int pos = 0;

	/**
	 * Identifier for the current activity
	 */
	public static long currentActivity = 0;

	/**
	 * List of bitmaps not able to free
	 */
	private ArrayList<Bitmap> delCache = new ArrayList<Bitmap>();

	/**
	 * Bitmaps still allocated
	 */
	private ArrayList<Bitmap> freeCache = new ArrayList<Bitmap>();

	/**
	 * cache associated to activities 
	 */
	private final ConcurrentMap<Long,ArrayList<Bitmap>> mCache = new ConcurrentHashMap<Long,ArrayList<Bitmap>>();

	/**
	 * Empty Constructor
	 */
	private BitmapCache() {

	}

	/**
	 * Bitmapmananger as Singleton
	 * 
	 * @return Instance of Bitmapmananger
	 */
	public static BitmapCache getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BitmapCache();
		}
		return INSTANCE;
	}

	/**
	 * Get a bitmap for patchmap
	 * @param patchW width
	 * @param patchH height
	 * @return a bitmap of the requested size
	 */
	public synchronized Bitmap getBitmap(int patchW,int patchH) {

		// First retries bitmaps whose recycling was deferred. Iterating backwards keeps indices
		// valid while entries are removed.
		int len=delCache.size();
		int busy=0;
		int recycle=0;
		for (int i=len-1;i>=0;i--) {
			Bitmap act = delCache.get(i);
			// A bitmap is recycled only when MuPDFCore is not busy with it and no MuPDFPageView is
			// counted. Otherwise it stays queued.
			if ( !MuPDFCore.isBusy(act) && MuPDFPageView.mCount<=0) {
				recycle++;
				act.recycle();
				delCache.remove(act);
			}
			else busy++;
		}
		
		if ( busy!=0 || recycle!=0){
			Log.v(TAG,"dellist bitmap recycled: "+recycle+" remaining: "+busy);
		}
		
		Bitmap ret = null;
		ArrayList<Bitmap> usedCache = getCache();
		
		// Only the head of freeCache is checked. If its size does not match, it is dropped
		// (recycled or deferred) and a new bitmap is created instead of searching further.
		List<Bitmap> list=Collections.synchronizedList(freeCache);
		if ( list.size()>0) {
			ret = freeCache.get(0);
			if ( ret.getWidth()==patchW && ret.getHeight()==patchH && !ret.isRecycled()) {
				freeCache.remove(0);
				Log.v(TAG,pos+" got Bitmap: "+patchW+"x"+patchH);
				return ret;
			}
			
			freeCache.remove(0);
			Log.v(TAG,pos+" Bitmap new Size: "+patchW+"x"+patchH);
			usedCache.remove(ret);
			if ( !MuPDFCore.isBusy(ret) && MuPDFPageView.mCount<=0) {				
				ret.recycle();
			}
			else {
				delCache.add(ret);
			}
		}
		
		
		
		ret = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		// Registered under the current activity so that clear() can release it later.
		usedCache.add(ret);
		Log.v(TAG,"Bitmap create: "+patchW+"x"+patchH+" "+usedCache.size());
		
	
		
		return ret;
	}

	/**
	 * Bitmaps that are already recycled go to delCache. Live ones are queued in freeCache for
	 * reuse by getBitmap.
	 */
	public void recycleBitmap(Bitmap bm) {
		if ( bm!=null ){
			if ( bm.isRecycled()) {
				ArrayList<Bitmap> usedCache = getCache();
				usedCache.remove(bm);
				delCache.add(bm);
			}
			else {
				freeCache.add(bm);
			}
		}
	}
	
	
	public void clear() {
		clear(currentActivity);
	}
	
	
	
	/**
	 * Releases the list of the given task and removes its map entry; freeCache is emptied for
	 * everyone.
	 */
	public void clear(long task) {
		
		ArrayList<Bitmap> usedCache = mCache.containsKey(task) ? mCache.get(task) : new ArrayList<Bitmap>();
		List<Bitmap> list=Collections.synchronizedList(usedCache);
		int size=list.size();
		if ( size>0) {
			Log.v(TAG,"Task:"+task+" clearing: "+size+" : "+PDFView.openTasks);
		}
		for (int i=0;i<size;i++) {
			Bitmap act=list.get(i);
			if ( !MuPDFCore.isBusy(act) && MuPDFPageView.mCount<=0) {
				act.recycle();
			}
			else {
				delCache.add(act);
			}
		}
		usedCache.clear();
		freeCache.clear();
		mCache.remove(task);
		if ( mCache.size()>0 ){
			Log.v(TAG,"Task:"+task+" clear Caches. remaining: "+mCache.size());
		}
	}
	
	
	/**
	 * Creates the list for the current activity on first access.
	 */
	protected ArrayList<Bitmap> getCache() {
		Long act = currentActivity;
		ArrayList<Bitmap> myCache = mCache.get(act);
		if ( myCache==null) {
			myCache=new ArrayList<Bitmap>();
			mCache.put(act,myCache);
		}
		
		return myCache;
	}

}
