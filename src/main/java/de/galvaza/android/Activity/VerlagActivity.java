/*
 * Shows the publishers of the account, or all publishers in the store mode, as a grid of preview
 * images, and leads from a tapped publisher to its publications, then its editions, and finally
 * opens the chosen edition in PagePDFActivity. The publisher list is fetched in NoDrawingExecute
 * and kept in the Data singleton, and TaskDone rebuilds the grid from it through showPublisher. A
 * tap runs PublicationListTask, whose list dialog calls showEditions, and that in turn calls
 * setEdition, which starts DownloadService and the reader. The steps share the Loader in mLoader,
 * the Data singleton, the mode string, and the busy flags mLoadPublication and mLoadEdition, which
 * keep one publisher and one edition dialog in work at a time. Search dialogs built by
 * setupSearchView send queries to doMySearch, whose hits jump through setEdition to a page or
 * article.
 */
package de.galvaza.android.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.batch.DownloadService;
import de.galvaza.android.batch.LoaderService;
import de.galvaza.android.batch.PublicationService;
import de.galvaza.android.digipaper.beans.Account;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.BitmapCache;
import de.galvaza.android.digipaper.util.BitmapHolder;
import de.galvaza.android.digipaper.util.CacheController;
import de.galvaza.android.digipaper.util.CheckInternet;
import de.galvaza.android.digipaper.util.DPMReader;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.ErrorReporter;
import de.galvaza.android.digipaper.util.FileLogger;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.ImageCacheLoader;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.android.digipaper.util.Log;
import de.galvaza.android.digipaper.view.RSSDialog;
import de.galvaza.android.xml.SearchParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * hasBilling returns false here, so this class drops the Kiosk menu item and makes a user who is
 * not logged in go through the subscription dialog in showPublications. Subclasses can override
 * hasBilling to change both.
 */
public class VerlagActivity extends BaseActivity {
	/**
	 * mode is compared with == against these constants throughout the class. Only these two
	 * instances, or equal strings passed through intern(), may be stored in it, or every
	 * comparison fails.
	 */
	protected static final String MODE_KIOSK = "KIOSK";
	protected static final String MODE_ABO = "ABO";
	/**
	 * reuse the cached publisher list
	 */
	public boolean usecache = true;
	/**
	 * show the WLAN advice only once
	 */
	protected boolean firstTime = true;
	/**
	 * Stays true until a TaskDone call finishes with an account status other than ERROR. While
	 * true, NoDrawingExecute runs the checkAccess login check and TaskDone may show the
	 * access-limit dialog.
	 */
	protected boolean beInStart = true;
	/**
	 * current mode: ABO or KIOSK
	 */
	protected String mode = MODE_ABO;
	/**
	 * activity title (ABO/KIOSK)
	 */
	protected String mTitle = "";
	/**
	 * publication loader
	 */
	private Loader mLoader = new Loader();
	/**
	 * base handler for UI 
	 */
	protected Handler mHandler = new Handler();
	
	/** 
	 * for zoomAnimation
	 */
	protected Handler zoomHandler = new Handler();
	/** 
	 * zoom animations
	 */
	private Animation zoomin, zoomout, zoommove;
	/**
	 * button in top area 
	 */
	private ImageButton mActions = null;
	
	/**
	 * Handler for Action bar buttons
	 */
	protected Handler actionHandler = new Handler();
	/**
	 * local Menu item "Preferences"
	 */
	protected MenuItem einstellungen = null;
	/**
	 * local Menu item "local data"
	 */
	protected MenuItem lokaleDaten = null;
	/**
	 * base layout of the activity
	 */
	protected LinearLayout mView = null;
	/**
	 * Variable Width of Screen
	 */
	protected int mWidth = 200;
	/**
	 * Synchronization pressing of a button so that only one processing is done
	 */
	protected boolean mLoadPublication = false;
	/**
	 * Publication in Work ("active")
	 */
	protected PublicationList mActivePublication = null;
	
	/**
	 * Filter, which Publisher are shown in the main window?
	 */
	
	protected String mFilterPublication = "";
	/**
	 * Both filters come from string resources. For mFilterPublication, showPublisher keeps a
	 * publisher only when its name occurs anywhere in the filter string (indexOf), and an empty
	 * filter keeps all of them. A non-empty mFilterTestPublication makes getListOfPublications use
	 * getTestAuswahl for the test publisher only.
	 */
	protected String mFilterTestPublication = "";
	/**
	 * open edition dialog, null if none
	 */
	protected Dialog mLoadEdition = null;
	/**
	 * starting activity instance
	 */
	public static Activity Starter = null;
	/**
	 * Static, so it keeps its value across recreated instances. It holds the time in milliseconds
	 * of the last RSS check; the start value 0 makes the first NoDrawingExecute with a news URL
	 * always check.
	 */
	protected static long  mRSSLoad = 0;

	/**
	 * Preference key that the positive button of the no-WLAN dialog in onResume sets to false,
	 * which stops the advice for good.
	 */
	protected static final String PREF_SHOW_WIFI_ADVICE = "SHOW_WIFI_ADVICE";

	/**
     * Intent zum Abonnieren starten
	 */
	protected static final int IntentMakeAbo = 1;
	/**
     * Intent zum Ausgabe starten
	 */
	protected static final int IntentPublication = 2;
	/**
     * Intent zur Abo-Konfiguration 
	 */
	protected static final int IntentKonfig = 3;

	/**
	 * unread RSS messages available
	 */
	protected boolean hasRSSUnRead = false;
	/**
	 * search results are shown
	 */

	protected boolean beInSuche = false;
	
	/**
	 * Android Exception Handler
	 */
	protected ErrorReporter rep = null;
	/**
	 * image slots in the main view
	 */
	private static final int[] slots = { R.id.imageView1, R.id.imageView2,
			R.id.imageView3, R.id.imageView4, R.id.imageView5,
			R.id.imageView6, R.id.imageView7, R.id.imageView8, R.id.imageView9,
			R.id.imageView10, R.id.imageView11, R.id.imageView12,
			R.id.imageView13, R.id.imageView14, R.id.imageView15,
			R.id.imageView16, R.id.imageView17, R.id.imageView18,
			R.id.imageView19, R.id.imageView20, };
	/**
	 * publisher label slots in the main view
	 */
	private static final int[] texte = { R.id.textView1, R.id.textView2,
			R.id.textView3, R.id.textView4, R.id.textView5,
			R.id.textView6, R.id.textView7, R.id.textView8, R.id.textView9,
			R.id.textView10, R.id.textView11, R.id.textView12,
			R.id.textView13, R.id.textView14, R.id.textView15,
			R.id.textView16, R.id.textView17, R.id.textView18,
			R.id.textView19, R.id.textView20, };
	
	/**
	 * Static, and replaced with a handler bound to the newest instance on every onCreate.
	 */
	public static ReadyHandler mMessageHandler = null;
	
	/**
	 * Main activity for Kiosk and Abo based on PublicationList
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Starter is overwritten on each onCreate, so it always points at the most recent instance
	    // of this activity.
	    Starter = this;
		try {
			// rep is an instance field and starts out null, so each new instance builds a reporter
			// and installs it as the default uncaught exception handler. A failure here is only
			// printed and does not stop startup.
			if (rep == null) {
				rep = new ErrorReporter();
				rep.Init(this);
				Thread.setDefaultUncaughtExceptionHandler(rep);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		/**
		 * PreferenceManager auswerten
		 * 
		 */
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// The "userok" flag picks the starting mode. The user name is copied into the shared
		// account only when the flag is set, otherwise it becomes the empty string, and later code
		// treats an empty user as having no login.
		mode = prefs.getBoolean("userok", false) ? MODE_ABO : MODE_KIOSK;
		mTitle = mode.equals(MODE_ABO) ? getString(R.string.Abo) : getString(R.string.Kiosk);
		
		Data.getInstance().getAccount().user =
				prefs.getBoolean("userok", false) ?
						prefs.getString("user", "") : "";
		Data.getInstance().getAccount().isAccount = prefs.getBoolean("userok", false);
		
		setTitle(mTitle);
		setContentView(R.layout.verlag); // Set the resource layout
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Full screen width in pixels, taken once at creation.
		mWidth = metrics.widthPixels;

		/**
		 * Globals.init: Instance of Globals tablet or mobile?
		 */
		
		Globals.init(this);

		// Restores the loader, mode and title from a saved state. On a first start the mode stays
		// as derived from the preferences above.
		init(savedInstanceState);
		
		/**
		 * first start: start the loader service when on WLAN
		*/
		
	
		if (savedInstanceState == null) {
			// Runs only on a first start, not after recreation. The worker thread starts
			// LoaderService, handing it the Loader and the automatic list from CacheController,
			// but only while on Wi-Fi. Any exception goes to FileLogger.
			synchronized (this) {
				if (savedInstanceState == null) {
					new Thread() {
						public void run() {
							try {
								if (CheckInternet.isWifi(VerlagActivity.this)) {
									Intent i = new Intent(VerlagActivity.this,
											LoaderService.class);
									i.putExtra("LOADER", mLoader);
									i.putExtra("Publication", CacheController
											.getInstance(VerlagActivity.this)
											.getAutomatic());
									startService(i);
								}
							} catch (Exception e) {
								FileLogger.log(e);
							}
						}
					}.start();
				}
			}
		}
		// The three animations must be loaded before any slot can be clicked, because selectView,
		// fadeIn and the window fades start them without null checks.
		zoomout = AnimationUtils.loadAnimation(this,R.anim.zoom_almost_disappear);
		zoomin = AnimationUtils.loadAnimation(this, R.anim.zoom_appear);
		zoommove = AnimationUtils.loadAnimation(this, R.anim.zoom_move);

		
		// mView is later used as the anchor view when onActivityResult reopens the edition or
		// publication chooser.
		mView = (LinearLayout) findViewById(R.id.widget01);
		mFilterPublication =  getString(R.string.filterverlag);
		mFilterTestPublication =  getString(R.string.filtertestpublication);
		

		// Hides every fixed image and label slot until publisher data has been loaded and
		// rendered.
		showInit();

		mMessageHandler = new ReadyHandler(this);
		
		// The top action button opens the context menu built in onCreateContextMenu. It registers
		// on each tap and turns off long-click, so the menu appears only on a plain tap.
		mActions = (ImageButton) findViewById(R.id.actions);
		if (mActions != null)	
			/**
			 *  Button with list-Icon display at the top of the screen
			 */
			mActions.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						registerForContextMenu(arg0);
						arg0.setLongClickable(false);
						openContextMenu(arg0);
					} 
					catch (Exception e) {
						Toast.makeText(VerlagActivity.this,	"Error " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

			});
		/**
		 * offer to send stored error reports
		 */

		try {
			// When stored error reports exist, a dialog offers to mail them (OK) or to delete them
			// (cancel). It is posted 10 ms later on actionHandler, so it is shown after onCreate
			// has returned.
			if (rep != null && rep.bIsThereAnyErrorFile()) {
				// Build the dialog 
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error_report));
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(R.string.error_report_info);
				builder.setCancelable(true)
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
														final int id) {
									try {
										rep.CheckErrorAndSendMail(VerlagActivity.this);
									} catch (Exception e) {
										// Ignore this
	
									}
								}
								})
						.setNegativeButton("Abbrechen",new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
														final int id) {
									rep.deleteCurrentList();
								}
								});
				// Display the dialog
				actionHandler.postDelayed(new Runnable() {
					public void run() {
						AlertDialog alert = builder.create();
						// touch outside onClick or No, close the dialog
						alert.setCanceledOnTouchOutside(true);
						alert.show();
					}

				}, 10);
			}
		} catch (Throwable e) {
			// Print stacktrace to Console
			e.printStackTrace();
		}
	}

	@Override
		public void onSaveInstanceState(Bundle outState) {
			// Writes the same three keys that init reads back after recreation; the Loader must
			// stay Serializable for this.
			outState.putSerializable("Loader",mLoader);
			outState.putString("Mode", mode);
			outState.putString("Title", mTitle);
			super.onSaveInstanceState(outState);
		}
		// bundle packing and unpacking
	public void init(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// restart
			Serializable anObj = savedInstanceState.getSerializable("Loader");
			
			// A missing or foreign object under "Loader" leaves the freshly built Loader in place.
			if (anObj instanceof Loader) {
				mLoader = (Loader) anObj;
			}
			// intern() gives back the constant itself, which the == tests compare with
			this.mode = savedInstanceState.getString("Mode").intern();
			mTitle = savedInstanceState.getString("Title");
			
		}	else { // first Start
			
			String mode = getIntent().getStringExtra("MODE");
		
			if (mode != null && mode.length() != 0) {
			}
		}
		// Applies the title in both branches, so a restored title replaces the one set by
		// onCreate.
		setTitle(mTitle);
	}
	/**
	 *public boolean	onPrepareOptionsMenu(Menu menu)
	 *Prepare the Screen's standard options menu to be displayed. 
	 *This is called right before the menu is shown, every time it is shown. You can use this method to efficiently enable/disable items or otherwise dynamically modify the contents.
	 * 
	 *Returns
	 *You must return true for the menu to be displayed; if you return false it will not be shown.	
	*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
			// Always returns true, so the options menu is shown every time it is requested.
			super.onPrepareOptionsMenu(menu);
		 	return true;
	 }

	/**
	 * Menu erzeugen; items without configuration are removed
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu1) {
		// view xml menu in Menu menu1
		getMenuInflater().inflate(R.menu.verlag, menu1);
		/**
		 * remove global search if the feature is missing
		 */
		if (!Globals.hasFeature("GlobalSearch")) {
			// Each removal below strips an item whose feature, link or precondition is missing;
			// the try blocks tolerate items that are already gone.
			menu1.removeItem(R.id.globalsearch);			
		}
		/**
		 * 'Hilfe' is removed if no link is configured
		 */
		
		String url = "";  
		// An empty "fragen" string removes the help item, which would otherwise open an empty
		// page.
		if (getString(R.string.fragen) != null)
			url = getString(R.string.fragen);
		if (url.length() == 0) {
			try {
				menu1.removeItem(R.id.hilfe);
			} catch (Throwable e) {
				// alredy removed
			}
		}
		/**
		 * 'Nachrichten' is removed if no link is configured
		 * 
		 */
		
		url = "";
		if (getString(R.string.nachrichten_url)	!= null)
			url = getString(R.string.nachrichten_url);
		if (url.length() == 0) {
			try {
				menu1.removeItem(R.id.nachrichten);
			} catch (Throwable e) {
				// alredy removed
			}
		}
		/**
		 * remove 'direct' without last publication or without valid user
		 * 
		 */
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String lastausgabe = prefs.getString("lastpublication", "");
		
		// The direct-jump item needs both a stored last publication and a valid login; either one
		// missing removes it.
		if (lastausgabe.length() == 0 || !prefs.getBoolean("userok", false)) {
			try {
				menu1.removeItem(R.id.direct);
			} catch (Throwable e) {
				/**
				 * already removed
				 * 
				 */
				
			}
		}

		
		/**
		 * remove Kiosk button if no billing is available
		 * 
		 */
		if (!hasBilling())
			try {
				// hasBilling is false in this class, so the Kiosk item is removed here every time.
				menu1.removeItem(R.id.kiosk);
			} catch (Throwable e) {
				// alredy removed
			}
		/**
		 * remove publisher mail recipient  
		 * 
		 */
			
		if (getString(R.string.infomail_user).length() == 0)  {
			try {
				menu1.removeItem(R.id.infomail);
			} catch (Throwable e) {
				// alredy removed
			}
		}
				
		/**
		 * remove archive if the feature is missing
		 * 
		 */
		if (!Globals.hasFeature("Archiv"))  {
			try {
				menu1.removeItem(R.id.archivlist);
			} catch (Throwable e) {
				// alredy removed

			}
		}   
		// The removals act on the inflated menu before super sees it, so super gets the already
		// trimmed menu.
		return super.onCreateOptionsMenu(menu1);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Only some branches set ret; the others also fall through to super.onOptionsItemSelected
		// after their own work.
		boolean ret = false;
		
		int id = menuItem.getItemId();
		// Setup starts with IntentKonfig, so on return onActivityResult re-reads the login flag
		// and reloads the publisher list.
		if (id == R.id.options) {
			Intent i = new Intent();
			i.setClass(this, Setup.class);
			i.setAction("android.intent.action.VIEW");
			startActivityForResult(i,IntentKonfig);
			ret = true;
		} else if (id == R.id.archivlist) {
			Intent i = new Intent();
			i.setClass(this, ArchivActivity.class);
			i.setAction("android.intent.action.VIEW");
			startActivity(i);
			ret = true;
		} else if (id == R.id.daten) {
			Intent i = new Intent();
			i.setClass(this, LocalActivity.class);
			i.setAction("android.intent.action.VIEW");
			startActivity(i);
			ret = true;
		} else if (id   == R.id.direct) {
			// Direct jump: each non-test publisher has its publications loaded, and the one whose
			// ident matches "lastpublication" is opened, but only when that ident is in the user's
			// permitted selection from getAuswahl(userList).
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String lastausgabe = prefs.getString("lastpublication","");
			/**
			 *  direkt zur letzen benutzten Ausgabe
			 */
			ArrayList<PublicationList> mPublicationList = Data.getInstance().getPublicationList();
			int len = mPublicationList != null ? mPublicationList.size() : 0;
			for (int i = 0; i < len; i++) {
				PublicationList pub = mPublicationList.get(i);
				/**
				 * Do not use test publication
				 * 
				 */	
				if (pub.getBid().equals(getString(R.string.testpublication_bid)))
					continue;
				
				this.mActivePublication = pub;
				// A publisher not opened since the start has no publications loaded yet.
				Loader.getPublicationList(Data.getInstance().getAccount().user, pub);
				PublicationList.Publication mPublication = pub.find(lastausgabe);
				if (mPublication != null) {
					String user = Data.getInstance().getAccount().user;
					// Without a user name there is no permission list to check, so the jump ends
					// quietly.
					if (user.length() == 0) {
						return true;
					}
					final ArrayList<String> userList = Loader.getUserList(user,
							pub.getBid());

					Log.d("UserList", pub.getBid() + ":" + userList.size());
					/**
					 * note the permission
					 * 
					 */

					final ArrayList<String> publikationen = pub
							.getAuswahl(userList);
					boolean found = false;
					// A linear search for the stored ident among the permitted publication names.
					for (int j = 0; j < publikationen.size(); j++)
						if (publikationen.get(j).equals(mPublication.getIdent())) {
							found = true;
							break;
						}
					if (mPublication != null && found) {
						final PublicationList.Publication mPublication2 = mPublication;
						// Build the dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(R.string.direct_title);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage(R.string.direct_message);
						builder.setCancelable(true);
						final AlertDialog myProgressDialog = builder.create();
						// touch outside onClick or No, close the dialog
						myProgressDialog.setCanceledOnTouchOutside(true);
						myProgressDialog.show();
						// Posted 100 ms later so the info dialog can appear before the release
						// list loads on the main thread. The first edition (index 0) is opened at
						// page 1; with no editions the dialog closes and an error toast is shown.
						mHandler.postDelayed(new Runnable() {
							public void run() {
								int lenEditions = 0;
								try {
									Loader.getReleaseList(mPublication2.getEditions(),mPublication2.getOid());
									Data.getInstance().setAusgabe(mPublication2);
									lenEditions = mPublication2 != null && mPublication2.getEditions() != null ? mPublication2.getEditions().size() 	: 0;

									if (lenEditions > 0) {
										PublicationList.Edition act = mPublication2.getEditions().get(0);
										setEdition(mPublication2, act, false,1, null);
									} else {
										try {
											myProgressDialog.dismiss();
										} catch (Throwable e) {
											// Ignore this
										}
										Toast.makeText(VerlagActivity.this,
												R.string.direct_errmessage,
												Toast.LENGTH_LONG).show();
										return;
									}
								} catch (Throwable e) {
									try {
										myProgressDialog.dismiss();
									} catch (Throwable e1) {
										// Ignore this
									}
									e.printStackTrace();
									return;
								}
								/**
								 * close the dialog
								 * 
								 */

								try {
									myProgressDialog.dismiss();
								} catch (Throwable e) {
									// Ignore this
								}
							}
						}, 100);
					}
				}
			}
			ret = true;
		} else if (id == R.id.nocache) {
			// Clearing usecache makes the next NoDrawingExecute fetch the publisher list again
			// instead of reusing the copy in Data.
			usecache = false;
			TaskStart();
			ret = true;
		} else if (id == R.id.hilfe) {
			
			// The help page is shown inside Abonnieren, which gets the URL as PAGE and a title as
			// TITLE.
			String url = "";
			if (getString(R.string.fragen) != null)
				url = getString(R.string.fragen);
			
			Intent i = new Intent();
			i.setClass(this, Abonnieren.class);
			i.putExtra("PAGE", url);
			i.putExtra("TITLE", getString(R.string.fragen_title) != null ? getString(R.string.fragen_title) : "");
			i.setAction("android.intent.action.VIEW");
			startActivity(i);
		} else if (id   == R.id.abobestellen) {
			
			// Started with IntentKonfig, so returning from the ordering page re-reads the login
			// and reloads the publishers.
			String url = "";
			if (getString(R.string.abonnieren) != null)
				url = getString(R.string.abonnieren);
			
			Intent i = new Intent();
			i.setClass(this, Abonnieren.class);
			i.putExtra("PAGE", url);
			i.putExtra("TITLE", getString(R.string.abonnieren_title) != null ? getString(R.string.abonnieren_title) : "");
			i.setAction("android.intent.action.VIEW");
			startActivityForResult(i,IntentKonfig);
			
		} else if (id   == R.id.zugangsdaten) {
			Intent i = new Intent();
			i.setClass(this, AbonnementOptions.class);
			i.setAction("android.intent.action.VIEW");

			// The account settings need the server; when offline only a toast is shown.
			if (!CheckInternet.testOnlineOrDie(this,false)) {
				Toast.makeText(this,R.string.server_alert_title_nouser,Toast.LENGTH_LONG).show();
			} else {
				startActivityForResult(i,IntentKonfig);
			}
		}  else if (id   == R.id.impressum) {
			
			String url = "";
			if (getString(R.string.impressum_url) != null)
				url = getString(R.string.impressum_url);
			// Opens the imprint only when its URL string is set.
			if (url.length() > 0) {
				Intent i = new Intent();
				i.setClass(this, Abonnieren.class);
				i.putExtra("PAGE", url);
				i.putExtra("TITLE", getString(R.string.impressum_title) != null ? getString(R.string.impressum_title) : "");
				i.setAction("android.intent.action.VIEW");
				startActivity(i);
			}

		} else if (id  == R.id.nachrichten) {
			
			String url = "";
			
			if (getString(R.string.nachrichten_url) != null)
				url = getString(R.string.nachrichten_url);
			if (url.length() > 0) {
				final String page = url;
				
				// Loads the news feed state on a background thread behind a progress dialog.
				// show(!hasUnRead) passes true when nothing is unread, and false when unread items
				// exist or the load failed.
				AsyncTask<Void, Void, Boolean> searchTask = new AsyncTask<Void, Void, Boolean>() {
					Dialog progress = null;
			        @Override
			        protected void onPreExecute() {
			        	progress = VerlagActivity.this.getProgress(VerlagActivity.this);
			        	progress.show();
			        }
			        
					@Override protected Boolean doInBackground(final Void... params) {
						Boolean hasUnRead = false; 
						try {
							hasUnRead = RSSDialog.initData(VerlagActivity.this.getPreferences(MODE_PRIVATE),page).hasUnRead();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return hasUnRead;
					}
		
					public void execute() {
						super.execute();
					}
					
					@Override protected void onPostExecute(final Boolean hasUnRead) {
						try {
							progress.dismiss();
						} catch (Throwable e) {
							// Ignore this
						}
						RSSDialog d = new RSSDialog(VerlagActivity.this);
							d.show(!hasUnRead);
					};
				};
				searchTask.execute();
			}
		} else if (id == R.id.kiosk) {

			// Toggles between the two modes by reference. Without a user name the result is always
			// KIOSK. The item then names the mode one would switch to: for example ABO with user
			// set becomes KIOSK, and the item reads Abo.
			mode = mode == MODE_ABO ? MODE_KIOSK : MODE_ABO;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (Data.getInstance().getAccount().user.length() == 0)
				mode = MODE_KIOSK;
			
			menuItem.setTitle(mode == MODE_ABO ? R.string.Kiosk : R.string.Abo);
			menuItem.setIcon(mode == MODE_ABO ? R.drawable.kiosk:R.drawable.meinabo);
			// The mode change only takes effect after a forced reload rebuilds the publisher grid.
			usecache = false;
			TaskStart();
		} else if (id  == R.id.infomail) {
			ErrorReporter.infomail(VerlagActivity.this);
				
		} else if (id  == R.id.globalsearch) {
			globalSearch();
		}
		if (ret)
			return ret;
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * context menu of the action button: Kiosk/Mein Abo/Infomail
	 */	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	
		
		// Kiosk and Mein Abo are posted 10 ms later on actionHandler, so the mode switch and
		// reload run after the menu has closed.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuItem item;
		item = menu.add("Kiosk");
		item.setIcon(R.drawable.seitenuebersicht);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem arg0) {
				actionHandler.postDelayed(new Runnable() {
					public void run() {
						Kiosk();
					}
				}, 10);
				// return true if the listener 'consumed' the event
				return true;
			}
		});

		item = menu.add("Mein Abo");
		item.setIcon(R.drawable.seitenuebersicht);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem arg0) {
				actionHandler.postDelayed(new Runnable() {
					public void run() {
						MeinAbo();
					}
				}, 10);
				// return true if the listener 'consumed' the event
				return true;
			}
		});

		item = menu.add(R.string.infomail);
		item.setIcon(R.drawable.infomail);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem arg0) {
				ErrorReporter.infomail(VerlagActivity.this);
				return true;
			}
		});
	}

	@Override
	public boolean onSearchRequested() {
		Log.d("query", "onSearchRequested");
		try {
			Bundle appData = new Bundle();
			// The search framework gets the Loader in its app data bundle under "LOADER"; any
			// failure is printed and the request still counts as handled.
			appData.putSerializable("LOADER", mLoader);
			startSearch(null, false, appData, false);
		} catch (Throwable e) {
			// Ignore this
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * hide all image and label slots
	 **/
	private void showInit() {
		// Hides all 20 image slots and 20 label slots; ids that findViewById cannot find in the
		// layout are skipped.
		for (int i = 0, len = slots.length; i < len; i++) {
			ImageView aView = (ImageView) findViewById(slots[i]);
			if (aView != null)
				aView.setVisibility(ImageView.GONE);
		}
		for (int i = 0, len = texte.length; i < len; i++) {
			View aView = findViewById(texte[i]);
			if (aView != null  && aView instanceof TextView)
				((TextView) aView).setVisibility(ImageView.GONE);
		}
		
		
	}

	/**
	 * builds the publisher selection (Verlagsauswahl) in table rows
	 * 
	 */
	@SuppressLint("NewApi")
	private void showPublisher() {
		// Undoes the empty-list splash state from an earlier pass: the base view loses its
		// background and click handling, and the scroll view is shown again.
		LinearLayout baseView = (LinearLayout) findViewById(R.id.widget01);
		if (baseView != null) {
			baseView.setClickable(false);
			baseView.setBackgroundResource(0);
		}

		ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		if (scrollView1 != null) {
			scrollView1.setVisibility(ScrollView.VISIBLE);
		}
		// Old rows are removed, so every call rebuilds the grid from the current Data list.
		TableLayout mView = (TableLayout) findViewById(R.id.verlage);		
		mView.removeAllViews();
		int pos = 0;
		ArrayList<PublicationList> mPublicationList = Data.getInstance().getPublicationList();
		float f = getResources().getDimensionPixelSize(R.dimen.PageSelectTextSize);

		float imMax = mPublicationList != null && mPublicationList.size() > 1 ?  2 * getResources().getInteger(R.integer.verlag_columns) : 2;

		int len = mPublicationList != null ? mPublicationList.size() : 0;
		
		int rowLen = 0;
		int elemWidth = 0;
		int rowWidth = 0;		

		TableRow row = null; 		
			
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// The screen width in pixels is the wrap limit for the rows built below.
		@SuppressWarnings("deprecation")
		int maxWidth = display.getWidth();

		/**
		 * count the publishers active for the user
		 * 
		 */

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// In ABO mode, counts the publishers the user may use. When none are active the mode falls
		// back to KIOSK, so the grid shows every publisher instead of staying empty. Example: ABO
		// with three publishers, none active, gives countUser 0 and KIOSK.
		int countUser = 0;
		for (int i = 0; i < len; i++) {
			if (mode != MODE_ABO)
				break;
			PublicationList x = mPublicationList.get(i);
			if (mode != MODE_ABO || x.isUseractiv()) {
				countUser++;
			}
		}
		
		if (mode == MODE_ABO && countUser == 0) {
			mode = MODE_KIOSK;
		}
		mTitle = mode.equals(MODE_ABO) ? getString(R.string.Abo) : getString(R.string.Kiosk);
		setTitle(mTitle);
		
		// A publisher is skipped when it fails the name filter, is inactive in ABO mode, is the
		// test publisher while more than one publisher exists and an account is set, or has no
		// container.
		for (int i = 0; i < len; i++) {
			final PublicationList x = mPublicationList.get(i);
			if (mFilterPublication != null
					&& mFilterPublication.length() > 0) {
				if (mFilterPublication.indexOf(x.getVerlag()) < 0) {
					Log.v("Auswahl", "Verlagsauswahl: " + x.getVerlag()
							+ " :Filter " + mFilterPublication + " ignoring...");
					continue;
				}
			}

			if (mode == MODE_ABO && !x.isUseractiv()) {
				Log.v("Auswahl","Verlagsauswahl: " + x.getVerlag() + " UserActiv: false ignoring...");
				continue;
			}

			if (x.getBid().equals(getString(R.string.testpublication_bid)) && len > 1 && Data.getInstance().getAccount().isAccount)
				continue;

			String container = x.getContainer();
			if (container.length() == 0) {
				System.out.println("Verlagsauswahl: " + x.getVerlag() + " Kein Container verfügbar (Editions)");
				continue;
			}
			/**
			 * TableRow group in TableLayout mView
			 */
			if (row == null || rowWidth + elemWidth >= maxWidth) {
				// Rows wrap using the previous tile's width (0 before the first tile). Example:
				// maxWidth 1080 and tiles 324 wide: after three tiles rowWidth is 972, and 972 +
				// 324 >= 1080 puts the fourth tile in a new row.
				row = new TableRow(this);
				TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT,1);
				lp.gravity = Gravity.CENTER;
				row.setLayoutParams(lp);
				row.setBackgroundResource(R.drawable.hintergrund_verlauf);
				row.setPadding(0, 40, 0, 0);
				mView.addView(row);
				row.setGravity(Gravity.CENTER);
				/**
				 * each new row starts with width 0
				 * 
				 */							
				rowWidth = 0;
			}
			rowLen++;
			View child = getLayoutInflater().inflate(R.layout.verlagitem, row, false);
			row.addView(child);
			TextView aTextView = (TextView) child.findViewById(R.id.textView1);
			ImageView aView = (ImageView) child.findViewById(R.id.imageView1);
			
			FrameLayout  aFrame = (FrameLayout) child.findViewById(R.id.frameLayout1);
			
			String url = x.getPreviewUrl();

			// From API 16 the frame's minimum width is used. Older versions use its current width,
			// or 324 pixels while the frame has not been laid out.
			elemWidth = Build.VERSION.SDK_INT >= 16 ? aFrame.getMinimumWidth() 
					: aFrame.getWidth() != 0 ? aFrame.getWidth() : 324;
					
			rowWidth += elemWidth;

			Log.v("Auswahl","Verlagsauswahl: " + x.getVerlag() +     
					" elemWidth: " + elemWidth + ":" + rowWidth + ":"+ maxWidth);
			
			// actpos is the index in the full publisher list, not in the grid; only its parity
			// (actpos % 2) is passed on.
			final int actpos = i;
			if (aTextView != null) {
				aTextView.setVisibility(View.VISIBLE);
				String doit = x.getVerlag();
				try {
					Paint p = aTextView.getPaint();
					// Shortens the name so it fits the label with "...": breakText counts the
					// characters that fit in the width minus the width of "...". Example: when 20
					// of 30 characters fit, the label shows those 20 followed by "...". When
					// measuring fails the label keeps no text.
					int maxTextWidth = Build.VERSION.SDK_INT >= 16 ? aTextView.getMaxWidth() : 250 ;  
					float f1 = aTextView.getMeasuredWidth() != 0 ? aTextView.getMeasuredWidth() - p.measureText("...") :
							aTextView.getWidth() != 0 ? aTextView.getWidth() - p.measureText("...") : maxTextWidth - p.measureText("...");
					int cc = p.breakText(x.getVerlag(), true, f1, null);
					if (cc > 0 && cc < doit.length())
						doit = x.getVerlag().substring(0, cc) + "...";
					aTextView.setText(doit);
				} catch (Throwable e) {
					// Ignore this
				}
			}
			pos++;
			String path = x.getPreviewPath(url);
			// For the test publisher or any bid found inside gruppengif_bids (substring match),
			// the group image replaces the first page. It is used only when DPMReader can read it;
			// otherwise the seite1 URL and cache path stay.
			if (x.getBid().equals(
					getString(R.string.testpublication_bid))
					|| (getString(R.string.gruppengif_bids).length() > 0 && getString(R.string.gruppengif_bids).indexOf(x.getBid()) >= 0)) {
				// Check Gruppenmodel 
				String gruppenurl = url.replaceFirst("seite1.gif","gruppen.gif");
				try {
					new DPMReader().readUrl(gruppenurl);
					url = gruppenurl;
					path = path.replaceFirst("seite1.obj", "gruppen.obj");
				} catch (Exception e) {
					// Ignore this
				}
			}
			// From API 11 the tile of a publisher the user cannot use is shown at 60% opacity; the
			// test publisher always stays fully opaque.
			if (Build.VERSION.SDK_INT >= 11) {
				aView.setAlpha(x.getBid().equals(
						getString(R.string.testpublication_bid))
						|| x.isUseractiv() ? 1f : 0.6f);

			}
			
			// The image loader gets both the cache path and the URL, and fills aView with the
			// preview.
			ImageCacheLoader.getInstance().globalLoadImage(path, url, aView, new Rect(0,0,0,0));
			aView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						showPublications(arg0, x, actpos % 2);
					} catch (Exception e) {
						Toast.makeText(VerlagActivity.this,"Error " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

			});				
		}
		
		Log.v("VerlagsActivity", "Publisher done: " + pos + "/" + len);

		// With an empty list, the scroll view is hidden and a splash background is shown, and a
		// tap on it runs TaskStart again to retry the load.
		if (len == 0 && baseView != null) {
			if (scrollView1 != null) {
				scrollView1.setVisibility(ScrollView.GONE);
			}
			/**
			 *  anderen Splash
			 * 
			 */
			baseView.setBackgroundResource(R.drawable.xsplash);
			baseView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					try {
						TaskStart();

					} catch (Throwable e) {
						Log.e("VerlagsActivity",  "splash: " + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * publisher selection using the fixed image slots of the layout
	 * 
	 */
	@SuppressLint("NewApi")
	private void showPublisher2() {
		// Slot-based variant: it fills the 20 fixed image and label slots of the layout instead of
		// building table rows, so at most 20 publishers can appear.
		LinearLayout baseView = (LinearLayout) findViewById(R.id.widget01);
		if (baseView != null) {
			baseView.setClickable(false);
			baseView.setBackgroundResource(0);
		}

		ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		if (scrollView1 != null) {
			scrollView1.setVisibility(ScrollView.VISIBLE);
		}
		TableLayout layout1 = (TableLayout) findViewById(R.id.verlage);
		mTitle = mode.equals(MODE_ABO) ? getString(R.string.Abo) : getString(R.string.Kiosk);
		setTitle(mTitle);
		int pos = 0;
		ArrayList<PublicationList> mPublicationList = Data.getInstance().getPublicationList();
		float f = getResources().getDimensionPixelSize(R.dimen.PageSelectTextSize);

		float imMax = mPublicationList != null && mPublicationList.size() > 1 ? 2 * getResources().getInteger(R.integer.verlag_columns) : 2;

		int len = mPublicationList != null ? mPublicationList.size() : 0;

		// Every slot and the container two levels above it are hidden first, so slots left over
		// from a previous pass disappear.
		for (int i = 0, j = slots.length; i < j; i++) {
			ImageView aView = (ImageView) findViewById(slots[i]);
			if (aView != null) {
				aView.setVisibility(ImageView.GONE);
				if (aView.getParent() != null
						&& aView.getParent().getParent() != null
						&& aView.getParent().getParent() instanceof View) {
					((View) aView.getParent().getParent()).setVisibility(View.GONE);
				}
			}
		}
		for (int i = 0, j = texte.length; i < j; i++) {
			View aView = findViewById(texte[i]);
			if (aView != null  && aView instanceof TextView)
				((TextView) aView).setVisibility(TextView.GONE);
		}

		for (int i = 0; i < len; i++) {
			final PublicationList x = mPublicationList.get(i);
			// Once all slots are used, each further publisher is only logged.
			if (pos >= slots.length || pos >= texte.length) {
				System.out.println("Verlagsauswahl: " + x.getVerlag() + " : " + pos + " :zu wenig slots " + len);
				continue;
			}
			if (mFilterPublication != null
					&& mFilterPublication.length() > 0
					&& mFilterPublication.indexOf(x.getVerlag()) < 0) {
				System.out.println("Verlagsauswahl: " + x.getVerlag()
						+ " :Filter " + mFilterPublication + " ignoring...");
				continue;
			}

			if (mode == MODE_ABO && !x.isUseractiv()) {
				Log.v("Auswahl","Verlagsauswahl: " + x.getVerlag() + " UserActiv: false ignoring...");
				continue;
			}

			String container = x.getContainer();
			if (container.length() == 0) {
				System.out.println("Verlagsauswahl: " + x.getVerlag() + " Kein Container verfügbar (Editions)");
				continue;
			}

			// pos counts the tiles shown so far and picks the slot, while actpos keeps the list
			// index that selectView compares against.
			ImageView aView = (ImageView) findViewById(slots[pos]);
			TextView aTextView = (TextView) findViewById(texte[pos]);
			if (aView == null) {
				System.out.println("Verlagsauswahl: " + x.getVerlag() + " " + pos + " ImageView: null");
				continue;
			}
			String url = x.getPreviewUrl();
			aView.setVisibility(View.VISIBLE);
			final int actpos = i;
			// Clears any zoom left from an earlier selection before the slot is reused.
			aView.clearAnimation();
			if (aTextView != null) {
				aTextView.setVisibility(View.VISIBLE);
				String doit = x.getVerlag();
				try {
					Paint p = aTextView.getPaint();
					float f1 = aTextView.getMeasuredWidth() != 0 ? aTextView.getMeasuredWidth() - p.measureText("...") :
							aTextView.getWidth() - p.measureText("...");
					int cc = p.breakText(x.getVerlag(), true, f1, null);
					if (cc > 0 && cc < doit.length())
						doit = x.getVerlag().substring(0, cc) + "...";
					aTextView.setText(doit);
				} catch (Throwable e) {
					// Ignore this
				}
			}
			pos++;
			String path = x.getPreviewPath(url);
			if (x.getBid().equals(
					getString(R.string.testpublication_bid))
					|| (getString(R.string.gruppengif_bids).length() > 0 && getString(R.string.gruppengif_bids).indexOf(x.getBid()) >= 0)) {
				// Check Gruppenmodel 
				String gruppenurl = url.replaceFirst("seite1.gif","gruppen.gif");
				try {
					new DPMReader().readUrl(gruppenurl);
					url = gruppenurl;
					path = path.replaceFirst("seite1.obj", "gruppen.obj");
				} catch (Exception e) {
					// Ignore this
				}
			}
			if (Build.VERSION.SDK_INT >= 11) {
				aView.setAlpha(x.getBid().equals(
						getString(R.string.testpublication_bid))
						|| x.isUseractiv() ? 1f : 0.6f);
			}

			ImageCacheLoader.getInstance().globalLoadImage(path, url, aView, new Rect(0,0,0,0));
			aView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						// Animates the chosen slot and shrinks the others before the publisher's
						// publications load.
						selectView(actpos, actpos % 2);
						showPublications(arg0, x, actpos % 2);
					} catch (Exception e) {
						Toast.makeText(VerlagActivity.this,"Error " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
			if (aView.getParent() != null
					&& aView.getParent().getParent() != null
					&& aView.getParent().getParent() instanceof View) {
				((View) aView.getParent().getParent()).setVisibility(View.VISIBLE);
			}

			Log.v("VerlagsActivity", "Layout:: " + i + " " + pos % 2 + " " + imMax);
			/**
			 * last publisher alone in its row gets double weight
			 */
			if (i == len - 1 && pos % 2 == 1 && imMax > 1) {
				// Example: five publishers shown, with the fifth being the last list entry, gives
				// pos 5, which is odd. Its frame gets weight 2 and fills the row alone.
				if (aView.getParent() != null && aView.getParent() instanceof FrameLayout) {
					Log.v("VerlagsActivity", "FrameLayout:: "
							+ (aView.getParent() != null ? aView.getParent().getClass().getName() : "null"));
					ViewGroup.LayoutParams params = ((FrameLayout) aView.getParent()).getLayoutParams();
					if (params instanceof LinearLayout.LayoutParams) {
						((LinearLayout.LayoutParams) params).weight = 2;
					} else {
						LinearLayout.LayoutParams xx = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
						((FrameLayout) aView.getParent()).setLayoutParams(xx);
						Log.v("VerlagsActivity", "not LinearLayout:: " + params.getClass().getName());
					}
				} else {
					Log.v("VerlagsActivity", "not FrameLayout:: "
							+ (aView.getParent() != null ? aView.getParent().getClass().getName() : "null"));
				}
			}
		}

		Log.v("VerlagsActivity", "Publisher done: " + pos + "/" + len);

		if (len == 0 && baseView != null) {
			if (scrollView1 != null) {
				scrollView1.setVisibility(ScrollView.GONE);
			}
			/**
			 *  anderen Splash
			 * 
			 */
			baseView.setBackgroundResource(R.drawable.xsplash);
			baseView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					try {
						TaskStart();

					} catch (Throwable e) {
						Log.e("VerlagsActivity",  "splash: " + e.getMessage());
					}
				}
			});
		}
	}

	
	/**
	 * Synchronized and guarded by mLoadPublication, so a second tap while a publisher loads only
	 * shows "busy". When offline, the slot animations are cleared and nothing loads.
	 */
	private synchronized void showPublications(final View arg0, PublicationList pub, final int isRight) {
		if (mLoadPublication) {
			Toast.makeText(this, R.string.busy, Toast.LENGTH_SHORT).show();
			return;
		} else if (!CheckInternet.testOnlineOrDie(this)) {
			unSelect();
			return;
		}

		mActivePublication = pub;
		if (!pub.getBid().equals(getString(R.string.testpublication_bid))) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Without billing and without a login, any publisher except the test publisher opens a
			// choice dialog instead of loading: log in, subscribe, or try the demo.
			if (!hasBilling() && !prefs.getBoolean("userok", false)) {
				AlertDialog d = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.aboneeded)
						.setPositiveButton(R.string.abodone,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent i = new Intent();
										i.setClass(VerlagActivity.this,
												AbonnementOptions.class);
										i.setAction("android.intent.action.VIEW");
										try {
											// FOCUS carries the text of the resource named
											// "Anmeldedaten", looked up by name at run time; if
											// the lookup fails, the intent goes without it.
											i.putExtra(
													"FOCUS",
													VerlagActivity.this.getString(VerlagActivity.this
															.getResources()
															.getIdentifier(
																	"Anmeldedaten",
																	"string",
																	VerlagActivity.this.getPackageName())));
										} catch (Exception e) {
											e.printStackTrace();
										}
										VerlagActivity.this.startActivityForResult(
												i, IntentKonfig);
									}
								})

						.setNeutralButton(R.string.abodo,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent i = new Intent();
										i.setClass(VerlagActivity.this,
												Abonnieren.class);
										i.setAction("android.intent.action.VIEW");

										// IntentMakeAbo makes onActivityResult open the account
										// options next.
										VerlagActivity.this.startActivityForResult(
												i, IntentMakeAbo);
									}
								})

						.setNegativeButton(R.string.demodo,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {

										ArrayList<PublicationList> mPublicationList = Data.getInstance().getPublicationList();
										for (int i = 0; mPublicationList != null
												&& i < mPublicationList.size(); i++) {
											PublicationList x = mPublicationList.get(i);
											if (x.getBid().equals(
													getString(R.string.testpublication_bid))) {
												// The demo button calls this method again with the
												// test publisher, which skips the login check and
												// loads directly.
												showPublications(arg0, x,
														isRight);
												break;
											}
										}
									}
								}).create();

				d.setCanceledOnTouchOutside(true);
				d.show();

				// Set after show, but still called on every dismiss, including by any of the three
				// buttons. It clears the busy flag and reloads, so a new login takes effect.
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						mLoadPublication = false;
						TaskStart();
					}

				});
				return;
			}
		}

		// Loads the publication list off the main thread; the task sets Data's current publisher
		// in its constructor.
		new PublicationListTask(this, pub, arg0).execute();
		
	}
	
	@SuppressWarnings("unused")
	private void loading(boolean doit) {
	}

	private void fadeIn() {
		TableLayout mView = (TableLayout) findViewById(R.id.verlage);
		
		zoomin.setStartOffset(0);
		zoomin.setFillAfter(true);
		mView.startAnimation(zoomin);
		
	}

	private void windowFadeIn(View w) {
		if (w != null) {
			zoomin.setStartOffset(0);
			w.startAnimation(zoomin);
		}
	}

	protected void windowFadeOut(View w) {
		if (w != null) {
			zoomout.setStartOffset(0);
			w.startAnimation(zoomout);
		}
	}

	/**
	 * Walks the publisher list and the slots side by side, skipping publishers whose first edition
	 * has no container, as showPublisher2 does. The slot of selpos gets zoommove and all others
	 * get zoomout, each posted 10 ms later on zoomHandler.
	 */
	private void selectView(final int selpos, final int isRight) {
		/**
		 * animate the selected slot, zoom out the others
		 */	
		int len;
		int pos = 0;
		
		ArrayList<PublicationList> mPublicationList = Data.getInstance().getPublicationList();
		len = mPublicationList != null ? mPublicationList.size() : 0;		
		loop:
		for (int i = 0, j = len; i < j && i < slots.length; i++) {
			PublicationList x = mPublicationList.get(i);
			
			// The container key depends on the device class that Globals reports.
			String container = x.first().first().getContainer(Globals.isTablet() ? "iPad" : "iPhone");
			if (container.length() == 0)
				continue loop;

			final ImageView aView = (ImageView) findViewById(slots[pos++]);
			if (aView != null) {
				if (i == selpos) {
					zoomHandler.postDelayed(new Runnable() {
						public void run() {
							zoomout.setStartOffset(0);
							zoomout.setFillAfter(true);
							zoomout.setRepeatMode(Animation.INFINITE);
							zoomout.setRepeatCount(1);
							aView.startAnimation(zoommove);
						}
					}, 10);

				} else {
					zoomHandler.postDelayed(new Runnable() {
						public void run() {
							zoomout.setStartOffset(0);
							zoomout.setFillAfter(true);
							aView.startAnimation(zoomout);
							
						}
					}, 10);
				}
			}
		}
	}

	/**
	 * Clears the animations that selectView started on all slots.
	 */
	private void unSelect() {
		for (int i = 0, j = slots.length; i < j; i++) {
			ImageView aView = (ImageView) findViewById(slots[i]);
			if (aView != null) {
				aView.clearAnimation();
			}
		}
	}

	/**
	 * Both switches force a fresh load; showPublisher can still change ABO to KIOSK when no
	 * publisher is active for the user.
	 */
	private void MeinAbo() {
		usecache = false;
		mode = MODE_ABO;
		TaskStart();
	}

	private void Kiosk() {
		usecache = false;
		mode = MODE_KIOSK;
		TaskStart();
	}
	
	private synchronized void showEditions(final View arg0,
												PublicationList.Publication mPublication, int isRight) {
			// mLoadEdition is non-null while an edition dialog is open, which blocks a second one;
			// the dismiss and cancel listeners reset it.
			if (mLoadEdition != null) {
				Toast.makeText(this, R.string.busy, Toast.LENGTH_SHORT).show();
				return;
			}
			if (mPublication == null)
				return;
			Data.getInstance().setAusgabe(mPublication);
			// Stores the chosen publication twice: globally for the direct-jump menu item, and per
			// publisher bid for the direct entry in PublicationListTask. Nothing is stored for the
			// test publisher.
			if (mActivePublication != null	&& !mActivePublication.getBid().equals(getString(R.string.testpublication_bid))) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("lastpublication", mPublication.getIdent());
				editor.putString("lastpublication_" + mActivePublication.getBid(), mPublication.getIdent());
				editor.commit();
				Log.d("User", mActivePublication.getBid() + " last: "
						+ mPublication.getIdent());
			}
			final PublicationList.Publication mPublication2 = mPublication;
			
			AsyncTask<Void, Void, String> searchTask = new AsyncTask<Void, Void, String>() {
				Dialog progress = null;
		        @Override
		        protected void onPreExecute() {
		            progress = VerlagActivity.this.getProgress(VerlagActivity.this);
		            progress.show();
		        }
		        
				@Override protected String doInBackground(final Void... params) {
					String error="";
					try {
						// The release list loads on the background thread; any exception message
						// is collected into the result string, so an empty string means success.
						Loader.getReleaseList(mPublication2.getEditions(), mPublication2.getOid());
					} catch (Throwable e) {
						error += ""+e.getMessage();
					}
					return error;
				}
	
				public void execute() {
					super.execute();
				}
				
				@Override protected void onPostExecute(final String error) {
					try {
						progress.dismiss();
					} catch (Throwable e) {
						// Ignore this
					}
					if (error.length() > 0) {
						Toast.makeText(VerlagActivity.this,"Error " + error, Toast.LENGTH_LONG).show();
						return;
					}
					int lenEditions = mPublication2 != null && mPublication2.getEditions() != null ? mPublication2.getEditions().size() : 0;	 
					// Exactly one edition opens straight away at page 1; any other count builds
					// the chooser dialog.
					if (lenEditions == 1) {
						final PublicationList.Edition x = mPublication2.getEditions().get(0);
						setEdition(mPublication2, x, false, 1, null);
					} else {
						// Auswahlbutton einblenden
						final Dialog dialog = new Dialog(arg0.getContext(), R.style.ePressSearchDialog);

						mLoadEdition = dialog;

						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.edition);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);

						View content = dialog.findViewById(R.id.widget01);

						DisplayMetrics metrics = new DisplayMetrics();
						VerlagActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

						WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					  	lp.copyFrom(dialog.getWindow().getAttributes());
						// Example: a tablet in landscape at 1920x1200 gets 4 * 1200 / 5 = 960
						// pixels wide and 2 * 1200 / 3 = 800 high. A phone gets four fifths of the
						// width and the full height.
						lp.width = Globals.isTablet() ? metrics.widthPixels > metrics.heightPixels ? 4 * metrics.heightPixels / 5 : 4 * metrics.widthPixels / 5 : 4 * metrics.widthPixels / 5;
						lp.height = Globals.isTablet() ? 2 * metrics.heightPixels / 3 : metrics.heightPixels;
						dialog.getWindow().setAttributes(lp);
						dialog.getWindow().setGravity(Gravity.CENTER);
						dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	
						TextView aTextView = (TextView) dialog.findViewById(R.id.title);
						if (aTextView != null) {
							aTextView.setText(mPublication2.getIdent());
						}
						// The bid and oid scope the search inside this dialog to the current
						// publication; closeOnEnd false means the stop button returns to the
						// edition list.
						VerlagActivity.this.setupSearchView(dialog,	mActivePublication != null ? mActivePublication.getBid() : "", mPublication2.getOid(), false, false);
						
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
	
							public void onDismiss(DialogInterface arg0) {
								mLoadEdition = null;
							}
	
						});
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
	
							public void onCancel(DialogInterface arg0) {
								mLoadEdition = null;
							}
	
						});
						TableLayout parent = (TableLayout) dialog.findViewById(R.id.editions);
						parent.setClickable(true);
						parent.requestFocus();
						int pos = 0;
						for (int i = 0; i < lenEditions; i++) {
				
							final PublicationList.Edition x = mPublication2.getEditions().get(i);
							// pos is the row index; setupEditionRow uses it to give every row
							// after the first the smaller read icon.
							TableRow aRow = VerlagActivity.this.setupEditionRow(x, pos, mPublication2, parent, dialog, content);
							parent.addView(aRow);								
							pos++;
				
						}
						try {
							dialog.show();
						} catch (Exception e) {
							// If show fails, the busy marker is cleared, or no further edition
							// dialog could open.
							mLoadEdition = null;
							e.printStackTrace();
						}
					}
				}
			};
			searchTask.execute();
		}

	/**
	 * Reuses the edition layout as a search-only dialog: the edition list is hidden, the search is
	 * unscoped (empty bid and oid), and it gets focus at once. Stopping closes the whole dialog.
	 */
	private void globalSearch() {
		// Auswahlbutton einblenden
		final Dialog dialog = new Dialog(VerlagActivity.this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.edition);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);


		DisplayMetrics metrics = new DisplayMetrics();
		VerlagActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	  	lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = Globals.isTablet() ? metrics.widthPixels > metrics.heightPixels ? 4 * metrics.heightPixels / 5 : 4 * metrics.widthPixels / 5 : 4 * metrics.widthPixels / 5;
		lp.height = Globals.isTablet() ? 2 * metrics.heightPixels / 3 : metrics.heightPixels;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		TextView aTextView = (TextView) dialog.findViewById(R.id.title);
		if (aTextView != null) {
			aTextView.setText(R.string.globalsearch_label);
		}
		
		View base = dialog.findViewById(R.id.BaseView);
		if (base != null) {
			base.setVisibility(View.GONE);
		}
		setupSearchView(dialog, "", "", true, true);
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing without the GlobalSearch feature. The search row is added to the dialog, and
	 * its handlers depend on whether R.id.search is an EditText or a SearchView. Either way the
	 * stop button either returns from the result list to BaseView or, when closeOnEnd is set,
	 * dismisses the dialog.
	 */
	private void setupSearchView(final Dialog dialog, final String bid, final String oid, final boolean closeOnEnd, boolean expand) {
		if (Globals.hasFeature("GlobalSearch")) {
			LinearLayout layout1 = (LinearLayout) dialog.findViewById(R.id.frameLayout1);

			LayoutInflater inflater = dialog.getLayoutInflater();
			
			View subview = inflater.inflate(R.layout.search, layout1, false);
			
			
			final View search1 = subview.findViewById(R.id.search);
			final ImageView stop = (ImageView) subview.findViewById(R.id.stop);
			final ImageView start = (ImageView) subview.findViewById(R.id.start);
			
			layout1.addView(subview);
			
			if (search1 instanceof EditText) {
				
				final EditText search = (EditText) search1;
				
				stop.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						try {
							// Back to the edition list: the results are hidden, beInSuche is
							// cleared so onActivityResult may reopen choosers again, and the field
							// is emptied.
							if (!closeOnEnd) {
								View base = dialog.findViewById(R.id.BaseView);
								if (base != null) {
									base.setVisibility(View.VISIBLE);
								}
								ListView text = (ListView) dialog.findViewById(R.id.SucheView);
								if (text != null) {
									text.setVisibility(View.GONE);
								}
								beInSuche = false;
								search.setText("");
								search.clearFocus();
								return;
							}
						} catch (Throwable e) {
							e.printStackTrace();
							return;
						}
						try {
							dialog.dismiss();
						} catch (Throwable e) {
							// Ignore this
						}

					}
				});

				start.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						try {
							doMySearch(bid, oid, search.getText().toString(), dialog);

						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});

				search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									
					public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
						boolean handled = false;
						// Only the send and search keyboard actions start a search; other actions
						// stay unhandled.
						if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH) {
							doMySearch(bid, oid,
									v.getText().toString(), dialog);
							handled = true;
						}
						return handled;
					}
				});
				
				// Without expand, the focus is taken away and the soft keyboard is hidden, so the
				// list in the dialog stays in view.
				if (expand) {
					search.requestFocus();
				} else  {
					search.clearFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				}
				
			} else if (search1 instanceof SearchView) {
				
				final SearchView search = (SearchView) search1;
				
				stop.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						try {
							if (!closeOnEnd) {
								search.onActionViewCollapsed();
								View base = dialog.findViewById(R.id.BaseView);
								if (base != null) {
									base.setVisibility(View.VISIBLE);
								}
								ListView text = (ListView) dialog.findViewById(R.id.SucheView);
								if (text != null) {
									text.setVisibility(View.GONE);
								}
								beInSuche = false;
								System.err.println("search: Collapsed: "+view.toString());
								return;
							}
						} catch (Throwable e) {
							e.printStackTrace();
							return;
						}
						try {
							dialog.dismiss();
						} catch (Throwable e) {
							// Ignore this
						}

					}
				});
				
				search.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						search.onActionViewExpanded();
						System.err.println("search: onClick: "+view.toString());
					}
				});
				
				search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					
					public boolean onQueryTextSubmit(String query) {
						Log.i("search", "onQueryTextSubmit");
						doMySearch(bid, oid, query, dialog);
						return true;
					}
					
					// Typing starts no search; only a submit runs doMySearch.
					public boolean onQueryTextChange(String newText) {
						System.err.println("search: onQueryTextChange");
						return true;
					}
				});

				if (expand)
					search.onActionViewExpanded();

			} else {
				System.err.println("search: "+String.valueOf(search1.getClass())+" not found");
			}
		}

	}

	protected void setEdition(PublicationList.Publication mPublication, PublicationList.Edition myEdition, 
									boolean force, final int pageno, final String article) {
		// A null edition leaves everything unchanged.
		if (myEdition == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The edition opens when forced, when its ticket is "FREE", or when the login flag is set.
		// Otherwise the subscription page opens, and on return onActivityResult leads on to the
		// account options.
		if (force || myEdition.getTicket().equals("FREE") || prefs.getBoolean("userok", false)) {
			Data.getInstance().setAusgabe(mPublication);
            // The abo flag is the opposite of force.
            Data.getInstance().setAbo(!force);

            mLoader.selectAusgabe(mPublication, myEdition);
		} else {
			Intent i = new Intent();
			i.setClass(this, Abonnieren.class);
			i.setAction("android.intent.action.VIEW");
			startActivityForResult(i, IntentMakeAbo);
			return;
		}

		Log.d("Loader", mLoader.getPageUrl() + " : "
				+ (Data.getInstance().getDatum() != null ? Data.getInstance().getDatum()
						.container : "null") + " "
				+ myEdition.getTicket());

		// Thread für Daten laden
		new Thread() {
			public void run() {
				try {
					// DownloadService reads Data's base URL and cache directory when the thread
					// runs, after selectAusgabe above. PRELOAD is "true" only on Wi-Fi, otherwise
					// it is the empty string.
					Intent i = new Intent(VerlagActivity.this,DownloadService.class);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					i.putExtra("FIRST", Data.getInstance().getBaseUrl());
					i.putExtra("PATHFIRST", Data.getInstance().getCacheDir());
					i.putExtra("PRELOAD", CheckInternet.isWifi(VerlagActivity.this) ? "true" : "");
					
					startService(i);

				} catch (Throwable e) {
					FileLogger.log(e);
					e.printStackTrace();
				}
			}
		}.start();

		// The reader gets the same Loader that selectAusgabe prepared. Its result code
		// IntentPublication makes onActivityResult reopen the chooser.
		actionHandler.post(new Runnable() {
			public void run() {
				Intent i = new Intent();
				i.setClass(VerlagActivity.this,	PagePDFActivity.class);
				i.setAction("android.intent.action.VIEW");
				i.putExtra("LOADER", mLoader);
				// PAGE is zero-based and omitted for page 1 without an article (the reader looks
				// an article up only with PAGE). Example: pageno 5 sends PAGE 4.
				if (pageno != 1 || article != null) {
					i.putExtra("PAGE", new Integer(pageno - 1));
				}
				if (article != null) {
					i.putExtra("ARTICLE", article);
				}
				startActivityForResult(i, IntentPublication);
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground drops the current issue's date and pages and empties both
		// bitmap caches.
		Data.getInstance().setDatum(null);
		Data.getInstance().setPages(null);
		BitmapHolder.getInstance().clear();
		BitmapCache.getInstance().clear();
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The log level comes from the preferences and defaults to "Niedrig".
		Log.setup(prefs.getString("loglevel", "Niedrig"));
		Log.v("VerlagsActivity", "onResume: " + Globals.getCachePath(this));
		try {

			// When offline, a dialog is shown and the method returns without loading. On dismiss,
			// a user without a login retries the load after 10 ms, and a logged-in user is sent to
			// the local data view.
			if (!CheckInternet.testOnlineOrDie(this, false)) {
			
				final String user =Data.getInstance().getAccount().user;
				AlertDialog d = new AlertDialog.Builder(this)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(user.length() == 0 ? R.string.server_alert_title_nouser : R.string.internet_alert_title)
			    .setPositiveButton(user.length() == 0 ? R.string.server_alert_OK_nouser : R.string.internet_alert_OK, new DialogInterface.OnClickListener() {
	
			        public void onClick(DialogInterface dialog, int whichButton) {
			        }
			    }).create();
			    
			    /* Alert anzeigen */
				d.show();
					
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface arg0) {
						if (user.length() == 0) { 
							mHandler.postDelayed(new Runnable() {
								public void run() {
									try {
										TaskStart();
									}	catch  (Throwable e) {
										Log.e("VerlagsActivity",  "onResume: " + e.getMessage());
									}
								}
							}, 10);
						} else {
							Intent i = new Intent();
							i.setClass(VerlagActivity.this, LocalActivity.class);
							i.setAction("android.intent.action.VIEW");
							startActivity(i);
						}
						
					}
				});
			    return;
			
			}
		
			// WLAN advice
		
			if (firstTime) {
				// The no-WLAN advice appears at most once per instance and only until the user
				// turns it off. firstTime is cleared only when the dialog is actually shown, so on
				// Wi-Fi the check repeats on every resume.
				final boolean doShow = prefs.getBoolean(PREF_SHOW_WIFI_ADVICE,
						true);
				if (doShow) {
					try {
						if (!CheckInternet.isWifi(this)) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setTitle(R.string.no_wlan_title)
									.setMessage(R.string.no_wlan_message)
									.setNeutralButton(R.string.no_wlan_neutral,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogInterface,
														int i) {
													// do nothing
												}
											})
									.setPositiveButton(
											R.string.no_wlan_positive,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogInterface,
														int i) {
													SharedPreferences prefs = PreferenceManager
															.getDefaultSharedPreferences(VerlagActivity.this);
													SharedPreferences.Editor editor = prefs
															.edit();
													editor.putBoolean(
															PREF_SHOW_WIFI_ADVICE,
															false);
													editor.commit();
												}
											}).create().show();
							firstTime = false;
						}
					} catch (Exception ex) {
						Log.e("Menu", "" + ex.getMessage(), ex);
					}
				}
			}
		} catch (Throwable e) {
			// Errors in the checks above only show a toast; the load below still runs.
			Toast.makeText(this, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// Every normal resume reloads the publisher view; with usecache still set, the list in
		// Data is reused.
		TaskStart();
	}
	
	
    /**
     * Synchronized on the activity. It makes up to two attempts to set up the Loader, 200 ms
     * apart, and stops as soon as a content URL exists. Being offline throws at once, with a
     * message meant for the user, after clearing the cached list.
     */
    @Override
    protected void NoDrawingExecute() {
    	synchronized(this) {
			Log.v("VerlagsActivity", "getPublisher...");
			int loop = 0;
			for (loop = 0; loop < 2; loop++) {
				/**
				 *  wait for web service
				 * 
				 */
				
				if (!CheckInternet.isOnline(this)) {
					Data.getInstance().setPublicationList(null);
					usecache = false;
					throw new  IllegalArgumentException(getString(R.string.server_alert_title_nouser));
				}
			
					
				// The Loader gets the service base URL from resources and the external storage
				// root as its file base.
				mLoader.setup(getString(R.string.url),Environment.getExternalStorageDirectory().getAbsolutePath());
			
			
				if (Loader.getContentUrl().length() > 0)
					break;
				try {
					Thread.currentThread().sleep(200);
				} catch (InterruptedException e1) {
					// Ignore this
				}
			}
		
		long beg = System.currentTimeMillis();
			
		  String page = "";  
		  if (getString(R.string.nachrichten_url) != null)
			  page = getString(R.string.nachrichten_url);
		  
		// reload the RSS state at most once per hour
		if (page.length() > 0 && beg - mRSSLoad > 3600000) {
			try {
				hasRSSUnRead = RSSDialog.initData(getPreferences(MODE_PRIVATE), page).hasUnRead();
			} catch (Throwable e) {
				Log.e("VerlagsActivity", "RSS: " + e.getMessage());
			}
			mRSSLoad = beg;
		}

			// The list is fetched again unless usecache is set and Data already holds a non-empty
			// list.
			if (!(usecache
					&& Data.getInstance().getPublicationList() != null
					&& Data.getInstance().getPublicationList().size() > 0)) {
	
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				
				String user =Data.getInstance().getAccount().user;
	
				try {
	
				// The checkAccess login check runs only during start. Example: maximum 3 and used
				// 4 clears the user and the account flag and sets status MAX, so the anonymous
				// list is loaded. Any failure sets status ERROR, which keeps beInStart true, so
				// the check runs again on the next load.
				if (user.length() > 0 && Globals.hasFeature("checkAccess") && beInStart) {
					try {
						Loader.isAccount(user, (String)prefs.getString(	"passwd", ""), prefs.getBoolean("userok", false), true);
						Account a = Data.getInstance().getAccount();
						if (a.maximum > 0 && a.used > a.maximum) {
							user = "";
							Data.getInstance().getAccount().isAccount = false;
							Data.getInstance().getAccount().user = "";
							Data.getInstance().getAccount().status = "MAX";
						}
								
					} catch (Throwable e) {
						Data.getInstance().getAccount().status = "ERROR";
					}
				} else if (user.length() > 0 && getString(R.string.doisAuth) != null	&& getString(R.string.doisAuth).equals("true")) {
						// With doisAuth set, a failed check is only logged.
						if (!Loader.isAccount(user, (String)prefs.getString("passwd", ""),prefs.getBoolean("userok", false), false))
							Log.w("VerlagsActivity", "missing Account " + user);
				}
				// With an account the user's list is loaded, otherwise the anonymous one; the test
				// publisher's bid is passed along.
				Data.getInstance().setPublicationList(Loader.getPublisherList(Data.getInstance().getAccount().isAccount ? user : "", true,getString(R.string.testpublication_bid)));
				usecache = true;
				
				} catch (Throwable e) {
					// Any failure clears the cached list and usecache, so the next call fetches
					// again, and it is rethrown as an IllegalArgumentException.
					usecache = false;
					Data.getInstance().setPublicationList(null);
					throw new 	IllegalArgumentException(e);
				}
				// Only after a successful fetch is PublicationService started on a worker thread
				// with the Loader.
				new Thread() {
					public void run() {
						try {
							
							Intent i = new Intent(VerlagActivity.this, PublicationService.class);
							i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							i.putExtra("LOADER", mLoader);
							startService(i);
						} catch (Exception e) {
							FileLogger.log(e);
						}
					}
				}.start();
				// Without billing the mode is again taken from the login flag, so a logged-in user
				// is always in ABO after a fresh fetch.
				if (!hasBilling()) {
					mode = prefs.getBoolean("userok", false) ? MODE_ABO : MODE_KIOSK;
				}
				Log.i("VerlagsActivity","getPublisher done ("+ (Data.getInstance().getPublicationList() != null ? Data.getInstance().getPublicationList().size() : "")+ ") " + (System.currentTimeMillis() - beg) + " ms ");
			}
		}
    }
    
    @Override
    protected void TaskDone(String error)  {
    	
    	try {
    		// A rendering failure replaces the incoming error text with the exception message.
    		showPublisher();
    	} catch (Throwable e) {
    		error = e.getMessage();
    		e.printStackTrace();
    	}
  
    	// A Loader that is not ready shows the offline message instead of any error text.
    	if (!mLoader.isReady()) {
			Toast.makeText(this, R.string.server_alert_title_nouser,Toast.LENGTH_LONG).show();			
		} else if (error != null && error.length() > 0) {
			Toast.makeText(this, "Error: " + error,Toast.LENGTH_LONG).show();
		}
			
    	// The access-limit dialog appears at most once: status MAX becomes NOACCESS right after it
    	// is posted.
    	if (beInStart && Data.getInstance().getAccount().status.equals("MAX")) {
	    		// Build the dialog
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setTitle(getString(R.string.maxaccesserr_label));
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(R.string.maxaccesserr_message);
				builder.setCancelable(true);
	
				// Display the dialog
				actionHandler.postDelayed(new Runnable() {
					public void run() {
						AlertDialog alert = builder.create();
						alert.show();
					}
	
				}, 10);
	    	Data.getInstance().getAccount().status = "NOACCESS";
			
    	}
    	// beInStart stays true only while the status is ERROR, so a failed account check is
    	// retried on the next load.
    	if (!Data.getInstance().getAccount().status.equals("ERROR"))
    		beInStart = false;
    	
		/**
		 *  Server available: show unread RSS messages
		 * 
		 */
		
		if (mLoader.isReady() && hasRSSUnRead) {
			// Unread news opens 1 second later, and only when the Loader is ready; the flag is
			// then cleared, so the dialog is not shown again until a later RSS check finds unread
			// items.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						new RSSDialog(VerlagActivity.this).show(false);
					} catch (Throwable e) {
						Log.e("VerlagsActivity", "RSS: " + e.getMessage());
					}

				}
			}, 1000);
			hasRSSUnRead = false;
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After the settings or account screens, the mode follows the login flag and the publisher
		// list is fetched again.
		if (requestCode == IntentKonfig) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			Log.d("VerlagsActivity","accountOK: " + prefs.getBoolean("userok", false));
			mode = prefs.getBoolean("userok", false) ? MODE_ABO : MODE_KIOSK;
			usecache = false;
			TaskStart();

		
		} else	if (requestCode == IntentMakeAbo) {
			// launch subscription options
			Intent i = new Intent();
			// After the subscription page, the account options open with focus on the login
			// section, and IntentKonfig reloads on return; offline only a toast is shown.
			i.setClass(this, AbonnementOptions.class);
			i.setAction("android.intent.action.VIEW");
			try {
				i.putExtra(
						"FOCUS",
						VerlagActivity.this.getString(VerlagActivity.this
								.getResources().getIdentifier("Anmeldedaten",
										"string",
										VerlagActivity.this.getPackageName())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (!CheckInternet.testOnlineOrDie(this, false)) {
				Toast.makeText(this, R.string.server_alert_title_nouser,Toast.LENGTH_LONG).show();
			} else {
				startActivityForResult(i, IntentKonfig);
			}
	
		} else if (requestCode == IntentPublication) {
			// While search results are shown, nothing is reopened. Otherwise the busy flag is
			// cleared and any open edition dialog is closed.
			if (!beInSuche) {
				mLoadPublication = false;
				if (mLoadEdition != null) {
					try {
						mLoadEdition.dismiss();
					} catch (Throwable e) {
						// Ignore this
					}
					try {
						mLoadEdition = null;
					} catch (Throwable e) {
						// Ignore this
					}
				}

				PublicationList.Publication aPublication = Data.getInstance().getAusgabe();
				int lenEditions = aPublication != null && aPublication.getEditions() != null ? aPublication.getEditions().size() : 0;
				// After the reader closes, the edition chooser reopens when the current
				// publication has more than one edition.
				if (aPublication != null && lenEditions > 1) {
					// Auswahlbutton einblenden
					showEditions(mView, aPublication, 0);
				} else if (mActivePublication != null && lenEditions > 1) {
					try {
						showPublications(mView, mActivePublication, 0);
					} catch (Throwable e) {
						// Ignore this
					}
				}
			}
		}
	}
	
	/**
	 * Called from PublicationListTask.doInBackground, so it runs off the main thread. It loads the
	 * publisher's publications for the current user and then returns either the test filter's
	 * selection or the plain selection.
	 */
	protected ArrayList<String> getListOfPublications(PublicationList pub) {
		long beg = System.currentTimeMillis();
		PreferenceManager.getDefaultSharedPreferences(this);
		/**
		 * setup Publications (Editions)
		 * 
		 */
		Loader.getPublicationList(Data.getInstance().getAccount().user, pub);
		final boolean isTestPublisher = pub.getBid().equals(getString(R.string.testpublication_bid));

		ArrayList<String> testAuswahl;
		if (isTestPublisher
				&& mFilterTestPublication != null
				&& mFilterTestPublication
						.length() > 0) {
			/**
			 * Test for test publication
			 * 
			 */
			
			testAuswahl = pub
					.getTestAuswahl(
							mFilterTestPublication);

		} else {
			Log.d("UserList", "getPublications done " + (System.currentTimeMillis() - beg) + " ms ");
			testAuswahl = pub
					.getAuswahl();
		}
		
		return testAuswahl;
	}
	/**
	 * darf KIOSK-Button angezeigt werden?
	 */
	protected boolean hasBilling() {
		// Returning false removes the Kiosk menu item, makes showPublications ask a user without a
		// login to log in or subscribe, and makes NoDrawingExecute reset the mode from the login
		// flag.
		return false;
	}
	
	
	/**
	 * Lists search hits. getView builds a new SearchEntryView for every position and ignores
	 * convertView.
	 */
	public static class MyArrayAdapter extends BaseAdapter {

		private List<SearchParser.SearchItem> mItems = new ArrayList<>();
		private Context mContext;

		public MyArrayAdapter(Context context, ArrayList<SearchParser.SearchItem> items) {
			mContext = context;
			mItems = items;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			SearchParser.SearchItem entry = mItems.get(position);
			// Headers appear only at the start of each run of hits from the same publisher,
			// publication and date. Example: hits A p2, A p5, B p1 show headers on the first and
			// third rows. Only neighbouring hits are grouped.
			SearchEntryView btv = new SearchEntryView(mContext, entry);

			// hide the header when the previous hit is from the same edition
			if (position > 0 && mItems.get(position - 1).bid.equals(entry.bid)
							&& mItems.get(position - 1).oid.equals(entry.oid)
							&& mItems.get(position - 1).datetime.equals(entry.datetime)) {
				btv.hideHeader();
			} else {
				btv.setNameText(entry.datetime+" "+entry.oidname);
			}
			return btv;
		}
	}
	
	public static class SearchEntryView extends LinearLayout {

		private TextView mName;
		private TextView mNumber;

		public SearchEntryView(Context context, SearchParser.SearchItem entry) {
			super(context);

			// Header and hit text are stacked vertically, both inflated straight into this view.
			this.setOrientation(VERTICAL);

			LayoutInflater inflater = LayoutInflater.from(context);

			/**
			 * Inflating
			 */
			
			inflater.inflate(R.layout.sucheheader, this);
			mName = (TextView) findViewById(R.id.sucheheader);
			inflater.inflate(R.layout.sucheitem, this);
			mNumber = (TextView) findViewById(R.id.sucheitem);
			mName.setText(entry.datetime+" "+entry.oidname);
			String data = entry.data;
			// Hit text longer than 60 characters is cut. Example: 100 characters become the first
			// 60 followed by "...". Null text stays null.
			if (data != null && data.length() > 60) {
				data = data.substring(0, 60) + "...";
			}
			// The bold first line names the page number and page title of the hit, followed by a
			// blank line and the text excerpt.
			mNumber.setText(Html.fromHtml("<b>Seite "+entry.pno+", "+entry.ptitle+"</b><br><br>"+data));
		}

		public String getNameText() {
			return mName.getText().toString();
		}

		public String getNumberText() {
			return mNumber.getText().toString();
		}

		public void setNameText(String name) {
			mName.setText(name);
		}

		public void setNumberText(String number) {
			mNumber.setText(number);
		}

		public void hideHeader() {
			mName.setVisibility(TextView.GONE);
		}
	}

	/**
	 * Runs a search and shows the hits in the dialog's SucheView. Empty input does nothing, input
	 * shorter than the minimum length shows an alert, and being offline shows another alert.
	 */
	public void doMySearch(final String bid, final String oid, final String in, final Dialog dialog) {
		if (in == null || in.length() == 0)
			return;

		// The minimum length comes from search_minchar and is 4 when that is empty or not a
		// number. Example: "abc" with the default 4 only shows the alert.
		int maxlen = 4;
		try {
			if (getString(R.string.search_minchar).length() > 0)
			maxlen = Integer.parseInt(getString(R.string.search_minchar));
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		if (in.length() < maxlen) {
			// Build the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(
					VerlagActivity.this);
			builder.setTitle(getString(R.string.search_label));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.search_alert_min);
			builder.setCancelable(true).setPositiveButton(
					R.string.search_alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
						}
					});
			// Display the dialog
			AlertDialog alert = builder.create();
			// touch outside onClick or No, close the dialog
			alert.setCanceledOnTouchOutside(true);
			alert.show();

			return;
		}

		if (!CheckInternet.isOnline(this)) {
			// Build the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.search_label));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.search_alert_nolan);
			builder.setCancelable(true).setPositiveButton(
					R.string.search_alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							// Fenster beenden
						}
					});
			// Display the dialog
			AlertDialog alert = builder.create();
			// touch outside onClick or No, close the dialog
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		} else {
			AsyncTask<Void, Void, ArrayList<SearchParser.SearchItem>> searchTask = new AsyncTask<Void, Void, ArrayList<SearchParser.SearchItem>>() {
				Dialog progress = null;
				@Override
				protected void onPreExecute() {
				progress = VerlagActivity.this.getProgress(VerlagActivity.this);
				progress.show();
				}
				
				@Override
				protected ArrayList<SearchParser.SearchItem> doInBackground(Void... params) {
					// The server search is scoped by bid and oid; empty strings widen it, as in
					// the global search.
					return mLoader.searchGlobal(bid, oid, in);
				}
				
				public void execute() {
				super.execute();
				}
				
				@Override
				protected void onPostExecute(final ArrayList<SearchParser.SearchItem> erg) {
					try {
						progress.dismiss();
					} catch (Throwable e) {
						// Ignore this
					}
					 
					try {
						if (erg == null || erg.size() == 0) {
							// No hits shows a toast that ends with the query.
							actionHandler.postDelayed(new Runnable() {
								public void run() {
									Toast.makeText(getBaseContext(),
											getString(R.string.find_nothing) + in,
											Toast.LENGTH_LONG).show();
								}
			
							}, 10);
							return;
						}
						SharedPreferences prefs;
						
						prefs = PreferenceManager.getDefaultSharedPreferences(VerlagActivity.this);
						
						View base = dialog.findViewById(R.id.BaseView);
						if (base != null) {
							base.setVisibility(View.GONE);
						}
						
						// beInSuche keeps onActivityResult from reopening a chooser over the
						// results after the reader returns.
						beInSuche = true;
						
						ListView text = (ListView) dialog.findViewById(R.id.SucheView);
						text.setVisibility(View.VISIBLE);
						
						text.setAdapter(new MyArrayAdapter(VerlagActivity.this,	erg));
						
						/**
						 *  a click opens the edition of the search hit
						 * 
						 */
						
						final ArrayList<SearchParser.SearchItem> suchliste = erg;		
						text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								final SearchParser.SearchItem loc = suchliste.get(position);
								AsyncTask<Void, Void, PublicationList.Publication> pubTask = new AsyncTask<Void, Void, PublicationList.Publication>() {
									@Override
									protected PublicationList.Publication doInBackground(Void... params) {
										PublicationList.Publication ausgabe = null;
										// With both bid and oid the dialog already belongs to the
										// current publication, so Data's current one is used.
										// Without a bid, the publisher is looked up by the hit's
										// bid and made current. Then its publications and the
										// hit's releases are loaded on the background thread.
										if (bid.length() > 0 && oid.length() > 0) {
											ausgabe = Data.getInstance().getAusgabe();
										} else {
											if (bid.length() == 0) {
												ArrayList<PublicationList> mPublicationList = Data.getInstance().getPublicationList();
												int len = mPublicationList != null ? mPublicationList.size() : 0;
												for (int i = 0; i < len; i++) {
													PublicationList pub = mPublicationList.get(i);
													if (pub.getBid().equals(loc.bid)) {
														mActivePublication = pub;
														Data.getInstance().setVerlag(pub);
														System.out.println("found: " + loc.bidname + ":" + pub.getBid());
														break;
													}
												}
											}
											if (Data.getInstance().getVerlag() != null) {
												Loader.getPublicationList(Data.getInstance().getAccount().user, Data.getInstance().getVerlag());
												// The publication is matched by the hit's oid name,
												// and its releases are loaded for the hit's oid.
												PublicationList.Publication mPublication = Data.getInstance().getVerlag().find(loc.oidname);
												Data.getInstance().setAusgabe(mPublication);
												System.out.println("found: " + loc.oidname + ":"
														+ (mPublication != null ? mPublication.getOid() : "null"));
												if (mPublication != null)
													Loader.getReleaseList(mPublication.getEditions(), loc.oid);
												ausgabe = Data.getInstance().getAusgabe();
											}
										}
										return ausgabe;
									}
									@Override
									protected void onPostExecute(final PublicationList.Publication mPublication) {
										if (mPublication != null) {
											PublicationList.Edition x = null;
											int lenEditions = mPublication != null && mPublication.getEditions() != null ? mPublication.getEditions().size() : 0;
											for (int i = 0; i < lenEditions; i++) {
												PublicationList.Edition act = mPublication.getEditions().get(i);
												// The edition is matched by its date string against
												// the hit's datetime.
												if (act.getDatumString().equals(loc.datetime)) {
													x = act;
													break;
												}
											}
											if (x != null) {
												Log.i("VerlagActivity", "found: " + loc.lid
														+ ":" + loc.reference);
												// Opens the hit's page and article. Example: pno "7"
												// opens page 7, which setEdition sends as PAGE 6; an
												// empty pno means page 1.
												setEdition(Data.getInstance().getAusgabe(), x,
														false, Integer
																.parseInt(loc.pno
																		.length() > 0 ? loc.pno
																		: "1"),
														loc.reference);
											} else {
												Toast.makeText(getBaseContext(),
														loc.datetime + " nicht gefunden",
														Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(
													getBaseContext(),
													"Publikation: " + loc.oidname
															+ " nicht gefunden",
													Toast.LENGTH_LONG).show();
										}
									}
			
									public void execute() {
										super.execute();
										}
								};
								pubTask.execute();
							}
						});
					} catch (Throwable e) {
						Toast.makeText(getBaseContext(), "Fehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			};
			searchTask.execute();
		}
	}
	
	/**
	 * Builds one chooser row for an edition. Download and buy controls are hidden, and a tap on
	 * the image or on the read icon opens the edition at page 1.
	 */
	protected TableRow setupEditionRow(final PublicationList.Edition x, int pos, final PublicationList.Publication mPublication, TableLayout parent, final Dialog dialog, final View content) {
		
		View child = getLayoutInflater().inflate(R.layout.editionelement, parent, false);
		TableRow aRow = (TableRow) child.findViewById(R.id.editionrow);
		ImageView aView = (ImageView) child.findViewById(R.id.rowimageView);
		TextView cView = (TextView) child.findViewById(R.id.rowtextView);
		ImageView bView = (ImageView) child.findViewById(R.id.rowweiter);
		
		// Every row after the first gets the smaller read icon.
		if (pos > 0 && bView != null) { 
			try {
				bView.setImageResource(R.drawable.lesenklein);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		ImageView download = (ImageView) child.findViewById(R.id.download);
		if (download != null) {
			download.setVisibility(ImageView.GONE);
		}

		// Tags the edition with its publication's ident before the image loader and setEdition use
		// it.
		x.setPublication(mPublication.getIdent());
		
		Button kaufen = (Button) child.findViewById(R.id.kaufen);
		if (kaufen != null) {
			kaufen.setVisibility(Button.GONE);
		}
		
		ImageCacheLoader.getInstance().globalLoadImage(x, aView, download, new Rect(0,0,0,0));

		cView.setText(x.getAnzeige());
		if (bView != null) {
			bView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						setEdition(mPublication, x, false, 1, null);
					} catch (Exception e) {
						Toast.makeText(VerlagActivity.this,"Error " + e.getMessage(), Toast.LENGTH_LONG).show();
					}							
				}
			});
		}				
		aView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					setEdition(mPublication, x, false, 1, null);
				} catch (Exception e) {
					Toast.makeText(VerlagActivity.this,"Error " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		return aRow;
	}
	/**
	 * Keeps a reference to the activity it was built for. Message 1 is consumed with no action;
	 * all others go to the default Handler handling.
	 */
	public static class ReadyHandler extends Handler {
		private VerlagActivity act = null;
		
        public ReadyHandler(VerlagActivity which) {
			super();
			act = which;
		}

		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                	break;
                default:
                	super.handleMessage(msg);
             }
        }
    };

	/**
	 * Loads a publisher's publications behind a progress dialog. Then it either reports none,
	 * opens the single one, or shows a list dialog, with an optional direct entry for the last
	 * publication used.
	 */
	private static class PublicationListTask extends AsyncTask<String, Void, Boolean> {
		
		private PublicationList pub = null;
		private VerlagActivity me = null;
		private Dialog progress = null;
		private ArrayList<String> publikationen = null;
		private View arg0 = null;
		
		/**
		 * The constructor sets Data's current publisher at once, on the calling thread, before the
		 * task starts.
		 */
		public PublicationListTask(final VerlagActivity act, PublicationList publisher, View view) {
			pub = publisher;
			me = act;
			arg0 = view;
			 /**
			  * setup the publication
			  * 
			  */
			Data.getInstance().setVerlag(pub);
		}
		
        @Override
        protected void onPreExecute() {
            progress = me.getProgress(me);
            progress.show();
        }
        
		@Override protected Boolean doInBackground(final String... args) {
			// The busy flag is set from the background thread for the time of the load and cleared
			// again in onPostExecute.
			me.mLoadPublication = true;
			publikationen = me.getListOfPublications(pub);
			return true;
		};
		
		@Override protected void onPostExecute(final Boolean ok) {
			try {
				me.mLoadPublication = false;
				final VerlagActivity me = this.me;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(me);
				
				// No publications: a toast, the slot animations are cleared, and the task returns.
				if (publikationen.size() == 0) {
					try {
						progress.dismiss();
					} catch (Throwable e) {
						// Ignore this
					}
					Toast.makeText(me, me.getString(R.string.missing_Objects),Toast.LENGTH_LONG).show();
					me.unSelect();
					me.mLoadPublication = false;
					return;
				} else
					if (publikationen.size() == 1) {
						try {
							progress.dismiss();
						} catch (Throwable e) {
							// Ignore this
						}
						// A single publication skips the list and goes straight to showEditions,
						// posted 10 ms later.
						me.actionHandler.postDelayed(new Runnable() {
							public void run() {
								me.showEditions(arg0,
										pub.find(publikationen.get(0)), 0);
							}
						}, 10);
						me.mLoadPublication = false;
						return;
					}
		
				final Dialog dialog = new Dialog(progress.getContext());
				String publication = "";
				String direct = "";
				final String directAusgabe;

				String lastausgabe = "";
				// The literal "KIOSK" is the same interned instance as MODE_KIOSK, so this
				// reference comparison works. The direct entry is offered only outside KIOSK, for
				// other publishers than the test one, and with a user name.
				if (me.mode != "KIOSK" && !pub.getBid().equals(me.getString(R.string.testpublication_bid))
						&& Data.getInstance().getAccount().user.length() > 0) {
					lastausgabe = prefs.getString("lastpublication_" + pub.getBid(), "");
					Log.d("User", pub.getBid() + " last: " + lastausgabe);

					for (int i = 0, len = publikationen.size(); i < len; i++) {
						publication = publikationen.get(i);
						if (lastausgabe.length() > 0) {
							if (publication.equals(lastausgabe)) {
								direct = me.getString(R.string.direct_object) + lastausgabe;
								// When the last publication used for this bid is in the list, a
								// prefixed copy is put first. Example: [A, B, C] with last B
								// becomes [prefix+B, A, B, C].
								publikationen.add(0, direct);
								break;
							}
						}
					}
				}

				final String directSelection = direct;
				directAusgabe = lastausgabe;

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.publikation);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);

				View content = dialog.findViewById(R.id.widget01);

				DisplayMetrics metrics = new DisplayMetrics();
				me.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = Globals.isTablet() ? metrics.widthPixels > metrics.heightPixels ? 4 * metrics.heightPixels / 5 : 4 * metrics.widthPixels / 5 : 4 * metrics.widthPixels / 5;
				// Unlike the edition dialog, the height here is always two thirds of the screen
				// height.
				lp.height = 2 *  metrics.heightPixels / 3;
				dialog.getWindow().setAttributes(lp);
			
				// Search in this dialog is scoped to the publisher's bid only.
				me.setupSearchView(dialog, pub.getBid(), "", false, false);

				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.getWindow().setGravity(Gravity.CENTER);

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						me.mLoadPublication = false;
					}
				});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						me.mLoadPublication = false;
					}
				});

				ListView text = (ListView) dialog.findViewById(R.id.BaseView);
				PublicationAdapter adapter = new PublicationAdapter(me, R.layout.publicationitem,publikationen);
		
				text.setAdapter(adapter);
				text.setClickable(true);
				text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						final int fPosition = position;
						// A click clears the busy flag, shows a wait dialog and closes the list.
						// The work is posted 100 ms later, so the wait dialog appears before the
						// main thread loads releases.
						me.mLoadPublication = false;
						/**
						 *  Build the dialog for progress
						 */
						
						AlertDialog.Builder builder = new AlertDialog.Builder(me);
						builder.setTitle("Bitte warten");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("Lade Ausgaben");
						builder.setCancelable(true);
						final AlertDialog myProgressDialog = builder.create();
						// touch outside onClick or No, close the dialog
						myProgressDialog.setCanceledOnTouchOutside(true);
						// Display the dialog
						myProgressDialog.show();
						try {
							dialog.dismiss();
						} catch (Throwable e) {
							// Ignore this
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// The direct entry opens the stored publication's first edition at
								// once; any other entry opens the edition chooser through
								// showEditions.
								if (publikationen.get(fPosition).equals(directSelection)) {
									PublicationList.Publication mItem = pub.find(directAusgabe);
									if (mItem != null) {
										Data.getInstance().setAusgabe(mItem);
										Loader.getReleaseList(mItem.getEditions(), mItem.getOid());
										int lenEditions = 0;
										lenEditions = mItem.getEditions() != null ? mItem.getEditions().size() : 0;
										if (lenEditions > 0) {
											me.setEdition(mItem, mItem.getEditions().get(0), false, 1, null);
										} else {
											try {
												myProgressDialog.dismiss();
											} catch (Throwable e) {
												// Ignore this
											}
											try {
												Toast.makeText(me,R.string.direct_errmessage,Toast.LENGTH_SHORT).show();
											} catch (Throwable e) {
												// Ignore this
											}
											return;
										}
									}
								} else {
									PublicationList.Publication mItem = pub.find(publikationen.get(fPosition));
									me.showEditions(arg0, mItem, 0);
								}

								try {
									myProgressDialog.dismiss();
								} catch (Throwable e) {
									// Ignore this
								}
							}
						}, 100);

					}
				});

				dialog.show();
				return;
			} catch (Throwable e) {
				me.mLoadPublication = false;
				e.printStackTrace();
			} finally {
				// The finally block dismisses the progress dialog on every exit from the try,
				// including the early returns; a second dismiss is caught.
				if (progress != null) {
					try {
						progress.dismiss();
					} catch (Throwable e) {
						// Ignore this
					}
					return;
				}
			}

		}

		// Ein Array von Strings dient zur Anzeige 
		public class PublicationAdapter extends ArrayAdapter<String> {
			
			/**
			 * context must be an Activity, because getView casts it to get a layout inflater.
			 */
			Context context; 
			int layoutResourceId;    
			ArrayList<String> data = null;
			
			public PublicationAdapter(Context context, int layoutResourceId, ArrayList<String> publikationen) {
				super(context, layoutResourceId, publikationen);
				this.layoutResourceId =  layoutResourceId;
		        this.context = context;
		        data = publikationen;

			}
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        TextView holder = null;
		        View row = convertView;
		   
		        // Holder pattern: the name TextView is stored in the row's tag, so recycled rows
		        // skip findViewById.
		        if(row == null) {
		            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		            row = inflater.inflate(layoutResourceId, parent, false);
		            holder = (TextView) row.findViewById(R.id.name);
		            row.setTag(holder);               
		        } else holder = (TextView)row.getTag();
		        
		        holder.setText(data.get(position));
		        // Entries that start with the direct prefix are shown bold italic and all others
		        // bold; the typeface is set on every call because rows are recycled.
		        if (data.get(position).startsWith(me.getString(R.string.direct_object))) {
		        	holder.setTypeface(Typeface
		        			.defaultFromStyle(Typeface.BOLD_ITALIC)
		        			, Typeface.BOLD_ITALIC);
		        } else {
		        	holder.setTypeface(
		                    Typeface.defaultFromStyle(Typeface.BOLD)
		        			, Typeface.BOLD);

		        }
		        return row;        
		    } 
		
		 }

		
	};

	
}
