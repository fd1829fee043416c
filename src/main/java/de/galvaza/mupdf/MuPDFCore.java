/*
 * Wraps the native mupdf library for one PDF file. Every native call takes the file name, so no
 * document handle is kept between calls. gotoPage fills pageWidth and pageHeight from the native
 * page size, and drawPage renders a patch into a bitmap. Static state tracks rendering across all
 * instances: busy and lastRun mark the current draw, and mDelayCache records when a draw started
 * on each bitmap so that isBusy can report it. terminate waits for a running draw to finish.
 */
package de.galvaza.mupdf;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MuPDFCore
{

	public String filename = "";

	/** Size of the current page in points, set by gotoPage. */
	public float pageWidth;
	public float pageHeight;

	public MuPDFCore(final String aFileName) {
		filename = aFileName;
	}
	
	public boolean isOK() {
		return new File(filename).exists();
	}

	public static boolean busy = false;
	public static long lastRun = 0;

	/**
	 * Maps each bitmap to the time in ms when a draw on it started.
	 */
	private static final ConcurrentMap<Bitmap,Long> mDelayCache = new ConcurrentHashMap<Bitmap, Long>();
	
	public static boolean isBusy(final Bitmap bm) {
		boolean ret = false;
		Long lastTime = mDelayCache.get(bm);
		if (lastTime!=null) {
			// A draw that started more than 10000 ms ago counts as finished: its entry is removed
			// and false is returned.
			if ((System.currentTimeMillis()-lastTime)>10000) {
				mDelayCache.remove(bm);
				Log.i("MuPDFCore","Bitmap removed after 10sec");
			}else {
				ret = true;
			}
		}
		return ret;
	}
	
	public static boolean terminate() {
		boolean ret = false;
		// Polls up to 50 times at 100 ms, about 5 s in all, and returns true if a draw is still
		// running after that.
		for (int i = 0; i < 50 && busy; i++) {
			if (busy) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// ignore
				}
				if (i%10==0) {
					Log.i("MuPDFCore","waiting for terminate");
				}
			}else{
				return ret;
			}
		}
		ret = busy;
		return ret;
	}
	
	public synchronized boolean drawPage(final Bitmap bitmap, int pageW, int pageH, int patchX, int patchY,
			int patchW, int patchH) throws Exception {
		boolean ret = true;
		try {
			if (bitmap.isRecycled()) {
				throw new IOException("recycled");
			}
	
			// remember this run
			mDelayCache.put(bitmap, System.currentTimeMillis());
			lastRun = System.currentTimeMillis();
			busy = true;
			ret = drawPage(bitmap,filename,pageW,pageH,patchX,patchY,patchW,patchH);
			busy = false;
		}catch(Throwable th){
			busy = false;
			// Any failure, errors included, clears busy and is rethrown as a plain Exception that
			// carries only the message. The bitmap's cache entry then stays until isBusy finds it
			// older than 10 s.
			throw new Exception(th.getMessage());
		}
		mDelayCache.remove(bitmap);
		return ret;
	};
	
	public int countPages() {
		return countPages(filename);
	}

	/**
	 * Makes the page current and reads its size into pageWidth and pageHeight.
	 */
	public void gotoPage(int page) {
		float[] size = getPageSize(filename, page);
		pageWidth = size[0];
		pageHeight = size[1];
	}

	public void getPageSize(int page) {
		gotoPage(page);
	}

	/**
	 * The native side keeps no open document between calls: nothing to free.
	 */
	public void onDestroy() {
	}

	public static native int countPages(final String aFileName);

	public static native float[] getPageSize(final String aFileName, int page);

	public static native boolean drawPage(final Bitmap bitmap, final String aFileName,
			int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH);

	static
	{
		// Loaded when the class is initialised, before any native method can be called.
		System.loadLibrary("mupdf");
	}
}
