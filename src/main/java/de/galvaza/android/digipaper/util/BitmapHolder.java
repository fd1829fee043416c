/*
 * Keeps a pool of ARGB_8888 page bitmaps for each activity, keyed by the static currentActivity,
 * so that pages can reuse bitmaps instead of allocating new ones. setupMemory must run first: it
 * picks the largest scale in formats at which three page-sized bitmaps, plus one spare probe, can
 * be allocated. getBitmap then hands out bitmaps of the requested size and tracks them as used,
 * and recycleBitmap returns them as spares. A bitmap that MuPDFCore reports busy, or any bitmap
 * while MuPDFPageView.mCount is above zero, is not recycled at once but queued in delList, and
 * each later delDeleted call retries it.
 */
package de.galvaza.android.digipaper.util;

import android.graphics.Bitmap;

import de.galvaza.android.digipaper.view.PDFView;
import de.galvaza.mupdf.MuPDFCore;
import de.galvaza.mupdf.MuPDFPageView;
import de.galvaza.mupdf.PDFPageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BitmapHolder {
	private static final String TAG = "BMH";

	/**
	 * Candidate page scales in descending order; setupMemory tries them from first to last until
	 * its allocations succeed.
	 */
	private static final float formats[] = 
		{1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.1f, 0.05f, 0.01f};
	
	/**
	 * Created lazily by the first getInstance call and shared by every caller afterwards.
	 */
	private static BitmapHolder INSTANCE = null;
	
	public static PDFPageView currentPageView = null;
	
	/**
	 * Key into mCache; getCache, and clear() with no argument, use it to pick which activity's
	 * pools to work on.
	 */
	public static long currentActivity = 0;
		
	/**
	 * Byte size of one pooled bitmap (width * height * 4 for ARGB_8888). Zero means setupMemory
	 * has not succeeded since the last clear, so setupMemory does its work only while this is
	 * zero.
	 */
	private long bitmapSize = 0;
		
	/**
	 * Last scale setupMemory tried; after a success it is the scale the pooled bitmaps were made
	 * for.
	 */
	private float locpageScale = 0.0f;
		
	private Bitmap currentBitmap = null;
	
    private final ConcurrentMap<Long, Caches> mCache = new ConcurrentHashMap<Long, Caches>();
    
    /**
     * Bitmaps that could not be recycled yet because they were busy or pages were active;
     * delDeleted retries them later.
     */
    ArrayList<Bitmap> delList = new ArrayList<Bitmap>();
    
    /**
     * Per-activity pools: bitmapCache holds spare bitmaps ready for reuse, and usedCache holds
     * bitmaps handed out by getBitmap and not yet returned.
     */
    public static class Caches{
    	public ArrayList<Bitmap> bitmapCache = new ArrayList<Bitmap>();
    	public ArrayList<Bitmap> usedCache = new ArrayList<Bitmap>();
    }
    
	public static BitmapHolder getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BitmapHolder();
		}
		return INSTANCE;
	}

	private BitmapHolder(){
	}
	
	public Bitmap getCurrentBitmap(){
		return currentBitmap;
	}
	public float getCurrentPageScale(){
		return locpageScale;
	}
	
	public void setCurrentBitmap(Bitmap bitmap){
		currentBitmap = bitmap;
	}
	
	/**
	 * Walks delList backwards so that removing an entry does not shift the entries still to be
	 * visited, and recycles each one that is no longer busy. A failing recycle is logged, but the
	 * entry is still dropped from the list.
	 */
	private void delDeleted(){
		int remaining = 0, recycled = 0;
		int len = delList.size();
		for(int i = len-1; i >= 0; i--){
			Bitmap act = delList.get(i);
			if(! MuPDFCore.isBusy(act) && MuPDFPageView.mCount <= 0){
				recycled++;
				try{
					act.recycle();
				}catch(Throwable e){
				    Log.e(TAG, "delDeleted bitmap recycled: "+e.getMessage());
				}
				delList.remove(act);
			}else{
				remaining++; 
			}
		}
		if(remaining != 0 || recycled != 0)
		    Log.v(TAG, "delDeleted bitmap remaining: "+remaining+" recycled: "+recycled);
	}
	
	/**
	 * Trims the spares to three, then returns the first spare whose size matches exactly; if none
	 * matches, allocates a new bitmap. Either way the result is recorded in usedCache, so callers
	 * should hand it back through recycleBitmap.
	 */
	public Bitmap getBitmap(int patchW, int patchH){
		ArrayList<Bitmap> bitmapCache = getBitmapCache();
		ArrayList<Bitmap> usedCache = getUsedCache();
		delDeleted();
		// Wraps the same list, so removals through this wrapper change the activity's bitmapCache
		// itself.
		List<Bitmap> list = Collections.synchronizedList(bitmapCache);
		int len2 = list.size();
		// keep at most three spare bitmaps in the cache
		for(int j = len2-1; j > 2; j--){
			try{
				Bitmap bm = list.get(j);
				list.remove(bm);
				
				if(! MuPDFCore.isBusy(bm) && MuPDFPageView.mCount <= 0){
					bm.recycle();
				} else{
					delList.add(bm);
				}
				Log.v(TAG, "memory bitmap>3: recycled");
			}catch(Throwable e){
				Log.e(TAG, "memory bitmap>3 recycling: "+e.getMessage());
				break;
			}
		}
		len2 = list.size();
		// After removing a recycled bitmap, j is stepped back and len2 is refreshed, so the
		// element that slid into slot j is checked too.
		for(int j = 0; j < len2 && j >= 0; j++){
			Bitmap bitmap = list.get(j);
			if(bitmap.isRecycled()){
				list.remove(j);
				j--;
				len2 = list.size();
			}else
			if(bitmap.getWidth() == patchW && bitmap.getHeight() == patchH){
				list.remove(j);
				Log.v(TAG, "Bitmap "+patchW+"x"+patchH+" from Cache. remaining: "+list.size()+" del: "+delList.size());
				usedCache.add(bitmap);
				return bitmap;
			}
		}
		Log.v(TAG, "Bitmap creating: "+patchW+"x"+patchH+" del: "+delList.size());
		Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		usedCache.add(bitmap);
		return bitmap;
	}
	
	/**
	 * Returns true at once if a pool is already set up. Otherwise it frees the current spares,
	 * clears the used list, and tries each scale no larger than pageScale. A pageScale of 0 allows
	 * every scale, starting at 1.0. Returns false if every scale fails.
	 */
	public synchronized boolean setupMemory(float pageScale, float width, float height){
		delDeleted();
		ArrayList<Bitmap> bitmapCache = getBitmapCache();
		ArrayList<Bitmap> usedCache = getUsedCache();
		synchronized(TAG){
			if(bitmapSize != 0) return true;
			int len2 = bitmapCache.size();
			for(int j = 0; j < len2; j++){
				Bitmap act = bitmapCache.get(j);
				
				if(! MuPDFCore.isBusy(act) && MuPDFPageView.mCount <= 0) 
					act.recycle();
				else
					delList.add(act);
			}
			bitmapCache.clear();
			if(usedCache.size() > 0) usedCache.clear();
			long beg = System.currentTimeMillis();
			for(int i = 0, len = formats.length; i < len; i++ ){
				locpageScale = formats[i];
				// Skips scales above pageScale; for example, pageScale 0.75 skips 1.0, 0.9 and
				// 0.8, and tries 0.7 first.
				if(pageScale == 0 || !(locpageScale > pageScale)){
				}else{
					continue;
				}
				// Rounds to the nearest pixel: a width of 1000 at scale 0.7 gives (int)(700.0 +
				// 0.5) = 700.
				int patchW = (int)(locpageScale*width+0.5);
				int patchH = (int)(locpageScale*height+0.5);
				try{
					Log.i(TAG, "memory trying: "+locpageScale+" patchW:"+patchW+" patchH:"+patchH);
					bitmapCache.add(Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888));
					bitmapCache.add(Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888));
					bitmapCache.add(Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888));
					// A fourth allocation of the same size checks that there is still room beyond
					// the three pooled bitmaps; it is recycled straight away once it succeeds.
					Bitmap reserve = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
					int width1 = bitmapCache.get(0).getWidth();
					bitmapSize = width1 * bitmapCache.get(0).getHeight() * 4;
					// Forced to a nonzero value so that a later call still sees the pool as set
					// up, even for zero-sized patches.
					if(bitmapSize == 0) bitmapSize = 1;
					Log.i("pdf", "memory: "+locpageScale+" size: "+bitmapSize+" done "+(System.currentTimeMillis()-beg)+" ms");
					reserve.recycle();
					try{ System.gc(); } catch(Throwable e){}
					return true; 
				}catch (OutOfMemoryError e) {
					Log.w(TAG, "memory: "+bitmapCache.size()
								+" sc:"+locpageScale
								+" patchW:"+patchW
								+" patchH:"+patchH
								+ " : "+e.getMessage() );
				}catch (Throwable e) {
					Log.e(TAG, "memory: "+bitmapCache.size()
							+" sc:"+locpageScale
							+" patchW:"+patchW
							+" patchH:"+patchH
							+ " : "+e.getMessage(), e);
				}
				// On failure, the bitmaps already created at this scale are queued for deletion.
				// The thread then pauses 100 ms and runs delDeleted before the next, smaller scale
				// is tried.
				int len1 = bitmapCache.size();
				for(int j = 0; j < len1; j++){
					delList.add(bitmapCache.get(j));
				}
				bitmapCache.clear();
				try{
					Thread.sleep(100);
				}catch(Exception e){}
				delDeleted();
			}
			Log.v(TAG, "memory: "+locpageScale+" error "+(System.currentTimeMillis()-beg)+" ms");
		}
		return false;
	}
	
	/**
	 * Moves a bitmap from usedCache to the front of bitmapCache, so getBitmap can hand it out
	 * again. A bitmap already among the spares, or one this holder did not hand out, is queued in
	 * delList instead. Null or already recycled bitmaps are ignored.
	 */
	public void recycleBitmap(Bitmap recycle){
		ArrayList<Bitmap> bitmapCache = getBitmapCache();
		ArrayList<Bitmap> usedCache = getUsedCache();
		try{
			if(recycle != null && ! recycle.isRecycled()){
				if(usedCache.indexOf(recycle) >= 0){
					usedCache.remove(recycle);
					bitmapCache.add(0, recycle);
					Log.v(TAG, "Bitmap recycled: "+bitmapCache.size()+"/"+usedCache.size());
				} else if(bitmapCache.indexOf(recycle) >= 0){
					delList.add(recycle);
				} else{
					Log.i(TAG, "Bitmap not found");
					delList.add(recycle);
				}
			}
		}catch(Throwable e){
			Log.e(TAG, "Bitmap Error: " + e.getMessage());
		}
	}
	
	public void clear(){
		clear(currentActivity);
	}
	
    /**
     * Recycles, or queues in delList, every spare and used bitmap of the given task, then removes
     * the task's entry. If the task has no entry, a fresh empty Caches is used only for the loops
     * and is never stored. The singleton-wide state (bitmapSize, currentBitmap, currentPageView)
     * is reset whichever task is cleared, so the next setupMemory call allocates again.
     */
    public void clear(long task){
		Caches taskCaches = mCache.containsKey(task) ? mCache.get(task) : new Caches();
		ArrayList<Bitmap> bitmapCache = taskCaches.bitmapCache;
		ArrayList<Bitmap> usedCache = taskCaches.usedCache;
		int busy = 0, recycle = 0;
        List<Bitmap> list = Collections.synchronizedList(bitmapCache);
        int size = list.size();
        Log.v(TAG, "Task:"+task+" clearing: "+size+" ("+usedCache.size()+"): "+PDFView.openTasks+" PDFCore: "+MuPDFCore.busy+" PagesActiv: "+MuPDFPageView.mCount);
        for(int i = 0; i < size; i++){
        	Bitmap act = list.get(i);
        	if(! MuPDFCore.isBusy(act) && MuPDFPageView.mCount <= 0){
        		recycle++; act.recycle();
        	}else{
        		busy++; delList.add(act);
        	}
        }
		bitmapCache.clear();
        list = Collections.synchronizedList(usedCache);
        size = list.size();
        for(int i = 0; i < size; i++){
        	Bitmap act = list.get(i);
        	if(! MuPDFCore.isBusy(act) && MuPDFPageView.mCount <= 0){
        		recycle++; act.recycle();
        	}else{
        		busy++; delList.add(act);
        	}
        }
		usedCache.clear();
        if(recycle != 0 || busy != 0)
        	Log.v("BMH", "clear Bitmap busy: "+busy+" recycled: "+recycle);
		bitmapSize = 0;
		currentBitmap = null;
		currentPageView = null;
		Caches myCaches = mCache.get(task);
		if(myCaches != null) {
			mCache.remove(task);
			Log.v(TAG, "Task:"+task+" clear Caches. remaining: "+mCache.size());
		}
		try{ System.gc(); } catch(Throwable e){}
    }
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	protected ArrayList<Bitmap> getBitmapCache(){
		return getCache().bitmapCache;
	}
	
	protected ArrayList<Bitmap> getUsedCache(){
		return getCache().usedCache;
	}
	
	/**
	 * Creates and stores an empty Caches the first time the current activity asks, so it never
	 * returns null.
	 */
	protected Caches getCache() {
		Long act = Long.valueOf(currentActivity);
		Caches myCaches = mCache.get(act);
		if(myCaches == null) {
			myCaches = new Caches();

			mCache.put(act, myCaches);
		}
		return myCaches;
	}
	
}
