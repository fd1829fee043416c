/*
 * Produces and caches cover bitmaps and decorates them with a drop shadow and a book-like edge and
 * fold. Covers are read from files named by id in the cache directory given by Data. They are held
 * in a static map of soft references, with a shared sentinel drawable that records ids with no
 * cover. Images can also be fetched over HTTP with an optional cookie, together with their parsed
 * Last-Modified date. The scaling helpers draw the source into a larger ARGB_8888 bitmap whose
 * extra margin holds the shadow. The gradient paints are built once in the static initializer and
 * used by createBookCover.
 */
package de.galvaza.android.digipaper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUtilities {
	private static final String LOG_TAG = "ImageUtilities";

	private static final float SHADOW_RADIUS = 12.0f;
	private static final float EDGE_START = 0.0f;
	private static final float EDGE_END = 4.0f;
	/**
	 * The fold band spans x = 5 to 13, just right of the 0 to 4 edge band, so the two gradients
	 * never overlap.
	 */
	private static final float FOLD_START = EDGE_END + 1.0f;
	private static final float FOLD_END = EDGE_END + 9.0f;

	private static final int EDGE_COLOR_START = 0x7F000000;
	private static final int EDGE_COLOR_END = 0x00000000;

	private static final int END_EDGE_COLOR_START = 0x00000000;
	private static final int END_EDGE_COLOR_END = 0x4F000000;

	private static final int FOLD_COLOR_START = 0x00000000;

	private static final int FOLD_COLOR_END = 0x26000000;

	private static final int SHADOW_COLOR = 0x99000000;

	private static final Paint EDGE_PAINT = new Paint();

	private static final Paint END_EDGE_PAINT = new Paint();

	private static final Paint FOLD_PAINT = new Paint();

	private static final Paint SHADOW_PAINT = new Paint();

	private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * Sentinel cached for ids whose file is missing or undecodable; getCachedCover swaps it for
	 * the caller's default, so it is never handed out itself.
	 */
	private static final FastBitmapDrawable NULL_DRAWABLE = new FastBitmapDrawable(null);

	/**
	 * Keyed by cover id. A cleared reference counts as a miss and triggers a reload from disk.
	 */
	private static final HashMap<String, SoftReference<FastBitmapDrawable>> sArtCache = new HashMap<String, SoftReference<FastBitmapDrawable>>();

	private static SimpleDateFormat sLastModifiedFormat;

	private static final boolean FLAG_DECODE_BITMAP_WITH_SKIA = false;

	static {

		// Each gradient runs along x only and CLAMP holds the end colours beyond its range. The
		// fold gradient peaks at its midpoint and fades back out on both sides.
		Shader s = new LinearGradient(EDGE_START, 0.0f, EDGE_END, 0.0f, EDGE_COLOR_START, EDGE_COLOR_END, Shader.TileMode.CLAMP);
		EDGE_PAINT.setShader(s);

		s = new LinearGradient(EDGE_START, 0.0f, EDGE_END, 0.0f, END_EDGE_COLOR_START, END_EDGE_COLOR_END, Shader.TileMode.CLAMP);
		END_EDGE_PAINT.setShader(s);

		s = new LinearGradient(FOLD_START, 0.0f, FOLD_END, 0.0f, new int[] { FOLD_COLOR_START, FOLD_COLOR_END, FOLD_COLOR_START }, new float[] { 0.0f, 0.5f, 1.0f }, Shader.TileMode.CLAMP);
		FOLD_PAINT.setShader(s);

		// The shadow layer has a 6 px blur with no offset, so the shadow spreads evenly on all
		// sides of the filled rectangle drawn with this paint.
		SHADOW_PAINT.setShadowLayer(6.0f, 0.0f, 0.0f, SHADOW_COLOR);
		SHADOW_PAINT.setAntiAlias(true);
		SHADOW_PAINT.setFilterBitmap(true);
		SHADOW_PAINT.setColor(0xff000000);
		SHADOW_PAINT.setStyle(Paint.Style.FILL);
	}

	/**
	 * Private constructor to prevent instantiation.
	 */
	private ImageUtilities() {
	}

	/**
	 * Removes both the disk file and the memory entry, so the next getCachedCover reads the disk
	 * again rather than returning a stale or sentinel entry.
	 */
	public static void deleteCachedCover(String id) {
		new File(Data.getInstance().getCacheDir(), id).delete();
		sArtCache.remove(id);
	}

	/**
	 * Checks memory first, then disk. A miss stores the sentinel, so a missing cover is not looked
	 * up on disk again until its entry is cleared or removed. The defaultCover argument is
	 * returned whenever no real cover exists.
	 */
	public static FastBitmapDrawable getCachedCover(String id, FastBitmapDrawable defaultCover) {
		SoftReference<FastBitmapDrawable> reference = sArtCache.get(id);
		FastBitmapDrawable drawable = null;
		if (reference != null) {
			drawable = reference.get();
		}

		if (drawable == null) {
			/*
			 * Not cached or garbage collected: load it from disk.
			 */
			Bitmap bitmap = loadCover(id);
			if (bitmap != null) {
				drawable = new FastBitmapDrawable(bitmap);
			} else {
				drawable = NULL_DRAWABLE;
			}
			sArtCache.put(id, new SoftReference<FastBitmapDrawable>(drawable));
		}

		// Compares by identity with the sentinel, so only the shared NULL_DRAWABLE instance
		// triggers the default.
		return drawable != NULL_DRAWABLE ? drawable : defaultCover;
	}

	/**
	 * Detaches each live drawable from its callback, typically a view, so the cached drawables no
	 * longer point at views. Entries stay in the map.
	 */
	public static void cleanupCache() {
		for (SoftReference<FastBitmapDrawable> reference : sArtCache.values()) {
			FastBitmapDrawable drawable = reference.get();
			if (drawable != null) {
				drawable.setCallback(null);
			}
		}
	}

	public static ExpiringBitmap load(String uri) {
		return load(uri, null);
	}

	/**
	 * The optional header is sent as the cookie value. Only a 200 response is decoded, so any
	 * other status, or an I/O error, returns an ExpiringBitmap with a null bitmap. Each call uses
	 * its own client and shuts its connection manager down afterwards.
	 */
	public static ExpiringBitmap load(String uri, String header) {
		ExpiringBitmap expiring = new ExpiringBitmap();
		HttpGet get = new HttpGet(uri);
		if (header != null) {
			get.setHeader("cookie", header);
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpEntity entity = null;
		try {
			HttpResponse response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				setLastModified(expiring, response);
				entity = response.getEntity();
				InputStream istream = null;
				OutputStream ostream = null;

				try {
					istream = entity.getContent();

					// The whole body is buffered into memory first and then decoded from the byte
					// array in one pass.
					final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					ostream = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
					IOUtilities.copy(istream, ostream);
					ostream.flush();
					byte[] data = dataStream.toByteArray();
					expiring.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (IOException ex) {
					android.util.Log.e(LOG_TAG, "Could not load image from " + uri, ex);
				} finally {
					IOUtilities.closeStream(istream);
					IOUtilities.closeStream(ostream);
				}
			}
		} catch (IOException e) {
			android.util.Log.e(LOG_TAG, "Could not load image from " + uri, e);
		} finally {
			// consumeContent releases the entity's connection even when copying failed part way.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException ioe) {
					android.util.Log.e(LOG_TAG, "Could not load image from " + uri, ioe);
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		return expiring;
	}

	/**
	 * Starts by clearing lastModified, so a missing or unparsable header leaves it null. The
	 * formatter is created on first use and reused afterwards.
	 */
	private static void setLastModified(ExpiringBitmap expiring, HttpResponse response) {
		expiring.lastModified = null;

		final Header lastModified = response.getFirstHeader("Last-Modified");
		if (lastModified != null) {
			if (sLastModifiedFormat == null) {
				sLastModifiedFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
			}

			final Calendar calendar = GregorianCalendar.getInstance();
			try {
				calendar.setTime(sLastModifiedFormat.parse(lastModified.getValue()));
				expiring.lastModified = calendar;
			} catch (ParseException e) {
			}
		}
	}

	/**
	 * Scales to fit inside width x height while keeping the aspect ratio. Example: a 200 x 100
	 * source into 100 x 100 gives sx 0.5 and sy 1.0, so the scale is 0.5 and the scaled size 100 x
	 * 50. The returned bitmap then adds the 12 px margin, making it 112 x 62. A null source
	 * returns null.
	 */
	public static Bitmap createShadow(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}

		final int bw = bitmap.getWidth();
		final int bh = bitmap.getHeight();

		float sx = width / (float) bw;
		float sy = height / (float) bh;

		final float scale = Math.min(sx, sy);

		int w1 = (int) (bw * scale);
		int h1 = (int) (bh * scale);

		return createScaledBitmap(bitmap, w1, h1, SHADOW_RADIUS, false, SHADOW_PAINT);
	}

	/**
	 * Fits the bitmap like createShadow, but with keepShadow true the bottom margin is only half,
	 * 6 px instead of 12. It then paints a dark left edge, a fold band and a right-hand edge over
	 * the cover.
	 */
	public static Bitmap createBookCover(Bitmap bitmap, int width, int height) {

		final int bw = bitmap.getWidth();
		final int bh = bitmap.getHeight();

		float sx = width / (float) bw;
		float sy = height / (float) bh;

		final float scale = Math.min(sx, sy);

		int w1 = (int) (bw * scale);
		int h1 = (int) (bh * scale);

		Bitmap target = createScaledBitmap(bitmap, w1, h1, SHADOW_RADIUS, true, SHADOW_PAINT);

		Canvas canvas = new Canvas(target);
		// Moves to the cover's top-left corner, which createBitmap placed half the 12 px margin in
		// from each side.
		canvas.translate(6.0f, 6.0f);
		canvas.drawRect(EDGE_START, 0.0f, EDGE_END, h1, EDGE_PAINT);
		canvas.drawRect(FOLD_START, 0.0f, FOLD_END, h1, FOLD_PAINT);
		// After this shift the end-edge band covers the last EDGE_END pixels of the cover, x = w1
		// - 4 to w1, measured from the cover's left side.
		canvas.translate(w1 - EDGE_END, 0.0f);
		canvas.drawRect(EDGE_START, 0.0f, EDGE_END, h1, END_EDGE_PAINT);

		return target;
	}

	/**
	 * Returns null when the file is absent, cannot be opened, or does not decode, and
	 * getCachedCover maps null to the sentinel.
	 */
	private static Bitmap loadCover(String id) {
		Bitmap bitmap = null;

		File file = new File(Data.getInstance().getCacheDir(), id);

		if (file.exists()) {
			InputStream istream = null;
			try {
				istream = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(istream, null, null);
			} catch (FileNotFoundException e) {
				// File not found?
			} finally {
				IOUtilities.closeStream(istream);
			}
		}

		return bitmap;
	}

	// ************************* ******************************************************************
	// ************************* ******************************************************************

	private static volatile Matrix sScaleMatrix;

	/**
	 * Takes the one pooled Matrix under a lock and empties the pool, so a concurrent caller builds
	 * its own Matrix instead of sharing one. The Matrix is put back afterwards. The scale maps the
	 * source exactly onto dstWidth x dstHeight, which may stretch it; the callers here pass sizes
	 * that keep its aspect ratio.
	 */
	private static Bitmap createScaledBitmap(Bitmap bitmap, int dstWidth, int dstHeight, float margin, boolean keepShadow, Paint p) {
		Matrix m;
		synchronized (Bitmap.class) {
			// small pool of just 1 matrix
			m = sScaleMatrix;
			sScaleMatrix = null;
		}

		if (m == null) {
			m = new Matrix();
		}

		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final float sx = dstWidth / (float) width;
		final float sy = dstHeight / (float) height;
		m.setScale(sx, sy);

		Bitmap b2 = createBitmap(bitmap, 0, 0, width, height, m, margin, keepShadow, p);

		synchronized (Bitmap.class) {
			sScaleMatrix = m;
		}
		return b2;
	}

	/**
	 * The output is the mapped size plus margin in width. The height adds the full margin, or only
	 * half of it when keepShadow is set. Example: 100 x 50 mapped with margin 12 gives 112 x 62,
	 * or 112 x 56 with keepShadow. Drawing starts margin/2 in from the top-left corner.
	 */
	private static Bitmap createBitmap(Bitmap bitmap, int x, int y, int width, int height, Matrix m, float margin, boolean keepShadow, Paint p) {
		int neww = width;
		int newh = height;
		Canvas canvas = new Canvas();

		canvas.translate(margin / 2.0f, margin / 2.0f);

		Bitmap bitmap2;
		Rect srcR = new Rect(x, y, x + width, y + height);
		RectF dstR = new RectF(0, 0, width, height);
		// An identity matrix, meaning no scaling, skips the mapping and also drops the paint
		// below, so no shadow is drawn.
		if (m != null && !m.isIdentity()) {
			RectF deviceR = new RectF();
			m.mapRect(deviceR, dstR);
			neww = Math.round(deviceR.width());
			newh = Math.round(deviceR.height());
			bitmap2 = Bitmap.createBitmap((int) margin + neww, (int) (keepShadow ? (margin / 2) : (margin)) + newh, Bitmap.Config.ARGB_8888);

			// Shifts by the mapped rectangle's origin so the scaled image starts at the margin
			// offset; with a pure scale that origin is (0, 0).
			canvas.translate(-deviceR.left, -deviceR.top);
			canvas.concat(m);
		} else {
			bitmap2 = Bitmap.createBitmap((int) margin + neww, (int) (keepShadow ? (margin / 2) : (margin)) + newh, Bitmap.Config.ARGB_8888);
			p = null;
		}
		// setBitmap resets the matrix (Android O and later), so the translate and scale set above
		// are put back.
		Matrix cm = canvas.getMatrix();
		canvas.setBitmap(bitmap2);
		canvas.setMatrix(cm);
		// Drawn with the shadow paint beneath the bitmap, in source pixel units because of concat,
		// so only the shadow shows around the edges. Without a paint (no scaling) there is none.
		if (p != null)
			canvas.drawRect(0, 0, width, height, p);
		canvas.drawBitmap(bitmap, srcR, dstR, SCALE_PAINT);

		return bitmap2;
	}

	// ************************* ******************************************************************
	// ************************* ******************************************************************

	private static final int IO_BUFFER_SIZE = 4 * 1024;

	/**
	 * Result holder for load. Either field may be null when the request, the decoding or the
	 * header parsing did not succeed.
	 */
	public static class ExpiringBitmap {
		public Bitmap bitmap;
		public Calendar lastModified;
	}
}
