/*
 * Loads images into ImageView widgets, either from a local file or from a URL, and shows a
 * spinning sync icon while the image is fetched. Downloaded bitmaps are kept in an in-memory map
 * of soft references keyed by URL, so a later request for the same URL can be served at once
 * unless the GC has reclaimed the bitmap. UI work is posted through a Handler bound to the thread
 * that created the singleton. Network decoding runs in an AsyncTask, which writes the cache in the
 * background and updates the view in onPostExecute.
 */
package de.galvaza.android.digipaper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageThreadloader {

	// ************************************************************************
	
	private Handler handler = new Handler();
	private static ImageThreadloader INSTANCE = null;

	/**
	 * Shared by every loadImage call and by the download tasks, which write to it from background
	 * threads; the synchronized wrapper makes each single get or put atomic.
	 */
	private final Map<String, SoftReference<Bitmap>> imagecache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * The instance is created on the first call and reused afterwards. Its Handler binds to the
	 * Looper of the thread that constructs it, so the first call must come from a thread with a
	 * Looper; every runnable posted later runs on that thread.
	 */
	public static ImageThreadloader getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ImageThreadloader();
		}

		return INSTANCE;
	}

	// ************************************************************************
	// ************************************************************************

	public void loadImage(final String path, final String imageurl, final ImageView imageview) {

		// An empty path, or a path whose file does not exist, falls through to the URL variant, so
		// callers may pass "" when no local copy is known.
		if (path.length() > 0 && (new File(path)).exists()) {

			imageview.setImageResource(android.R.drawable.stat_notify_sync);
			// ROTATE_TO is 10 * 360 = 3600 degrees over 6000 ms, i.e. ten turns every six seconds
			// around the view's centre, repeated until clearAnimation stops it.
			RotateAnimation r = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			r.setDuration(6 * 1000);
			r.setRepeatCount(Animation.INFINITE);
			imageview.startAnimation(r);

			// The file is decoded on the handler's thread about 10 ms later, after the placeholder
			// has been set. The spinner is cleared just before the decoded bitmap replaces it.
			handler.postDelayed(new Runnable() {
				public void run() {
					imageview.clearAnimation();
					imageview.setImageBitmap(BitmapFactory.decodeFile(path));
				}
			}, 10);

		} else {
			loadImage(imageurl, imageview);
		}
	}

	// ************************************************************************

	public void loadImage(final String imageurl, final ImageView imageview) {

		// A cache hit sets the image at once, with no placeholder or animation. A bitmap the GC
		// has reclaimed counts as missing and is downloaded again.
		if (imagecache.containsKey(imageurl) && imagecache.get(imageurl) != null && imagecache.get(imageurl).get() != null) {

			SoftReference<Bitmap> drawable = imagecache.get(imageurl);
			imageview.setImageDrawable(new BitmapDrawable(imageview.getResources(), drawable.get()));

		} else {

			// The task is built and executed from the handler's thread about 10 ms later, so the
			// placeholder and animation set below are in place before any result can arrive.
			handler.postDelayed(new Runnable() {
				public void run() {
					DrawableDownLoaderTask task = new DrawableDownLoaderTask(imageview);
					task.execute(new String[] { imageurl });
				}
			}, 10);

			// A failure while setting the placeholder is only printed; the download already posted
			// above still goes ahead.
			try {
				imageview.setImageResource(android.R.drawable.stat_notify_sync);
				RotateAnimation r = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				r.setDuration(6 * 1000);
				r.setRepeatCount(Animation.INFINITE);
				imageview.startAnimation(r);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	// ************************************************************************
	// ************************************************************************

	private static final float ROTATE_FROM = 0.0f;
	private static final float ROTATE_TO = 10.0f * 360.0f;

	// ************************************************************************
	// ************************************************************************
	// ************************************************************************
	// ************************************************************************

	public static Bitmap loadImageFromUrl(String url) throws Exception {
		// Decodes straight from the network stream with no disk copy; a bad URL or an I/O failure
		// is thrown to the caller.
		InputStream inputStream = new URL(url).openStream();
		return BitmapFactory.decodeStream(inputStream);
	}

	/**
	 * Uses the file at path as a disk cache. It downloads into it only when the file is absent,
	 * then decodes the file. Any Throwable, including a malformed URL, is logged and yields a
	 * blank 157 x 117 ALPHA_8 bitmap instead of null.
	 */
	public static Bitmap loadImageFromUrl(String url, String path) {
		try {
			new URL(url); // validates the url
			// download only if not yet cached on disk
			if (!(new File(path)).exists()) {
				InputStream inputStream = new URL(url).openStream();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(path);
					IOUtilities.copy(inputStream, out);
					out.close();
				} catch (Exception e) {
					Log.e("loadImageFromUrl: ", path + ":" + e.getMessage());
					// the partial file is dropped and the image read again from the url
					IOUtilities.closeStream(out);
					new File(path).delete();
					// This fallback can still throw; the outer catch then turns that into the
					// blank bitmap.
					return loadImageFromUrl(url);
				}
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inScaled = true;
			opt.inDither = true;
			opt.inDensity = 72;
			opt.inTargetDensity = 72;
			return BitmapFactory.decodeFile(path);
		} catch (Throwable e) {
			Log.e("loadImageFromUrl", e.getMessage() + "");
			return Bitmap.createBitmap(157, 117, Bitmap.Config.ALPHA_8);
		}
	}

	// ************************************************************************
	// ************************************************************************
	// ************************************************************************
	// ************************************************************************
	// ************************************************************************
	// ************************************************************************
	// ************************************************************************
	// ************************************************************************

	class DrawableDownLoaderTask extends AsyncTask<String, Void, Bitmap> {

		private String url;
		private String path = "";
		/**
		 * Held weakly so a running download does not keep the view, and through it its activity,
		 * from being collected.
		 */
		private final WeakReference<ImageView> imageviewreference;

		public DrawableDownLoaderTask(ImageView imageview) {
			imageviewreference = new WeakReference<ImageView>(imageview);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The first parameter is the image URL; it is also the cache key used by loadImage.
			url = params[0];
			Bitmap drawable = null;
			try {
				// Uses the one-argument loader, so nothing is written to disk here; a failure
				// leaves the result null.
				drawable = loadImageFromUrl(url);

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (drawable != null) {
				// Only successful downloads are cached, so a failed URL is tried again on its next
				// request.
				imagecache.put(url, new SoftReference<Bitmap>(drawable));
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(Bitmap drawable) {
			// The view may have been collected by now; any exception from using it is caught below
			// and only logged.
			ImageView imageview = imageviewreference.get();

			try {

				imageview.setImageDrawable(new BitmapDrawable(imageview.getResources(), drawable));

				imageview.clearAnimation();
				imageview.invalidate();
			} catch (Throwable e) {
				try {
					Log.e("DrawableDownLoaderTask", e.getMessage() + "");
					e.printStackTrace();
				} catch (Throwable e2) {
					e2.printStackTrace();
				}

			}
		}
	}
}
