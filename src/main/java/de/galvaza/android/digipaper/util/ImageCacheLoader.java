/*
 * Loads preview images into ImageViews, preferring a copy cached on external storage and otherwise
 * downloading the image and storing it there. Each public load method puts a spinning placeholder
 * on the view where needed and, through the shared Handler after 10 ms, starts one of three
 * AsyncTasks. The tasks decode or download in the background, pass the bitmap through convert to
 * fit the Rect, and in onPostExecute set the result or fall back to the system offline icon. The
 * Edition variant also shows or hides a per-edition download button from the CacheController entry
 * before the image is shown.
 */
package de.galvaza.android.digipaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.beans.PublicationList.Edition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

/**
 * Class to cache images from a webserver.
 */
public class ImageCacheLoader {

    private static final String TAG = "ImageCacheLoader";
    private static final float ROTATE_FROM = 0.0f;
    /**
     * Ten full turns (3600 degrees); with the 6000 ms duration set below, the spinner turns at 600
     * degrees per second.
     */
    private static final float ROTATE_TO = 10.0f * 360.0f;

    /**
     * Created lazily by getInstance; after that every caller shares this one object and its
     * Handler.
     */
    private static ImageCacheLoader INSTANCE = null;

    /**
     * A no-argument Handler posts to the Looper of the thread that constructs the singleton, so
     * the scheduled Runnables, and the AsyncTasks they start, run from that thread.
     */
    private Handler handler = new Handler();

    private final HashMap<String, SoftReference<Bitmap>> imagecache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Returns the shared loader, creating it on the first call.
     */
    public static ImageCacheLoader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ImageCacheLoader();
        }
        return INSTANCE;
    }

    /**
     * Loads the image for the Edition x defined by path into the ImageView imageview.
     *
     * @param x           : Edition with preview parameters
     * @param imageview   : the ImageView proper to place the image
     * @param download    : the download button of the edition (may be null)
     * @param dim         : The dimension of the image to use
     */
    public void globalLoadImage(PublicationList.Edition x, ImageView imageview, ImageView download, Rect dim) {

        // The preview path is resolved against the global image folder, the cache root plus
        // "global" as built by Globals.getCacheGlobalImagePath.
        final String path = x.getPreviewPath();
        final String imagepath = Globals.getCacheGlobalImagePath() + path;

        // When called on the Handler's thread, posting defers the task start until this method
        // returns, so the spinner below is in place before onPostExecute clears it.
        // EditionDownLoaderTask replaces both URL and cache file in doInBackground, so imagepath
        // only fills the execute argument.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new EditionDownLoaderTask(imageview, download, dim, x).execute(imagepath);
            }
        }, 10);

        try {

            // Reserves a 4:3 landscape slot in the parent while loading; for dim.right = 400 the
            // parent gets a minimum height of 300 px.
            if (dim.right != 0 && imageview.getParent() instanceof View) {
                float minHeight = (dim.right * 3.0f) / 4.0f;
                ((View) imageview.getParent()).setMinimumHeight((int) minHeight);
            }
            imageview.setImageResource(R.drawable.spinner_black);
            // The pivot is at 0.5/0.5 of the view's own size, so the spinner drawable turns about
            // its center.
            RotateAnimation r = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            r.setDuration(6000);
            // Repeats forever. The spin stops only when onPostExecute calls clearAnimation.
            r.setRepeatCount(Animation.INFINITE);
            imageview.startAnimation(r);
        }
        catch (Throwable e) {
            // A failure in the placeholder setup is only logged; the task posted above still runs.
            FileLogger.log(TAG, "image Error: " + x.getPreviewUrl() + " " + e.getMessage());
        }

    }

    /**
     * Loads the image from the global cache (path) or, if not cached, from imageurl into the ImageView imageview.
     *
     * @param imageview   : the ImageView proper to place the image
     * @param dim         : The dimension of the image to use
     */
    public void globalLoadImage(String path, final String imageurl, final ImageView imageview, final Rect dim) {

        // Same folder as the Edition variant; an empty path yields the folder itself, which the
        // check below rejects through path.length().
        final String imagepath = Globals.getCacheGlobalImagePath() + path;
        File in = new File(imagepath);
        // A zero-length file counts as missing, so an empty file is downloaded again rather than
        // decoded.
        if (path.length() > 0 && in.exists() && in.length() > 0) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new DrawableImageTask(imageview, dim).execute(imagepath);
                }
            }, 10);
        } else if (imageurl.length() > 0) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Passing "" as the file path when path is empty makes the task download
                    // without reading or writing any cache file.
                    new DrawableDownLoaderTask(imageview, dim, path.length() > 0 ? imagepath : "").execute(imageurl);
                }
            }, 10);

            try {

                if (dim.right != 0 && imageview.getParent() instanceof View) {
                    float minHeight = (dim.right * 3.0f) / 4.0f;
                    ((View) imageview.getParent()).setMinimumHeight((int) minHeight);
                }
                imageview.setImageResource(R.drawable.spinner_black);
                RotateAnimation r = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                r.setDuration(6000);
                r.setRepeatCount(Animation.INFINITE);
                imageview.startAnimation(r);
            }
            catch (Throwable e) {
                FileLogger.log(TAG, "image Error: " + imageurl + " " + e.getMessage());
            }
        } else {
            // With neither a cached file nor a URL the view is left as it was and only the log
            // notes it.
            FileLogger.log(TAG, "image Error: " + imageurl + " empty " + path);
        }
    }

    /**
     * Loads the image from the cache directory or, if not cached, from baseurl + imageurl into the ImageView imageview.
     *
     * @param imagepath   : the path of the image relative to the cache directory
     * @param imageview   : the ImageView proper to place the image
     * @return the started download task or null
     */
    public AsyncTask loadImage(String baseurl, final String imageurl, String imagepath, final ImageView imageview, final Rect dim) {

        AsyncTask ret = null;
        // Unlike the global methods, this uses the cache directory from Data, and existence alone
        // counts as a hit, even for an empty file.
        final String images = Data.getInstance().getCacheDir() + imagepath;
        File in = new File(images);
        if (in.exists()) {

            // Cached files are decoded in a Runnable on the Handler's thread rather than in a
            // task, so this branch returns no AsyncTask.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap b = BitmapFactory.decodeFile(images);
                        imageview.setImageDrawable(new BitmapDrawable(convert(b, dim)));
                    }
                    catch (java.lang.OutOfMemoryError e) {
                        // Out-of-memory and other failures get the same treatment: the offline
                        // system icon, centered and never scaled up.
                        imageview.setScaleType(ScaleType.CENTER_INSIDE);
                        imageview.setImageResource(android.R.drawable.presence_offline);
                        Log.e(TAG, "Error: " + e.getMessage() + " " + images);
                    }
                    catch (Throwable e) {
                        imageview.setScaleType(ScaleType.CENTER_INSIDE);
                        imageview.setImageResource(android.R.drawable.presence_offline);
                        Log.e(TAG, "Error: " + e.getMessage() + " " + images);
                    }
                }
            }, 10);
        } else if (baseurl.length() > 0) {
            // Only this branch returns a task; a cache hit or an empty baseurl returns null. The
            // download is stored at the path checked above, so the next call finds it there.
            ret = new DrawableDownLoaderTask(imageview, dim, images);
            ((DrawableDownLoaderTask) ret).execute(baseurl + imageurl);
        }
        return ret;
    }

    /**
     * Scales a bitmap to the size packed in dim: right is the target width, bottom the target
     * height and top an extra height that is scaled in and then cut off the bottom. The first
     * non-zero of top, right, bottom picks the case; with all three zero b is returned untouched.
     * The input is recycled on every scaling path, so callers must not use b afterwards. Any
     * Throwable yields a 1x1 ALPHA_8 bitmap instead of propagating.
     */
    public static Bitmap convert(Bitmap b, Rect dim) {

        Bitmap c = b;
        try {
            // complicated: might have to use createScaledBitmap first in order to get the
            // Aspect preserved and to be able to cut out the correct part
            if (dim.top != 0) {
                // Example: right 200, bottom 150, top 50 scales to 200x200, then keeps the upper
                // 200x150, dropping the lowest 50 rows.
                Bitmap d = Bitmap.createScaledBitmap(b, dim.right, dim.bottom + dim.top, true);
                c = Bitmap.createBitmap(d, 0, 0, dim.right, dim.bottom);
                b.recycle();
                d.recycle();
            } else if (dim.right != 0) {
                // Width-driven case: a missing height is derived from the aspect ratio and written
                // back into dim, so the caller's Rect keeps it for later calls. Example: an
                // 800x600 source with right 400 gives sc 0.5, height 300 and dim.bottom 300.
                int height = dim.bottom;
                if (dim.bottom == 0) {
                    float sc = (float) dim.right / (float) b.getWidth();
                    height = (int) (((float) b.getHeight()) * sc);
                    dim.bottom = height;
                }
                c = Bitmap.createScaledBitmap(b, dim.right, height, true);
                b.recycle();
            } else if (dim.bottom != 0) {
                // Reached only with right 0, so the width is always derived here. Example: an
                // 800x600 source with bottom 300 gives sc 0.5, width 400, and dim.right becomes
                // 400.
                int width = dim.right;
                if (dim.right == 0) {
                    float sc = (float) dim.bottom / (float) b.getHeight();
                    width = (int) (((float) b.getWidth()) * sc);
                    dim.right = width;
                }
                c = Bitmap.createScaledBitmap(b, width, dim.bottom, true);
                b.recycle();
            }
        }
        catch (Throwable e) {
            try {
                Log.e("loadImageFromPath", e != null ? e.getMessage() : "Message: null????");
            }
            catch (Throwable ex) {
            }
            // Errors, including an OutOfMemoryError while scaling, end here, so callers receive a
            // tiny blank image rather than an exception.
            c = Bitmap.createBitmap(1, 1, Config.ALPHA_8);
        }
        return c;
    }

    /**
     * Downloads one image URL, the execute argument, and when filepath is non-empty caches it
     * there as PNG; a decodable cached file skips the download. Every exception and
     * OutOfMemoryError in doInBackground is logged and turns into a null result for onPostExecute.
     */
    class DrawableDownLoaderTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Protected so EditionDownLoaderTask can point it at the global cache file before the
         * download starts; "" disables both reading and writing the cache.
         */
        protected String filepath = "";
        private Rect dim = new Rect();
        private ImageView imageview = null;

        public DrawableDownLoaderTask(ImageView i, Rect d, String file) {
            dim = d;
            imageview = i;
            filepath = file;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Only the first execute argument is used.
            String url = params[0];

            Bitmap x = null;
            try {

                if (filepath.length() > 0) {
                    File in = new File(filepath);
                    if (in.exists() && in.length() > 0) {
                        try {
                            Bitmap a = BitmapFactory.decodeFile(filepath);
                            // A cache hit returns at once. A decode failure (null or thrown)
                            // falls through to a fresh download.
                            if (a != null)
                                return convert(a, dim);
                        }
                        catch (Throwable e) {
                            // ignore and download instead ...
                        }
                    }
                }

                // DPMReader does the network fetch; ClientProtocolException and IOException are
                // caught below, so a failed request ends as a null result.
                DPMReader reader = new DPMReader();
                Bitmap a = reader.loadBitmap(url);

                if (filepath.length() > 0) {
                    try {
                        FileOutputStream out = new FileOutputStream(filepath);
                        try {
                            // PNG is lossless, so the quality value 100 is ignored and the stored
                            // file keeps the downloaded pixels exactly.
                            a.compress(CompressFormat.PNG, 100, out);
                        } finally {
                            // Closing in finally releases the file even when compress throws.
                            out.close();
                        }
                        FileLogger.log(TAG, "DrawableDownLoaderTask store done: " + filepath);
                    }
                    catch (Exception e) {
                        System.err.println(url + " :" + e.getMessage());
                        // The partial file is removed so a later call does not treat it as a cache
                        // hit.
                        new File(filepath).delete();
                        FileLogger.log("ImageCacheLoader", "DrawableDownLoaderTask Warning: " + filepath + " " + e.getMessage());
                    }
                    // The image shown is read back from the stored file. If storing failed, the
                    // file was deleted and the downloaded bitmap is shown.
                    if (new File(filepath).exists())
                        a = BitmapFactory.decodeFile(filepath);
                }
                // Scaling happens only after the file is written, so the cache keeps the full-size
                // image and each load rescales it to its own Rect.
                x = convert(a, dim);
                FileLogger.log(TAG, "DrawableDownLoaderTask done: " + url);
            }
            catch (ClientProtocolException e) {
                Log.e("DrawableDownLoaderTask", "" + e.getMessage());
                System.err.println(url + " :" + e.getMessage());
            }
            catch (IOException e) {
                System.err.println(url + " :" + e.getMessage());
                Log.e("DrawableDownLoaderTask", "" + e.getMessage());
            }
            catch (java.lang.OutOfMemoryError e) {
                Log.e("DrawableDownLoaderTask", "" + e.getMessage());
                System.err.println(url + " :" + e.getMessage());
            }
            catch (java.lang.IllegalArgumentException e) {
                Log.e("DrawableDownLoaderTask", "" + e.getMessage());
                System.err.println(url + " :" + e.getMessage());
            }
            catch (Throwable e) {
                Log.e("DrawableDownLoaderTask", "" + e.getMessage());
                System.err.println(url + " :" + e.getMessage());
            }

            // Stays null when any step above threw.
            return x;
        }

        @Override
        protected void onPostExecute(Bitmap drawable) {
            try {
                // Stops the spinner started by the load method before the result replaces it.
                imageview.clearAnimation();
                // Passing the view's Resources lets the drawable take the display density into
                // account.
                imageview.setImageDrawable(new BitmapDrawable(imageview.getResources(), drawable));
                imageview.requestLayout();
            }
            catch (java.lang.OutOfMemoryError e) {
                // A failure while setting the image falls back to the offline icon; if even that
                // fails, both errors are only logged.
                try {
                    imageview.setScaleType(ScaleType.CENTER_INSIDE);
                    imageview.setImageResource(android.R.drawable.presence_offline);
                    Log.e(TAG, "Error: " + e.getMessage());
                }
                catch (Throwable ax) {
                    FileLogger.log(TAG, "DrawableDownLoaderTask: " + ax.getMessage());
                    Log.e(TAG, "onPostExecute: " + e.getMessage());
                }
            }
            catch (Throwable e) {
                try {
                    imageview.setScaleType(ScaleType.CENTER_INSIDE);
                    imageview.setImageResource(android.R.drawable.presence_offline);
                    Log.e(TAG, "Error: " + e.getMessage());
                }
                catch (Throwable ax) {
                    FileLogger.log(TAG, "DrawableDownLoaderTask: " + ax.getMessage());
                    Log.e(TAG, "onPostExecute: " + e.getMessage());
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Drops the view reference so a cancelled task does not keep it.
            imageview = null;
        }
    }

    /**
     * Decodes an already cached file in the background and sizes it with convert; globalLoadImage
     * uses it when it finds a non-empty cached file. It clears no animation, as that branch starts
     * none.
     */
    class DrawableImageTask extends AsyncTask<String, Void, Bitmap> {

        private Rect dim = new Rect();
        private ImageView imageview = null;

        public DrawableImageTask(ImageView i, Rect d) {
            dim = d;
            imageview = i;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            String imagepath = params[0];
            Bitmap x = null;
            try {
                Bitmap a = BitmapFactory.decodeFile(imagepath);
                x = convert(a, dim);
            }
            catch (Throwable e) {
                x = null;
                Log.e("DrawableImageTask", "" + e.getMessage());
                System.err.println("Error " + e.getMessage() + " " + imagepath);
            }
            return x;
        }

        @Override
        protected void onPostExecute(Bitmap drawable) {
            try {
                // A null result, from a thrown error above, shows the offline system icon instead.
                if (drawable != null) {

                    imageview.setImageDrawable(new BitmapDrawable(imageview.getResources(), drawable));
                    imageview.invalidate();
                } else {
                    imageview.setImageResource(android.R.drawable.presence_offline);
                }
            }
            catch (Throwable e) {
                try {
                    Log.e("DrawableImageTask", "" + e.getMessage());
                    System.err.println("Error " + e.getMessage());
                }
                catch (Throwable ax) {
                    Log.e("ImageCacheLoader", "DrawableImageTask: " + e.getMessage());
                }
            }
            // Clears the view reference once the result is shown, whether or not it succeeded.
            imageview = null;
        }

        @Override
        protected void onCancelled() {
            imageview = null;
        }
    }

    /**
     * Fetches an edition's preview URL into the global image cache, then, before showing the
     * image, sets up the edition's download button.
     */
    class EditionDownLoaderTask extends DrawableDownLoaderTask {

        Edition ed = null;
        ImageView download = null;

        public EditionDownLoaderTask(ImageView i, ImageView download, Rect d, Edition ed) {
            // The constructor's path is provisional; doInBackground replaces it with the full
            // global cache path before the parent reads it.
            super(i, d, ed.getPreviewPath());
            this.ed = ed;
            this.download = download;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            long beg = System.currentTimeMillis();

            // use the edition's preview URL and its location in the global cache
            try {
                // The execute argument is overwritten, so the path passed by globalLoadImage never
                // reaches the download.
                params[0] = ed.getPreviewUrl();
                filepath = Globals.getCacheGlobalImagePath() + ed.getPreviewPath();
            }
            catch (Exception ax) {

                System.err.println(params[0] + " :" + ax.getMessage());
                // If the edition cannot supply its URL or path, no download is tried and
                // onPostExecute receives null.
                return null;
            }

            Bitmap ret = super.doInBackground(params);

            // Timing goes to System.out, which Globals.init redirects to System.out.txt in the
            // cache folder on its first run.
            System.out.println("getImage " + (System.currentTimeMillis() - beg) + "ms");

            return ret;
        }

        @Override
        protected void onPostExecute(Bitmap drawable) {

            // The button is optional; with null only the image is set.
            if (download != null) {
                final Context xx = download.getContext();
                try {
                    CacheController.CacheEntry entry = CacheController.getInstance(xx).get(ed);
                    // An entry marked doLocal hides the button; a missing entry or one without
                    // doLocal shows it with a click handler.
                    if (entry != null && entry.doLocal) {
                        download.setVisibility(ImageView.GONE);
                    } else {
                        download.setVisibility(ImageView.VISIBLE);
                        download.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                try {
                                    // The entry looked up above is passed along and may be null;
                                    // after the call the button hides and a toast confirms.
                                    CacheController.getInstance(xx).download(ed, entry);
                                    download.setVisibility(ImageView.GONE);
                                    Toast.makeText(xx, R.string.download_message, Toast.LENGTH_LONG).show();
                                }
                                catch (Throwable e) {
                                    Toast.makeText(xx, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                catch (Throwable e) {
                    Toast.makeText(xx, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // The parent runs last, so the button state is settled before the spinner is cleared
            // and the preview appears.
            super.onPostExecute(drawable);
        }
    }
}
