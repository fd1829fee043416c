/*
 * Lists the editions kept in the local cache, shows their download progress, and lets the user
 * open or remove them. On creation it starts DownloadService when on Wi-Fi and calls TaskStart.
 * NoDrawingExecute scans the cache folders into mItems and counts incomplete editions in errors,
 * and TaskDone binds mItems to the list through LocalAdapter and reports empty or incomplete
 * results. Each row is a LocalEntryView. A row for an incomplete edition registers a
 * ProgressUpload poller in the static mActive list, which reposts itself through mHandler every
 * two seconds until the edition is complete or onDestroy switches it off.
 */
package de.galvaza.android.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.batch.DownloadService;
import de.galvaza.android.batch.DownloadService.DownloadEntry;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.beans.PublicationList.Edition;
import de.galvaza.android.digipaper.util.CacheController;
import de.galvaza.android.digipaper.util.CacheController.CacheEntry;
import de.galvaza.android.digipaper.util.CheckInternet;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.ErrorReporter;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.LocalLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Activity für die Auswahl in der lokalen Ablage
 */
public class LocalActivity extends BaseActivity {
    private static final String TAG               = "LocalActivity";
    /**
     * Request code passed to startActivityForResult when the options screen is opened.
     */
    private static final int IntentKonfig         = 1;

    /**
     * Created together with the activity, so its posted Runnables, including every ProgressUpload,
     * run on the thread that created the activity rather than on threads of their own.
     */
    protected Handler                    mHandler = new Handler();

    protected ListView mList = null;
    /**
     * Editions found by the last cache scan; the adapter is handed this same list, not a copy.
     */
    private ArrayList<PublicationList.Edition> mItems = new ArrayList<PublicationList.Edition>();
    /**
     * Static, so it is shared by every instance of this activity: it holds each poller started by
     * a row so that onDestroy can stop them.
     */
    private static ArrayList<ProgressUpload> mActive = new ArrayList<ProgressUpload>();

    /**
     * Number of listed editions that are incomplete, meaning errors is not 0 or loaded is not 100;
     * TaskDone uses it to choose a warning.
     */
    protected int errors = 0;
    
    private void setup() {
    }
    /**
     * Wird beim Aufbau einer neuen Activity aufgerufen.
     * 
     * @param savedInstanceState The Bundle object savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dataauswahl);
        
        mList = (ListView) findViewById(R.id.listView1);
        setTitle("Lokale Ablage");
        setup();
       
        // The download service is only started over Wi-Fi, and the start request is made from a
        // separate thread. A failure here is printed and does not stop the list from loading.
        if (CheckInternet.isWifi(LocalActivity.this)){
	        try {
	        	new Thread(){
	        		// Download-Starter
	        		public void run() {
	        			Intent intent = new Intent(LocalActivity.this, DownloadService.class);
	        			intent.addFlags(7);
	        			startService(intent);
	        	    }
	        	}.start();		        	
	        } catch (Throwable e) {
				e.printStackTrace();
	        }
        }
        
        // Hands over to the inherited task machinery, whose overrides here are NoDrawingExecute
        // and TaskDone.
        TaskStart();
    }

    /**
     * \brief Wird beim Resume aufgerufen.
     */
    @Override
    public void onResume() {
    	super.onResume();
    }
    /**
     * \brief Wird beim Speichern von Instanzstatus aufgerufen
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * \brief Wird beim Wiederherstellen von Instanzstatus aufgerufen.
     *
     * @param savedInstanceState
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * \brief Initialisiere Optionen-Menu
     * @param Menu menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	super.onPrepareOptionsMenu(menu);
		PreferenceManager.getDefaultSharedPreferences(this);
    	return true;
    }
    
    /**
     * \brief Initialisiere Optionen-Menu
     * @param Menu menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	PreferenceManager.getDefaultSharedPreferences(this);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.local, menu);
        // The info mail entry is dropped when the infomail_user resource is empty; any failure of
        // the removal is ignored.
        if (getString(R.string.infomail_user).length()==0)
        	try {
        		menu.removeItem(R.id.infomail);
        	} catch (Throwable e){}
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * \brief Optionen-Menu behandeln
     * @param MenuItem item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        // Home relaunches the app's launch intent with FLAG_ACTIVITY_CLEAR_TOP, which closes the
        // activities above an existing start activity, and the event counts as handled.
        if (item.getItemId() == android.R.id.home) {
    		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    		startActivity(intent);			
        }
        else switch (id) {
	    	case R.id.options:
	        	Intent ko = new Intent();
	        	ko.setClass(this, LocalOptions.class);
	        	ko.setAction("android.intent.action.VIEW");
	        	// The options screen is started with IntentKonfig as its request code.
	        	startActivityForResult(ko, IntentKonfig);
	    		break;
	    	default: 
	    	{
	    		// Info mail is sent and the item is then still passed to the superclass, whose
	    		// return value becomes the result, as for every other unknown item.
	    		if (id == R.id.infomail) {
	    			ErrorReporter.infomail(this);
	    		} 
	    		result = super.onOptionsItemSelected(item);
	    	}
        }
        return result;
    }
    
    /**
     * \brief Variante für NoDrawingExecute
     */
    @Override
    protected void NoDrawingExecute() {
        // An edition that cannot be read is left out. The scan is retried after any other exception;
        // after the third failure the method returns with whatever mItems holds, unsorted.
        int count=0;
    	while (true)
        try {
	        // Both the counter and the list are reset at the start of each attempt, so a retried
	        // scan does not count or list an edition twice.
	        errors = 0;

        	mItems.clear();
	        File root = new File(Globals.getCachePath(this));
		    File[] list = root.listFiles();
		    // listFiles returns null when the cache path is not a readable directory; the null
		    // check in the loop condition then yields an empty scan.
		    for (int i=0; list!=null && i<list.length; i++)
		    	if ( list[i].isDirectory()
		    	   && !list[i].getName().equals("global")
		    	) {
		    		// Only subfolders other than global that contain edition.obj are considered. A
		    		// folder whose object file fails to load is logged and skipped without
		    		// aborting the scan.
		    		if (new File (list[i].getAbsolutePath()+File.separator+"edition.obj").exists()) try {
			    		PublicationList.Edition obj = PublicationList.Edition.read( list[i].getAbsolutePath()+File.separator+"edition.obj" );
			    		CacheController.CacheEntry ce = CacheController.getInstance(this).get(obj);
			    		// An edition is listed only while its cache entry has doLocal set.
			    		// deleteItem clears that flag, so a deleted edition drops out at the next
			    		// scan.
			    		if (ce.doLocal) {
			    			// A stored length of 0 is replaced by the folder's size on disk in
			    			// bytes, as computed by dirSize.
			    			if (obj.length==0)
			    				obj.length=dirSize(list[i]);
			    			mItems.add(obj);
			    			// For example, an edition with errors 0 and loaded 60 is still listed
			    			// and raises errors by 1.
			    			if (obj.errors!=0 || obj.loaded!=100) errors++;
			    		}
		    		} catch (Throwable e) {
		    			Log.e("Local", "Error: "+e.getMessage());
		    		}
		    	}
	        // Reached only when the whole scan ran without an uncaught exception; it ends the
	        // retry loop.
	        break;
        } catch (Throwable e) {
        	count++;
        	Log.e("Local", "Error: "+e.getMessage());
        	if (count>=3) return;
        }
    	
    	// Sorts newest first via EditionComparator; a sort failure is ignored and the scan order
    	// stays.
    	try {
            Comparator<Edition> comparator = new EditionComparator();
            Collections.sort(mItems, comparator);
    	} catch (Throwable e){}
    }

    /**
     * \brief Variante für TaskDone
     * @param String error
     */
    @Override
    protected void TaskDone(String error) {
    	// The adapter wraps mItems directly, so it shows exactly what the scan left there.
    	LocalAdapter la = new LocalAdapter(this, mItems);
    	mList.setAdapter(la);
    	
    	// The title shows the count; for example, three editions give Lokale Ablage (3).
    	this.setTitle("Lokale Ablage ("+mItems.size()+")");
    	// An empty list gets its own message. Otherwise a warning appears only when some edition
    	// is incomplete, with the text chosen by whether Wi-Fi is currently available.
    	if (mItems.size()==0)
        	Toast.makeText(this, R.string.lokaleDatenLeer, Toast.LENGTH_LONG).show();
    	else if (errors>0)
    		if (CheckInternet.isWifi(this))
    			Toast.makeText(this, R.string.lokaleDaten_error_wlan, Toast.LENGTH_LONG).show();
    		else
    			Toast.makeText(this, R.string.lokaleDaten_error_nowlan, Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onDestroy () {
    	try {
    		int size = 0;
    		if(mActive != null)
    		{
    			size = mActive.size();
    		}
	    	// Clearing active stops each poller at its next run, because run() reposts itself only
	    	// while active is true. The list is static, so pollers created by any instance are
	    	// stopped.
	    	for (int i=0; i< size; i++)
	    		mActive.get(i).active = false;
	    	mActive.clear();
    	} catch (Throwable e) {}
    	super.onDestroy();
    }
    
    /**
     * Polls the download progress of one row's edition. It is posted to mHandler rather than
     * started as a thread, and after each run it reposts itself with a two-second delay until the
     * edition is complete or active is false.
     */
    public class ProgressUpload extends Thread {
    	private ProgressBar progress = null;
    	private LocalEntryView entry = null;
    	public boolean active = true;

    	/**
    	 * Sets the bar up as a determinate scale from 0 to 100 showing start, the loaded percent
    	 * at the time the row was built.
    	 */
    	public ProgressUpload(LocalEntryView entry, ProgressBar progress, int start){
    		super();
    		this.progress = progress;
    		this.entry = entry;
    		this.progress.setIndeterminate(false);
    		this.progress.setMax(100);
    		this.progress.setProgress(start);
    	}
        public void run(){
        	// The container name depends on the device class: iPad for tablets and iPhone
        	// otherwise. A null result is treated as no running download for that container.
        	DownloadEntry mActivDownload = DownloadService.getDownload(this.entry.getEntry().getContainer(Globals.isTablet()?"iPad":"iPhone"));
        	if (mActivDownload==null) {
        		// Without a running download, the state is reloaded from the edition.obj in the
        		// edition's cache folder and copied into the row's Edition, so the row reflects
        		// what the download left on disk.
        		Edition obj = PublicationList.Edition.read(Globals.getCachePath() + File.separator + this.entry.getEntry().getContainer(Globals.isTablet()?"iPad":"iPhone")+File.separator+"edition.obj");
        		entry.getEntry().length = obj.length;
        		entry.getEntry().errors = obj.errors;
        		entry.getEntry().loaded = obj.loaded;
        		// At 100 percent, setActions swaps the bar for the size label and the poller is
        		// not reposted.
        		if (entry.getEntry().loaded == 100) 
        			entry.setActions();
        		else
	            	if (this.active) {
	    	        		this.progress.setProgress(0);
	    	        		this.progress.setMax(100);
	    	        		this.progress.setProgress(entry.getEntry().loaded);
	    		    		mHandler.postDelayed(this, 2*1000);	
	            	}
    		} else if (this.active) {
	    		// With a running download, its percent is shown and the check repeats in two
	    		// seconds while active.
	    		int percent = mActivDownload!=null?mActivDownload.percent:entry.getEntry().loaded;
	    		this.progress.setProgress(0);
	    		this.progress.setMax(100);
	    		this.progress.setProgress(percent);
	    		mHandler.postDelayed(this, 2*1000);	
    			}
    	}
    }

    /**
     * One list row for an edition, with publication name, date, size label, progress bar and a
     * delete icon. The name and date open the edition through startItem, and the icon asks to
     * delete it; an incomplete edition gets a ProgressUpload that keeps the bar current.
     */
    public class LocalEntryView extends LinearLayout {
    	private String url="";
    	private TextView mName;
    	private TextView mNumber;
    	private TextView mUmfang;
    	private ImageView mDelete = null;
    	
    	private Edition mEntry = null;
    	
    	public Edition getEntry() {
    		return mEntry;
    	}
    	
    	@SuppressLint("ResourceAsColor")
		public void markDeleted(){
    		this.mUmfang.setText("-");
    		this.mUmfang.setTextColor(Color.RED);
    		this.mName.setTextColor(getResources().getColor(R.color.darkgrey));
    	}
    	
        public void setNameText(String text){
            mName.setText(text);
        }
 
        public void setNumberText(String text){
            mNumber.setText(text);
        }
        
        /**
         * Chooses between the two row states. A complete edition, with errors 0 and loaded 100,
         * hides the bar and shows its size; any other edition hides the size and shows the bar at
         * its loaded percent.
         */
        public void setActions() {
        	if (mEntry.errors == 0 && mEntry.loaded == 100) {
                ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);
                if (mProgress!= null) mProgress.setVisibility(View.GONE);
                if (mUmfang != null) {
            		if (mEntry.errors == 0) {
            			mUmfang.setTextColor(Color.BLACK);
            			// The size uses integer division by 1000: 2500 bytes show as 2 KB, 999
            			// bytes show as 0 KB, and a length of 0 leaves the label empty.
            			mUmfang.setText(mEntry.length!=0?String.valueOf(mEntry.length/1000)+" KB":"");
            		} else {
            			mUmfang.setTextColor(Color.RED);
            			mUmfang.setText(R.string.download_errors);
            		}
            		mUmfang.setVisibility(View.VISIBLE);
            	}
        	} else {
        		if (mUmfang != null)  
        			mUmfang.setVisibility(View.GONE);
                ProgressBar mProgress = (ProgressBar) findViewById(R.id.progress);
                if (mProgress!= null) {
                	mProgress.setVisibility(View.VISIBLE);
            		mProgress.setProgress(0);
            		mProgress.setMax(100);
            		mProgress.setProgress(mEntry.loaded);
                }
        	}
        }
        
 		/**
 		 * Inflates dataitem into this layout before looking up the child views, so that the
 		 * lookups can find them.
 		 */
 		public LocalEntryView(Context context, final Edition entry) {
 			super(context);
 			this.setOrientation(LinearLayout.VERTICAL);
 			this.mEntry = entry;
 			
 			LayoutInflater inflater = LayoutInflater.from(context);
 			inflater.inflate(R.layout.dataitem, this);
 			mName = (TextView)findViewById(R.id.Ausgabe); 
 			mNumber = (TextView)findViewById(R.id.Datum);
 			mUmfang = (TextView)findViewById(R.id.umfang);
 			mDelete = (ImageView)findViewById(R.id.delete);

			mName.setText(entry.getPublication());
            mNumber.setText(entry.getDatumString());	
      		// Any exception thrown inside these click handlers is swallowed.
      		mDelete.setOnClickListener(new OnClickListener(){
        		@Override
				public void onClick(View v){
        			try {
        				deleteItem(entry, LocalEntryView.this);
        			} catch (Exception e) {}
        		}
      		});
      		mNumber.setOnClickListener(new OnClickListener(){
        		@Override
				public void onClick(View v){
        			try {
        				startItem(mEntry);
        			} catch (Exception e) {}
        		}
      		});
      		mName.setOnClickListener(new OnClickListener(){
        		@Override
				public void onClick(View v){
        			try {
        				startItem(mEntry);
        			} catch (Exception e) {}
        		}
      		});
      		// The row state is set first. An incomplete edition then gets a poller that first runs
      		// after one second and is registered in mActive so onDestroy can stop it.
      		this.setActions();
    		if (mEntry.errors != 0 || mEntry.loaded!=100){
    			ProgressUpload up = new ProgressUpload(this, (ProgressBar)findViewById(R.id.progress), mEntry.loaded);
    			mHandler.postDelayed(up, 1000);
    			mActive.add(up);
        	}
		}
    }
    
    /**
     * Adapter over the activity's edition list. Every getView call builds a fresh LocalEntryView
     * without reusing convertView.
     */
    public class LocalAdapter extends BaseAdapter {
    	private List<PublicationList.Edition> mItems = new ArrayList<Edition>();
        private Context mContext;
        
        /**
         * Keeps a reference to the given list, not a copy.
         */
        public LocalAdapter(Context ctx, ArrayList<PublicationList.Edition> items){
        	this.mContext = ctx;
        	this.mItems = items;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The position doubles as the item id.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	// Positions past the end return null instead of throwing.
        	if (position>=mItems.size()) 
        		return null;
        	Edition entry = mItems.get(position);
        	
    		LocalEntryView eeVT = new LocalEntryView(mContext, entry);
    		
    		eeVT.setNameText(entry.getPublication());
            eeVT.setNumberText(entry.getDatumString());

			return eeVT;
		}
    }
 
    /**
     * Opens an edition for reading. If DownloadService reports a running download for its
     * container, a dialog asks first: OK opens it anyway and Cancel does nothing.
     */
    public void startItem(final Edition myEdition) {
    	final DownloadEntry mActivDownload = DownloadService.getDownload(myEdition.getContainer(Globals.isTablet()
    			                            ? "iPad" : "iPhone"));
    	if (mActivDownload != null) {
        	AlertDialog dialog = new AlertDialog.Builder(this)
            	.setIcon(android.R.drawable.ic_dialog_alert)
            	.setTitle(R.string.download_alert_title)
            	.setPositiveButton(R.string.download_alert_OK, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		startItem(myEdition, true);
            	    }
                })
            	.setNegativeButton(R.string.download_alert_Cancel, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
            	    }
                })
            	.create();
        	dialog.show();
    	} else {
    		startItem(myEdition, true);
    	}	
    }
    /**
     * Builds a LocalLoader for the edition and passes it to PagePDFActivity under the extra
     * LOADER. Any exception is shown as a toast with its message and printed, and nothing is
     * opened.
     */
    private void startItem(final Edition myEdition, boolean doit) {
    	try {
	    	LocalLoader loader = new LocalLoader();
	    	loader.selectAusgabe(null, myEdition);
	    	// Logs the loader's page URL together with the date of the current edition held by
	    	// Data, or null when none is set.
	    	Log.i("Loader",loader.getPageUrl() + ": " + (Data.getInstance().getDatum() != null ? Data.getInstance().getDatum().getDatumString() : "null"));
		    Intent newIntent = new Intent();
		    newIntent.setClass(LocalActivity.this, PagePDFActivity.class);
		    newIntent.setAction("android.intent.action.VIEW");
		    newIntent.putExtra("LOADER", loader);
		    startActivity(newIntent);
    	} catch (Exception e) {
    		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    		e.printStackTrace();
    	}
    }
    
    /**
     * \brief Löschen der lokalen Daten
     * @param Edition myEdition
     * @param View view
     */
	public void deleteItem(final Edition myEdition, final View view) {
    	AlertDialog dialog = new AlertDialog.Builder(this)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle(R.string.delete_alert_title)
	    	.setPositiveButton(R.string.delete_alert_OK, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		Log.w(TAG, "deleteItem: " + myEdition.container+ " ident: "+ myEdition.getPublication() +" ");
		    		try {
		    			CacheEntry ce = CacheController.getInstance(LocalActivity.this).get(myEdition);
		    			ce.doLocal = false;
		    			CacheController.getInstance(LocalActivity.this).set(ce);
		        		Toast.makeText(LocalActivity.this, R.string.delete_done, Toast.LENGTH_LONG).show();
		        		if (view instanceof LocalEntryView)
		        			((LocalEntryView)view).markDeleted();
		    		} catch (Throwable e) {
		        		Toast.makeText(LocalActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        				Log.e(TAG, "deleteItem: " + myEdition.container+ " ident: "+ myEdition.getPublication() +" ", e);
		    		}
		        }
		    })
		    .setNegativeButton(R.string.delete_alert_Cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    })
		    .create();
		dialog.show();
	}

    /**
     * \brief Größe eines lokalen Caches ermitteln
     * @param File dir
     * @return
     */
    private static long dirSize(File dir) {
        long result = 0;
        File[] fileList = dir.listFiles();
        for(int i = 0; i < fileList.length; i++) {
            if(fileList[i].isDirectory()) {
                result += dirSize(fileList[i]);
            }
            else {
                result += fileList[i].length();
            }
        }
        return result;
    }

    /**
     * \brief Vergleich von zwei PublicationList.Edition-Elementen
     */
	public class EditionComparator implements Comparator<Edition> {
	    @Override
	    public int compare(Edition edit1, Edition edit2) {
	    	Date date1 = edit1.getDate();
	    	Date date2 = edit2.getDate();
	    	return (date1 != null && date2 != null && date1.before(date2)) ? 1 : (date1 != null && date2 != null && date1.after(date2)) ? -1 : 0;
	    }
	}
}
