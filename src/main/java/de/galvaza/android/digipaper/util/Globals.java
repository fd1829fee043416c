package de.galvaza.android.digipaper.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Date;

/**
 * A class that contains some global data of the application.
 */
public class Globals implements Parcelable {

    public static String VERSION = "1.28_20141028";
    public static boolean debug = false;
    public static boolean debugPage = false;
    public static boolean firstTime = true;
    public static boolean isTablet = false;
    public static DisplayMetrics metrics = null;
    public static String cachePath = "";
    public static String globalcachePath = "";
    public static String sysuser = "";
    public static String syspasswd = "";
    public static String url = "";
    public static String fallbackIsAuth = "";
    public static String applicationID = "";
    public static String deviceId = "";
    public static String Features = "";

    public static Context main = null;
    public static Crypt crypt = null;

    public static final String FEATURE_LINKLISTE = "linkliste";

    /**
     * Initializes the global data from the application resources and prepares the cache
     * directories and log files.
     *
     */
    public static void init(Context act) {

        // main is stored first because getDeviceId, reached through expandURL in the startup log
        // line, reads the telephony service from it.
        main = act;
        String pack = act.getPackageName();
        Resources res = act.getResources();
        // Stays -1 when forcedevice decides the layout or the first-time block is skipped; the
        // startup line prints it as is.
        int SCREENLAYOUT_SIZE = -1;

        // get some hardware infos: SDK, screen size
        if (firstTime) {

            // StrictMode is reached by reflection so the same code runs on SDK levels without the
            // class. Setting the LAX thread policy lets later file and network work run on the
            // calling thread. Any failure is only logged.
            try {
		        Class<?> strictModeClass=Class.forName("android.os.StrictMode");
		        Class<?> strictModeThreadPolicyClass=Class.forName("android.os.StrictMode$ThreadPolicy");
		        Object laxPolicy = strictModeThreadPolicyClass.getField("LAX").get(null);
		        Method method_setThreadPolicy = strictModeClass.getMethod("setThreadPolicy", strictModeThreadPolicyClass);
		        method_setThreadPolicy.invoke(null, laxPolicy);
            }
            catch(Exception e) {
            	Log.d("Globals", "Failed to reset StrictMode: "+e.getMessage());
            }

            try {
                // metrics is assigned before the query, so if getMetrics throws, getDisplay still
                // returns this one instance.
                metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                display.getMetrics(metrics);
            }
            catch(Throwable x) {
                Log.d("Globals", "Failed to compute DisplayMetrics: "+x.getMessage());
            }

            try {
                // A missing resource name makes getIdentifier return 0 and getString throw; the
                // catch then leaves isTablet false.
                applicationID = act.getString(res.getIdentifier("applicationID", "string", pack));
                String forcedevice = act.getString(res.getIdentifier("forcedevice", "string", pack));
                // A non-empty forcedevice overrides the screen check. Only that one exact value
                // gives a tablet; any other value gives a phone layout.
                if(forcedevice.length()>0) {
                    isTablet = forcedevice.equals("iPad");
                }
                else {
                	// documentation says: int screenLayout: A bit mask of constants describing the overall
                	// size of the screen. The screen size may be one of SCREENLAYOUT_SIZE_SMALL,
                	// SCREENLAYOUT_SIZE_NORMAL, SCREENLAYOUT_SIZE_LARGE, or SCREENLAYOUT_SIZE_XLARGE.
                	// In addition, the COMPAT and LONG flags may be set
                	Configuration config = act.getResources().getConfiguration();
                	// Masking drops the COMPAT and LONG flags so only the size is compared. Only
                	// XLARGE counts as a tablet, not LARGE.
                	SCREENLAYOUT_SIZE = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    isTablet = ((SCREENLAYOUT_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE) );
                }
            }
            catch(Throwable x) {
                isTablet = false;
                Log.d("Globals", "Failed to compute screen size: "+x.getMessage());
            }
        }

        // These lines run on every init call and sit outside any try, so a missing string resource
        // throws out of init to the caller.
        url = act.getString(res.getIdentifier("url", "string", pack));
        sysuser = act.getString(res.getIdentifier("user", "string", pack));
        syspasswd = act.getString(res.getIdentifier("passwd", "string", pack));
        fallbackIsAuth = act.getString(res.getIdentifier("fallbackIsAuth", "string", pack));
        Features = act.getString(res.getIdentifier("Features", "string", pack));

        String sdpath = act.getString(res.getIdentifier("sdpath", "string", pack));
        cachePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+sdpath;
        // globalcachePath must be set before getCacheGlobalImagePath is used below, because that
        // path is built from it.
        globalcachePath = cachePath;
        try {
	        File cache = new File(cachePath);
	        if(!cache.exists()) {
	            // mkdir creates a single level and reports failure only by its return value. A
	            // missing parent leaves both folders absent without an exception.
	            new File(cachePath).mkdir();
	        }
	        cache = new File(Globals.getCacheGlobalImagePath());
	        if(!cache.exists()) {
	        	cache.mkdir();
	        }
        }
        catch(Exception ax) {
            Log.e("Globals", cachePath+" not valid: "+ax.getMessage());
        }

        // try enabling System.err and redirect it to a file on the SD card
        if(firstTime) {
            try {
	            // On each first start the previous run's files move to the *_last names, so one
	            // earlier run is kept.
	            File old = new File(cachePath+File.separator+"System.err.txt");
	            if(old.exists()) {
	                old.renameTo(new File(cachePath+File.separator+"System.err_last.txt"));
	            }
	            old = new File(cachePath+File.separator+"System.out.txt");
	            if(old.exists()) {
	                old.renameTo(new File(cachePath+File.separator+"System.out_last.txt"));
	            }
            } catch(Exception ax) {
                Log.e("Globals", cachePath+" not valid(2): "+ax.getMessage());
            }
            try {
                // After this, System.err lines carry the "F" tag and System.out lines carry none.
                // On failure the previous streams stay in place.
                System.setErr(new LogPrintStream(cachePath+File.separator+"System.err.txt", "F"));
                System.setOut(new LogPrintStream(cachePath+File.separator+"System.out.txt", ""));
            } catch(Exception ax) {
                Log.e("Globals", cachePath+" not valid(3): "+ax.getMessage());
            }
            // getDisplay is used instead of metrics so this line works even when metrics is null.
            // expandURL also resolves and caches the device id here.
            System.out.println(VERSION+" starting: "+pack+" : "+sdpath+" layoutSize: "+SCREENLAYOUT_SIZE+" density: "+getDisplay().densityDpi+" / "+getDisplay().density + " ("+getDisplay().widthPixels+"x"+getDisplay().heightPixels+") Tablet: "+isTablet+" SDK: "+Build.VERSION.SDK_INT+" Options: "+expandURL());
        }

        // This is set only at the end, so an exception earlier in init leaves firstTime true and
        // the next call repeats the one-time steps.
        firstTime = false;
    }

    /**
     * Returns the information if a Tablet orientated layout should be used or not.
     * @return  true/false
     */
    public static boolean isTablet() {
        return isTablet;
    }

    /**
     * Returns the current display parameter (screen density).
     * @return  The stored DisplayMetrics or a new instance if no data are available.
     */
    public static DisplayMetrics getDisplay() {
        // Never returns null. A fresh instance has zero-filled fields.
        return metrics!=null ? metrics : new DisplayMetrics();
    }

    /**
     * Return basic cache directory according to the SD Card entry in 'strings.xml'.
     * Initializes the global data first if no cache path is set yet.
     * @param act
     * @return
     */
    public static String getCachePath(Context act) {
        if(cachePath==null || cachePath.length()==0) {
            Globals.init(act);
        }
        // The result always ends with a separator so callers can append names. Before any init it
        // is just the separator.
        return cachePath+File.separator;
    }

    /**
     * Return basic cache directory according to the SD Card entry in 'strings.xml'.
     * @return
     */
    public static String getCachePath() {
        return cachePath+File.separator;
    }

    /**
     * Return global cache directory according to the SD Card entry in 'strings.xml'.
     * @return
     */
    public static String getCacheGlobalPath() {
        return globalcachePath+File.separator;
    }

    /**
     * Return global cache directory according to the SD Card entry in 'strings.xml'
     * and the global/ location relative
     * to it.
     * @return
     */
    public static String getCacheGlobalImagePath() {
        // Example: with globalcachePath "/sdcard/x" this gives "/sdcard/x/global/".
        return globalcachePath+File.separator+"global"+File.separator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so a parcelled Globals carries no state; all data lives in the static
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

	public static Crypt getCrypt() {
		if(crypt==null) {
			crypt = new UserCrypt().getCrypt();
		}
		return crypt;
	}

    @SuppressLint("NewApi")
    public static String expandURL() {
    	String serial = getDeviceId();
		// Only the serial is URL-encoded; applicationID is appended as is. Example: serial "ab 1"
		// and id "7" give "&hardwareID=ab+1&applicationID=7".
		return "&hardwareID="+URLEncoder.encode(serial)+"&applicationID="+applicationID;
	}

	@SuppressLint("NewApi")
	public static String getDeviceId() {
        // prefer the build serial; fall back to the TelephonyManager if it is not available
        if (deviceId.length() > 0) {
            return deviceId;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Build.SERIAL exists from SDK 9 on. The literal "unknown" falls through to the
                // telephony lookup.
                deviceId = Build.SERIAL;
                if (!deviceId.equals("unknown")) {
                    return deviceId;
                }
            }

            try {
                // This needs main from init. If the call throws, deviceId keeps the serial read
                // above, so "unknown" can still be returned and cached.
                deviceId = ((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            System.out.println("got TelephonyManager: " + deviceId);
            // getDeviceId may return null, which is stored as "" so the length check at the top
            // does not fail.
            if (deviceId != null && deviceId.length() > 0) {
                return deviceId;
            } else {
                deviceId = "";
                return deviceId;
            }
        }
    }

    public static boolean hasFeature(String f) {
        // This is a substring test on the whole Features string, so "link" matches a list that
        // holds "linkliste".
        return Features.indexOf(f)>=0;
    }

    public static class LogPrintStream extends PrintStream {

        private String info = "";
        private String me = "";

        public LogPrintStream(String fileName, String item) throws FileNotFoundException {
            super(fileName);
            info = item;
            me = this.getClass().getName();
        }

        @Override
        public void println(String val) {

            // check if message is from this class ... if so ... break (could lead to stack overflow!)
            StackTraceElement [] all = Thread.currentThread().getStackTrace();
            // The top frames, which include getStackTrace and this println, are skipped. A deeper
            // frame from this class means the write came from inside the stream, and it is dropped
            // to avoid endless recursion.
            for(int i=4;all!=null && i<all.length;i++) {
                if(all[i].getClassName().equals(me)) {
                    return;
                }
            }

            Date act = new Date();
            int dd, mm, min, hr, sec;

            dd = act.getDate();
            mm = act.getMonth()+1;
            hr = act.getHours();
            min = act.getMinutes();
            sec = act.getSeconds();

            // Only println(String) gets this prefix. Example: 5 March, 9:07:03, info "F" gives
            // "[5.3 09:07:03] F ". Day and month are not padded.
            super.print("["+dd+"."+mm+" "+((hr<10)?"0":"")+""+hr+":"+((min<10)?"0":"")+""+min+":"+((sec<10)?"0":"")+""+sec+"] "+info+((info.length()>0)?" ":""));
            super.println(val);
        }
    }
}
