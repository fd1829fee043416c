/*
 * Abstract base screen for paging through an issue. It wires up the page-picker, section and
 * search controls, the options and context menus, and the search, section and offline-download
 * dialogs that subclasses share. Navigation always ends in selectPage, which subclasses override
 * to show the chosen page. The page list itself is read from the Data singleton, and fetched
 * resources come from mLoader. A search runs as a background AsyncTask over the loader and lists
 * its hits in MyArrayAdapter; tapping a hit starts a SearchTask that waits for the page list,
 * selects the page and opens the matching article. Many UI actions are posted through
 * actionHandler with a 10 ms delay, so they run outside the current event or dialog callback.
 */
package de.galvaza.android.Activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PageList.Link;
import de.galvaza.android.digipaper.beans.PageList.Page;
import de.galvaza.android.digipaper.beans.PageList.PageElem;
import de.galvaza.android.digipaper.beans.PublicationList.Edition;
import de.galvaza.android.digipaper.util.CacheController;
import de.galvaza.android.digipaper.util.CheckInternet;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.ImageCacheLoader;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.android.digipaper.util.Loader.RessourceLoc;
import de.galvaza.android.digipaper.util.LocalLoader;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public abstract class BasePageActivity extends BaseActivity {
	
	/**
	 * Request code for PageSelect. onActivityResult only reacts to this code, and it reads the
	 * chosen page from the result code.
	 */
	protected final static int IntentSelectPage	= 0;
	protected final static int IntentKonfig		= 1;
	/**
	 * Shared loader used for search, section lists and PDF paths. It is also handed to PageSelect,
	 * the article view and the platform search through intent extras or a bundle, which is why it
	 * must be serializable.
	 */
	protected Loader mLoader = new Loader();
	/**
	 * Handler bound to the thread that creates the activity, which is the main thread, so posted
	 * runnables may touch views.
	 */
	protected Handler actionHandler = new Handler();

	protected EditText mSuche = null; 
	/**
	 * Progress dialog shown by startAuswahl while the page picker starts. It is null when none is
	 * showing or after a failure.
	 */
	protected Dialog progress = null;
	/**
	 * Non-null while a SearchTask is running. The search result list refuses to start a second
	 * task until onPostExecute resets this field.
	 */
	protected SearchTask searchTask = null;
	/**
	 * Search menu item from onCreateOptionsMenu, kept so the result dialog can collapse its action
	 * view on dismiss. It stays null before Honeycomb.
	 */
	protected MenuItem gSearchView = null;
	
	/**
	 * Hooks up the page-picker button, the section button and the inline search field when the
	 * layout has them. Each lookup may return null, so each control is optional. The method ends
	 * by processing the launch intent, in case the activity was started as a search.
	 */
	public void postCreate(Bundle savedInstanceState) {

		ImageView mAuswahl = (ImageButton)findViewById(R.id.seiten);
		if (mAuswahl!=null)
			mAuswahl.setOnClickListener(new OnClickListener() {
	            public void onClick(View arg0) {
	            	try {
	            		startAuswahl();
	            	}
	            	catch (Exception e) {
	            		// Any failure while opening the picker is shown as a toast instead of
	            		// reaching the click dispatcher.
	            		Toast.makeText(BasePageActivity.this, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();
					}
	            }
	        });

		ImageView mRessorts = (ImageButton)findViewById(R.id.ressort);
		if (mRessorts!=null)
			mRessorts.setOnClickListener(new OnClickListener() {
	            public void onClick(View arg0) {
	            	try {
	            		performRessort();
	            	}
	            	catch (Exception e) {
	            		Toast.makeText(BasePageActivity.this, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();
					}
	            }
			});

		mSuche = (EditText)findViewById(R.id.suche);
		if (mSuche!=null) {
			mSuche.setOnKeyListener( new OnKeyListener() {
				public boolean onKey( View v, int keyCode, KeyEvent event ) {
					boolean ret = false;
					// Only the key-down of Enter triggers a search, so the key-up does not start a
					// second one. Other keys return false and reach the field normally.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						// The text is read now, at key time. The search runs 10 ms later on
						// actionHandler, outside the key callback. The null list makes
						// performSuche show the hits in its own dialog.
						final String item = mSuche.getText().toString();
						actionHandler.postDelayed(new Runnable() {
				            public void run() {
								performSuche(item,null);
				            }
						},10);
						ret = true;
					}
					return ret;
				}
			});
		}

        handleSearchQuery(getIntent());
	}


    /**
     * From Honeycomb on, the find item becomes an always-visible, collapsible action view. When
     * that view is the app's own SearchView, it is set up with this activity and the item. Older
     * devices keep a plain menu item that opens searchV11 instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.page, menu);

        try 
        {
        	if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) 
        	{
        		MenuItem view = menu.findItem(R.id.find);
        		gSearchView = view;
        		View searchView =null;
        		try {
        			// An IllegalArgumentException, or any other throwable here, falls back to
        			// MenuItemCompat to fetch the action view.
        			view.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        			searchView = view.getActionView();
        		}
        		catch (java.lang.IllegalArgumentException xc) {
    				searchView = MenuItemCompat.getActionView(view);
        		}
        		catch (Throwable xc) {
    				searchView = MenuItemCompat.getActionView(view);
        		}
        		if (searchView!=null && searchView instanceof de.galvaza.android.digipaper.view.SearchView)
        			((de.galvaza.android.digipaper.view.SearchView)searchView).setup(this,view);
        	}
        } 
        catch (NoClassDefFoundError e) {
    		Log.d("SearchView", "SearchView not found");
		}
        catch (Throwable e) {
        	System.err.println("SearchView: "+e.getMessage());
        	e.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }	
	
	/**
	 * Dispatches menu commands. Only unknown ids reach the superclass, and every handled id
	 * returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem Item) {
		boolean ret = true;

		if (Item.getItemId() == R.id.auswahl)
			startAuswahl();	
		else
		if (Item.getItemId() == R.id.ressort)
			performRessort();	
		else
		if (Item.getItemId() == R.id.find) {
			// From Honeycomb on, the find item is served by its action view, so this branch does
			// nothing there but still returns true.
			if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB) 
				try {
					searchV11();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		else
		if (Item.getItemId() == R.id.lokaledaten)
			performDownload();
		else
		if (Item.getItemId() == R.id.pdf) {
					
				Intent pdfintent = new Intent(android.content.Intent.ACTION_VIEW);   
				try {
					// Opens the PDF of the current page from Data in an external viewer. A missing
					// path or a missing viewer only prints a stack trace.
					String path = mLoader.getPDFPath(Data.getInstance().getPage());
					pdfintent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
					startActivity(pdfintent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		else 
			if (Item.getItemId() == android.R.id.home) {
				// Home relaunches the app's launch activity with CLEAR_TOP, so an existing
				// instance in the task comes forward and the activities above it are finished.
				Intent intent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
			}
			else
			ret = super.onOptionsItemSelected(Item);
		return ret;
	}
	
	/**
	 * Pre-Honeycomb search dialog built from the edition layout. Its title is changed to the
	 * search label, its base view is hidden, and a search row is inflated into frameLayout1. The
	 * SucheView list of this dialog is handed to performSuche, so hits appear inside the same
	 * dialog rather than a new one.
	 */
	private void searchV11() {
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.edition);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

        DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = 4*metrics.widthPixels / 5; // four fifths of the display
		lp.height = metrics.heightPixels;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView aTextView = (TextView)dialog.findViewById(R.id.title);
        if (aTextView!=null)
        	aTextView.setText(R.string.search_label);
        
		View base = dialog.findViewById(R.id.BaseView);
		if (base!=null)
			base.setVisibility(View.GONE);

		LinearLayout layout1 = (LinearLayout)dialog.findViewById(R.id.frameLayout1);	
		LayoutInflater inflater = dialog.getLayoutInflater();
		// Inflated with attachToRoot false and added afterwards, so the layout params come from
		// layout1 while the view is added exactly once.
		View subview = inflater.inflate(R.layout.search,layout1,false);
		final EditText search = (EditText)subview.findViewById(R.id.search);
		ImageView stop = (ImageView)subview.findViewById(R.id.stop);
		ImageView start = (ImageView)subview.findViewById(R.id.start);
		final ListView text = (ListView)dialog.findViewById(R.id.SucheView);
		layout1.addView(subview);

		
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					dialog.dismiss();
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					performSuche(search.getText().toString(),text);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {        	
		    @Override        	
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Both the send and the search IME actions start the search; other actions are
		        // left to the field.
		        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	performSuche(v.getText().toString(),text);
		            handled = true;
		        }
		        return handled;
		    }
		});

		dialog.show();
	}
	
	/**
	 * Adds page and section entries to every context menu. Their actions are posted 10 ms later so
	 * they run outside the menu callback.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuItem a;
		a = menu.add("Seiten");
		a.setIcon(R.drawable.seitenuebersicht);
		a.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem arg0) {
            	actionHandler.postDelayed(new Runnable() {
                    public void run() {
                		startAuswahl();	
                    }
            	},10);
				return true;
			}
		});
		a = menu.add("Ressorts");
		a.setIcon(R.drawable.ressortuebersicht);
		a.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem arg0) {
            	actionHandler.postDelayed(new Runnable() {
                    public void run() {
                		performRessort();	
                    }
            	},10);
				return true;
			}
		});
	}
	
	/**
	 * The auswahl id opens PageSelect directly, without the progress dialog that startAuswahl
	 * shows. The ressort id opens the section dialog.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    if (item.getItemId() == R.id.auswahl) {
			Intent myIntent = new Intent(this, PageSelect.class);
			myIntent.putExtra("LOADER", mLoader);
			startActivityForResult(myIntent, BasePageActivity.IntentSelectPage);
	    } else if (item.getItemId() == R.id.ressort) 
    		performRessort();	
	    else ret = super.onContextItemSelected(item);
	    return ret;
	}
	
	/**
	 * Jumps to the page named by a section entry. item.page is a one-based page number, so "3"
	 * selects index 2 of the page list, and that page is stored in Data before selectPage runs.
	 * Only a non-numeric page is caught here.
	 */
	public void selectRessort(final RessourceLoc item) {
		try {
			PageList mPageList = Data.getInstance().getPages();
			int pageno =  Integer.parseInt(item.page);
			final Page actPage = mPageList.getPages().get(pageno-1);
			if (actPage!=null) {
				Data.getInstance().setPage(actPage);
        		selectPage(actPage);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens PageSelect for a result, passing the shared loader. The progress dialog is dismissed
	 * in finally right after startActivityForResult returns, since that call does not wait for the
	 * picker. On failure the catch dismisses and clears it, so finally skips it, and the error is
	 * toasted.
	 */
	public void startAuswahl() {
		progress = getProgress(BasePageActivity.this);
		progress.show();
		try {
			Intent myIntent = new Intent(BasePageActivity.this, PageSelect.class);
			myIntent.putExtra("LOADER", mLoader);
			startActivityForResult(myIntent, BasePageActivity.IntentSelectPage);
		}
		catch (Throwable e) {
			if (progress!=null)
				try {progress.dismiss();} catch (Throwable ee) {}
			progress = null;
		    Toast.makeText(BasePageActivity.this, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();
		}
		finally {
			if (progress!=null)
				try {progress.dismiss();} catch (Throwable e) {}
		}
	}
	
	/**
	 * Hook that subclasses override to show a page. Every navigation path in this class ends in
	 * this call, and the base version does nothing.
	 */
	protected void selectPage(Page actPage) {
	}
	/**
	 * The page picker returns its choice as the result code, which is used directly as a
	 * zero-based index: code 4 selects the fifth page. An index outside the list throws and
	 * becomes an error toast. selectPage is posted 10 ms later so it runs outside this callback.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == IntentSelectPage) {
		 try {
			PageList mPageList = Data.getInstance().getPages();
			final Page newPage = mPageList.getPages().get(resultCode);
			actionHandler.postDelayed(new Runnable() {
	            public void run() {
	                long beg = System.currentTimeMillis();
	        		selectPage(newPage);
	                System.out.println("onCreate done: "+(System.currentTimeMillis()-beg)/1000+"ms");
	            }
			},10);
		}
		 catch (Throwable e) {
		    Toast.makeText(getBaseContext(),"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		    e.printStackTrace();
		 }
      }
    }
	
	
	/**
	 * Such Dialog
	 */
	public void performSuche(String in, ListView list_) {
		// Runs a full-text search for in; null or empty input does nothing. The minimum length
		// comes from the search_minchar string and stays 4 when that string is empty or not a
		// number. With a minimum of 4, "Bus" gets the too-short alert while "Bahn" is searched.
		if (in!=null && in.length()!=0) {
			int maxlen = 4;
			try {
				if (getString(R.string.search_minchar).length()>0)
					maxlen = Integer.parseInt(getString(R.string.search_minchar));
			} catch (Throwable e1) {e1.printStackTrace();}
			if (in.length()<maxlen) {
				Builder builder = new AlertDialog.Builder(BasePageActivity.this);
				builder.setTitle(getString(R.string.search_label));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.search_alert_min);
				builder.setCancelable(true).setPositiveButton(R.string.search_alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			else {
				// Online searches use the shared loader. When offline with the LocalSearch feature
				// on, a newly set-up LocalLoader is used instead. When offline without that
				// feature, an alert is shown and no search runs.
				Loader myLoader = mLoader;
				if (Globals.hasFeature("LocalSearch") && !CheckInternet.isOnline(BasePageActivity.this)) {
					myLoader = new LocalLoader();
					((LocalLoader)myLoader).setup("", "");
				}
				else
					if (!CheckInternet.isOnline(BasePageActivity.this)) {
						Builder builder = new AlertDialog.Builder(BasePageActivity.this);
						builder.setTitle(getString(R.string.search_label));
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setMessage(R.string.search_alert_nolan);
						builder.setCancelable(true).setPositiveButton(R.string.search_alert_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						AlertDialog alert = builder.create();
						alert.setCanceledOnTouchOutside(true);
						alert.show();
						return;
					}
  				getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				
				// Final copy so the background task can use whichever loader was chosen above.
				final Loader actLoader = myLoader;
				// Shows a progress dialog, runs the search off the main thread, then lists the
				// hits. With list_ null, the hits go into a new right-aligned dialog whose
				// dismissal collapses the search action view. Otherwise they go into the given
				// list, which is made visible.
				AsyncTask<Void,Void,ArrayList<RessourceLoc>> dosearchTask = new AsyncTask<Void, Void, ArrayList<RessourceLoc>>() {
					Dialog	progress = null;
					@Override
					protected void onPreExecute() {
						progress = getProgress(BasePageActivity.this);
						progress.show();
					};
			
					@Override
					protected ArrayList<RessourceLoc> doInBackground(Void... params) {
						return actLoader.search(in);
					}
					
					public void execute() {
						super.execute(new Void[0]);
					}
					@Override
					protected void onPostExecute(final ArrayList<RessourceLoc> erg) {
						try {progress.dismiss();} catch (Throwable een) {}
						// No hits, including a null result, produce a toast with the query
						// appended to the find_nothing text.
						if (erg==null || erg.size()==0) {
							actionHandler.postDelayed(new Runnable() {
								public void run() {
							        Toast.makeText(getBaseContext(), getString(R.string.find_nothing)+in, Toast.LENGTH_LONG).show();
								}
							},10);
						} else {
							Dialog dialog=null;
							final ListView text;
							if (list_==null) {
								dialog = new Dialog(BasePageActivity.this,R.style.Theme_ePressDialog);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.suche);
								dialog.setCancelable(true);
								dialog.setCanceledOnTouchOutside(true);
								WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
								lp.copyFrom(dialog.getWindow().getAttributes());
								lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
								lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
								dialog.getWindow().setAttributes(lp);
								dialog.getWindow().setGravity(Gravity.RIGHT);
		 				        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			 		    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			 						public void onDismiss(DialogInterface arg0) {
			 					        if (gSearchView!=null)
			 				        		gSearchView.collapseActionView();
			 						}
			 		    		});
		   				        text = (ListView)dialog.findViewById(R.id.suche);
							}
							else {
								text = list_;
								text.setVisibility(View.VISIBLE);
							}
	
			    			text.setAdapter(new MyArrayAdapter(BasePageActivity.this, erg));
			    			text.setOnItemClickListener(new OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											// Declared outside the try so the error log can name
											// the id that failed.
											String item = "";
											try {
												{
				        							RessourceLoc loc = erg.get(position);
													// replaceAll takes a regular expression, so ".xml"
													// matches any character followed by "xml"; for
													// "a12.xml" the result is "a12". The page number is
													// one-based in the hit and zero-based in SearchTask,
													// so page "5" becomes index 4.
													item = loc.id.replaceAll(".xml", "");
													// Only one SearchTask runs at a time; taps made
													// during a run get the busy toast.
													if (searchTask==null) {
														searchTask = new BasePageActivity.SearchTask(getBaseContext(), Integer.parseInt(loc.page)-1,item);
														searchTask.execute();
													}
													else 
														Toast.makeText(BasePageActivity.this, R.string.busy, Toast.LENGTH_SHORT).show();
												}
											} catch (Throwable e) {
												Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
												System.err.println(item+" : "+e.getMessage());
												e.printStackTrace();
											}
								}
			    			});	
							// Only a dialog created here is shown. A caller-supplied list belongs
							// to a dialog that is already open.
							if (dialog!=null)
								dialog.show();
						}
					}
				};
				dosearchTask.execute();
			}
		}
	}
	/**
	 * Opens a search hit once the page list is ready. doInBackground polls Data for the list.
	 * onPostExecute then selects the page and opens the first element whose text-mode URL contains
	 * the hit id.
	 */
	public class SearchTask extends AsyncTask<String,Void,Boolean> {
		private PageList mPageList = null;
		/**
		 * Zero-based index into the page list.
		 */
		private int page = 0;
        /**
         * Hit id without its xml suffix, matched against the element URLs.
         */
        private String item = "";
		private Context context = null;
		private Dialog myprogress = null;
		
		public SearchTask(Context context, int page, String item) {
			this.context = context;
			this.page = page;
			this.item = item;
		}
		
		@Override
		protected void onPreExecute() {
			myprogress = getProgress(BasePageActivity.this);
			myprogress.show();
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				final Page newPage = mPageList.getPages().get(page);
				selectPage(newPage);
				PageElem elem = null;
				for (int i=0; newPage.getElems()!=null && i<newPage.getElems().size(); i++) {
					final PageElem act = newPage.getElems().get(i);
					if (act.getTextModeUrl().indexOf(item)>=0 || act.getTextModeUrl().indexOf(URLEncoder.encode(item))>=0) {
						elem = act;
						break;
					}
				}
				final PageElem newElem = elem;
				if (newElem!=null) {
	                BasePageActivity.this.actionHandler.postDelayed(new Runnable() {
	 	                 public void run() {
								Data.getInstance().setElement(newElem);
								ArticleActivity.startIntent(PreferenceManager.getDefaultSharedPreferences(BasePageActivity.this),BasePageActivity.this, mLoader, newPage, newElem, false);
	 	                 }
					},10);
				} else {
					System.err.println(item+" :not found in PageList");
				}
			}
			catch (Throwable e) {
				Toast.makeText(getBaseContext(),getString(R.string.error), Toast.LENGTH_LONG).show();
				System.err.println(item+" : "+e.getMessage());
				e.printStackTrace();
			}
			finally {
				// Always clears searchTask, even after an error, so the next tap on a hit can
				// start a new task.
				if (myprogress!=null) {
					try { myprogress.dismiss();} catch (Throwable e) {}
					myprogress=null;
				}
				searchTask = null;
			}
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			mPageList = Data.getInstance().getPages();
			for (int i=0; i<100; i++) {
				if (mPageList==null || !mPageList.isReady()) {
					try {Thread.sleep(500);} catch (InterruptedException ie) {}
					mPageList = Data.getInstance().getPages();
					if (i%10==0) System.out.println("waiting for PageList...");
				} else
					break;
			}
			return mPageList!=null && mPageList.isReady();
		}
	};

	/**
	 * Shows the section picker in a top-right dialog, shifted down by lp.y. Sections come from the
	 * loader, and a page list built from Data lets the same list toggle between sections and
	 * pages. If section loading is empty or fails, the dialog is dismissed and an error toast is
	 * shown instead.
	 */
	private void performRessort() {
		final Dialog dialog = new Dialog(BasePageActivity.this,R.style.Theme_ePressDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ressortauswahl);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.y = 40;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
			}
		});
        
		ListView text = (ListView)dialog.findViewById(R.id.listView1);

		ArrayList<RessourceLoc> erg = null;
        try {
			erg = mLoader.getRessorts();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	
		if (erg==null || erg.size()==0) {
			try { dialog.dismiss();} catch (Throwable t) {}
			actionHandler.postDelayed(new Runnable() {
                public void run() {
			        Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
    		},10);
		}
        else
		{
			final ArrayList<RessourceLoc> ressortlist = erg;
	        try {
				PageList mPageList = Data.getInstance().getPages();
				// One entry per page, with its preview path and title. A page titled "#" is
				// labelled "Seite n" instead, so an untitled third page becomes "Seite 3" with
				// page "3".
				final ArrayList<RessourceLoc> seitenlist = new ArrayList<RessourceLoc>();
				for (int i=0; i<mPageList.getPages().size(); i++) {
					Page aPage = mPageList.getPages().get(i);
					RessourceLoc entry = new RessourceLoc(aPage.getVorschauPath(),aPage.getTitel().equals("#")?"Seite "+String.valueOf(i+1):aPage.getTitel(),String.valueOf(i+1));
					// page is the one-based number that the click handler converts back to an
					// index.
					entry.page = String.valueOf(i+1);
					seitenlist.add(entry);
				}

				final MyRessortAdapter adapter = new MyRessortAdapter(BasePageActivity.this, erg);
				final ImageView mSwitcher = (ImageView)dialog.findViewById(R.id.toggle);
				adapter.setImageSwicher(mSwitcher);
				final ImageView mSeiten = (ImageView)dialog.findViewById(R.id.seiten);
	    		text.setAdapter(adapter);
	   			text.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The dialog closes first and the page change is posted, so selectPage
						// runs outside the click callback.
						try {dialog.dismiss();} catch (Throwable een) {}
						final int pos = position;
						actionHandler.postDelayed(new Runnable() {
							public void run() {
								final RessourceLoc item;
								try {
									PageList mPageList = Data.getInstance().getPages();
									// isRessort picks the list the adapter is currently showing,
									// so position indexes the same list the user saw.
									item = adapter.isRessort?ressortlist.get(pos):seitenlist.get(pos);
									final Page newPage = mPageList.getPages().get(Integer.parseInt(item.page)-1);
									selectPage(newPage);
								} 
								catch (Throwable e) {
							        Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
									e.printStackTrace();
								}
							}
						},10);
					}
		        });
	   			
	   			// Toggles thumbnails in every entry view the adapter has created so far.
	   			mSwitcher.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						adapter.switchImages();
						adapter.notifyDataSetChanged();
					}
				});
	   			mSeiten.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The list is swapped before isRessort flips, so the flag names the list
						// now shown. The title and the toggle icon then follow the new state.
						if (adapter.isRessort) 
							adapter.setData(seitenlist);
						else adapter.setData(ressortlist);
						adapter.isRessort = !adapter.isRessort;
						adapter.notifyDataSetChanged();
						TextView tt = (TextView)dialog.findViewById(R.id.ressorttitle);
						if (tt!=null)
							tt.setText(adapter.isRessort?R.string.Ressorts : R.string.Seiten);
						mSeiten.setImageResource(adapter.isRessort ? R.drawable.seitentext : R.drawable.ressorttext);
					}
				});
	        	dialog.show();
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Adapter for the section dialog over one of two lists, swapped through setData. isRessort is
	 * public and is flipped by the dialog, which keeps it matched to the list. isImage is the
	 * thumbnail state applied to newly built views.
	 */
	static public class MyRessortAdapter extends BaseAdapter {
		private ImageView mSwitcher = null;
		private boolean isImage = false;
		public  boolean	isRessort = true;
		private ViewGroup parent = null;
		private List<RessourceLoc> mItems = new ArrayList<RessourceLoc>();
		/**
		 * Every view that getView creates is added here, so switchImages can also update the views
		 * already on screen.
		 */
		private List<RessortEntryView> mViews = new ArrayList<RessortEntryView>();
		private Context mContext;
		
		public MyRessortAdapter(Context context, ArrayList<RessourceLoc> items) {
			mContext = context;
			mItems = items;
		}
		
		public void setData(ArrayList<RessourceLoc> items) {
			mItems = items;
		}
		
		public void setImageSwicher(ImageView sw) {
			mSwitcher = sw;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * Flips the thumbnail state for all remembered views and updates the toggle icon.
		 * setImageSwicher must have been called first, since mSwitcher is used without a null
		 * check.
		 */
		public void switchImages() {
			isImage = !isImage;
			for (int i=0; i<mViews.size(); i++) {
				RessortEntryView item = mViews.get(i);
				item.showImage(isImage);
				item.invalidate();
			}
			mSwitcher.setImageResource(isImage? R.drawable.totext : R.drawable.toimage);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Builds a new entry view on every call without reusing convertView. It applies the
		 * current thumbnail state and remembers the view for switchImages.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RessortEntryView btv;
			RessourceLoc entry = mItems.get(position);
			String loc;
			btv = new RessortEntryView(mContext,entry);
			loc = entry.loc;
			btv.setNameText(entry.ident);			
			btv.setNumberText(entry.page);			
			btv.setImageLoc(entry.id);		
			btv.showImage(isImage);
			mViews.add(btv);
			this.parent = parent;
			return btv;
		}
	}
	
	
	
	
	/**
	 * One row of the section dialog: a name, a page number and a thumbnail that stays hidden until
	 * it is first requested.
	 */
	static public class RessortEntryView extends LinearLayout { 
	    private TextView mName;
	    private TextView mNumber;
	    private ImageView mImage = null;
	    /**
	     * Set after the first load, so toggling thumbnails again only changes visibility.
	     */
	    private boolean imageLoaded = false;
	    private String url = "";

	    public RessortEntryView(Context context, RessourceLoc entry) {
	        super(context);
	        setOrientation(VERTICAL);

			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.ressortitem, this);

	        mName = (TextView)findViewById(R.id.item1);
	        mNumber = (TextView)findViewById(R.id.item2);

	        mName.setText(entry.ident);
	        mNumber.setText(entry.page);	
	        
	        mImage = (ImageView)findViewById(R.id.imageView1);
	    }
	    
	    public void setNameText(String name) {
	    	mName.setText(name);
	    }
	    
	    public void setNumberText(String number) {
	    	mNumber.setText(number);
	    }
	    
	    /**
	     * Stores the image location and hides the image. Loading is deferred until showImage is
	     * called with true.
	     */
	    public void setImageLoc(String url) {
	    	this.url = url;
	    	mImage.setVisibility(View.GONE);
	    }
	    
	    /**
	     * The first show asks ImageCacheLoader to load the image using Data's base URL, the
	     * location, and a second location with each "gif" replaced by "obj". Later calls only
	     * change visibility.
	     */
	    public void showImage(boolean show) {
	    	if (show && !imageLoaded) {
				ImageCacheLoader.getInstance().loadImage(Data.getInstance().getBaseUrl(), url, url.replaceAll("gif","obj"), mImage, new Rect(0,117,80,40));
		    	imageLoaded = true;
	    	}
	    	mImage.setVisibility(show ? View.VISIBLE : View.GONE);
	    }
	}
	
	/**
	 * Adapter for search hits that builds a fresh SearchEntryView for each position.
	 */
	static public class MyArrayAdapter extends BaseAdapter {
		private List<RessourceLoc> mItems = new ArrayList<RessourceLoc>();
		private Context mContext;
		
		public MyArrayAdapter(Context context, ArrayList<RessourceLoc> items) {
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
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchEntryView btv;
			RessourceLoc entry = mItems.get(position);
			String loc;
			btv = new SearchEntryView(mContext,entry);
			loc = entry.loc;
			// Snippets longer than 130 characters are cut to 130 characters plus " ...".
			if (loc!=null && loc.length()>130)
				loc = loc.substring(0, 130)+" ...";
			// Hits are grouped by page: when the previous hit has the same page, this header is
			// hidden. Otherwise the header shows the section and page, such as "Sport Seite 5", or
			// just "Seite 5" when the section is empty or "#".
			if (position>0 && mItems.get(position-1).page.equals(entry.page))
				btv.hideHeader();
			else 
				btv.setNameText((entry.ressort.length()>0 && !entry.ressort.equals("#") ? entry.ressort+" ":"")+"Seite "+entry.page);			
			// This replaces the 60-character snippet that the SearchEntryView constructor set.
			btv.setNumberText(loc);
			return btv;
		}
	}
	
	/**
	 * Search hit row made of a header inflated from sucheheader and a text line from sucheitem,
	 * added in that order.
	 */
	static public class SearchEntryView extends LinearLayout { 
	    private TextView mName;
	    private TextView mNumber;

	    public SearchEntryView(Context context, RessourceLoc entry) {
	        super(context);
	        setOrientation(VERTICAL);
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.sucheheader, this);

	        mName = (TextView)findViewById(R.id.sucheheader);
			inflater.inflate(R.layout.sucheitem, this);
			mNumber = (TextView)findViewById(R.id.sucheitem);

	        mName.setText("Seite "+entry.page);	
	        String data = entry.loc;
			// Default snippet limit of 60 characters; MyArrayAdapter overwrites it with its own
			// text.
			if (data!=null && data.length()>60)
				data = data.substring(0, 60)+"...";
	        mNumber.setText(data);	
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
	    
	    public void hideHeader()
	    {
	    	mName.setVisibility(GONE);
	    }
	}
	
	
	/**
	 * Shows the download status of the current edition from CacheController and lets the user
	 * request offline storage. Without a current edition, it only toasts notfound. Confirming sets
	 * doLocal on the cache entry and stores the entry back; cancelling does nothing.
	 */
	private void performDownload() {
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
		View layout1 = inflater.inflate(R.layout.download,(ViewGroup)findViewById(R.id.download));  
		TextView text=(TextView)layout1.findViewById(R.id.textView1);
		final Edition ed = Data.getInstance().getDatum();
		if (ed==null) {
			Toast.makeText(this, R.string.notfound, Toast.LENGTH_LONG).show();
			return;
		}
		final de.galvaza.android.digipaper.util.CacheController.CacheEntry entry = CacheController.getInstance(this).get(ed);
        // The cache entry's percent appears after the status text, such as "40 %".
        text.setText(getString(R.string.download_status)+" "+String.valueOf(entry.percent)+" %");
		Builder builder = new AlertDialog.Builder(BasePageActivity.this);
		builder.setTitle(ed.getPublication()+" "+ed.getDatumString());
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(layout1);
		builder.setCancelable(true).setPositiveButton("Lokal sichern", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    try {
			        
			        entry.doLocal = true;
			        CacheController.getInstance(BasePageActivity.this).set(entry);
			        Toast.makeText(BasePageActivity.this, "Die Ausgabe wird zum Offline Lesen gespeichert.", Toast.LENGTH_SHORT).show();
			    }
			    catch (Exception e) {
			        Toast.makeText(BasePageActivity.this	, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();
			        e.printStackTrace(); 
			    }
			}
		})
		.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		try {
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a link target in the Abonnieren activity, passing its href and text as extras, or
	 * toasts when offline. new Handler() binds to the calling thread, so this needs a thread with
	 * a Looper, such as the main thread. The start is posted 10 ms later.
	 */
	public static void startLinkView(final Context x, final Link link) {
	
		if (!CheckInternet.isOnline(x)) {
			Toast.makeText(x, R.string.internet_alert_link, Toast.LENGTH_LONG).show();
		}
		else {
			System.out.println("startLinkView: "+link.getText()+":"+link.getHref());
			new Handler().postDelayed(new Runnable() {
	            public void run() {
	            	Intent intent = new Intent();
	            	intent.setClass(x, Abonnieren.class);
	            	intent.putExtra("PAGE", link.getHref());
	            	intent.putExtra("TITLE", link.getText());
	            	intent.setAction("android.intent.action.VIEW");
	            	x.startActivity(intent);
	            }
			},10);
		}
		return; 
	}
	
	/**
	 * Opens the links of a page element. A single link opens directly. Any other count shows a
	 * chooser listing each link's text, and the chosen index opens that link. An element without
	 * links gets a chooser with no entries.
	 */
	public static void startLinkView(final Context x, PageElem elem) { 
		
		if (!CheckInternet.isOnline(x)) {
			Toast.makeText(x, R.string.internet_alert_link, Toast.LENGTH_LONG).show();
		}
		else {
			final ArrayList<Link> links = elem.getLinks();
			if (links.size()==1) 
				BasePageActivity.startLinkView(x, links.get(0));
			else {
				CharSequence[] items = new CharSequence[links.size()];
				for (int i=0; i<links.size(); i++) {
					items[i] = links.get(i).getText();
				}
				Builder builder = new AlertDialog.Builder(x);
				builder.setTitle("Bitte wählen sie eine Seite aus.");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						BasePageActivity.startLinkView(x, links.get(item));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		return; 
	}
	
	/**
	 * Handles ACTION_SEARCH intents and ignores other actions. Voice search results are offered
	 * when present; otherwise the typed query is the only candidate. A chooser dialog posted 10 ms
	 * later runs performSuche with the picked string.
	 */
	private void handleSearchQuery(Intent queryIntent) {   
		String queryAction = queryIntent.getAction();    	
		if (Intent.ACTION_SEARCH.equals(queryAction)) {    		
			String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
			ArrayList<String> matches = queryIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// After this step the list always holds at least one entry.
			if (matches==null || matches.size()==0) {
				matches = new ArrayList<String>();
				matches.add(queryString);
			}

			Log.d("query", "handleSearchQuery: "+queryString+" matches: "+(matches!=null?matches.size():"null")+":"+queryIntent.getExtras().toString());

			if (matches!=null) {
				final String [] items = matches.toArray(new String[matches.size()]);

				actionHandler.postDelayed(new Runnable() {
					public void run() {
						Builder builder = new AlertDialog.Builder(BasePageActivity.this);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setTitle(getString(R.string.find_choice));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								performSuche(items[item],null);
								try {dialog.dismiss();} catch (Throwable een) {}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				},10);
			}
			else
				performSuche(queryString,null);
			
			// Flags are only changed on an intent other than the one that started the activity.
			if (queryIntent!=null && queryIntent!=getIntent())
				queryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		} else if (Intent.ACTION_VIEW.equals(queryAction)) { 
		}    
	}   

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}   

	/**
	 * Shows the query in a toast, lets the platform handle it, then runs the app's own search with
	 * its results in a new dialog.
	 */
	@Override
	public void triggerSearch(String query, Bundle appSearchData)
	{
		Toast.makeText(this, "triggerSearch "+query, Toast.LENGTH_LONG).show();    
		super.triggerSearch(query, appSearchData);
		performSuche(query,null);
	}

	/**
	 * Starts the platform search UI with the shared loader in the app search data under LOADER. It
	 * returns true in every case, including when starting the search fails.
	 */
	@Override
	public boolean onSearchRequested() {
		Log.d("query", "onSearchRequested");    

		try {
			Bundle args = new Bundle();
			args.putSerializable("LOADER", mLoader);
			startSearch(null, false, args, false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}
	
}
