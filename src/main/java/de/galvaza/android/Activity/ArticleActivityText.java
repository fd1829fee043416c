/*
 * Shows the article and picture elements of the current page as swipeable views in a pager: web
 * views in text mode, and zoomable images otherwise. The options menu switches between the two
 * modes, reads the current article aloud with text-to-speech, shares a rendered PNG of the element
 * together with its text, and stores the element in the archive. The shared Data singleton holds
 * the current page and element, and the pager adapter updates it on every page change. The
 * textmode field is read only when the adapter creates a view, so each mode change rebuilds the
 * pager and its adapter. The tts engine field is shared by the menu handler, the adapter and
 * onDestroy, and each of them can stop it. NoDrawingExecute builds the adapter and TaskDone
 * attaches it to the pager, so the adapter must exist before TaskDone runs.
 */
package de.galvaza.android.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Html;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.galvaza.SimpleGestureFilter;
import de.galvaza.android.BaseStats;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Archiv;
import de.galvaza.android.digipaper.util.BitmapHolder;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.FileLogger;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.view.DynWebView;
import de.galvaza.android.digipaper.view.ZoomableImageView;
import de.galvaza.android.interf.ElemSelectionListener;
import de.galvaza.android.interf.PagerArticleScrollListener;
import de.galvaza.android.xml.ArticleParser;
import de.galvaza.extern.PagerAdapter;
import de.galvaza.extern.ViewPager;
import de.galvaza.mupdf.MuPDFCore;
import de.galvaza.mupdf.SafeAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.XMLReader;

/**
 * Besides the pager, the activity implements ElemSelectionListener; finishUpdate registers it with
 * the focused view, and its callback accepts every selection.
 */
public class ArticleActivityText extends ArticleActivity implements ElemSelectionListener{
	
	/* Intent Konstanten */
		protected static final int IntentKonfig   		= 0;
		
	/**
	 * The handler is bound to the thread that creates the activity, which is the UI thread.
	 * showTTSStatus posts menu updates through it, because speech callbacks arrive on another
	 * thread.
	 */
	private Handler actionHandler = new Handler();
	
	private int fontSize 		= 10; 
	private ViewPager mPager 	= null;
	private MyAdapter mAdapter 	= null;
	private boolean mText       = true;

	/**
	 * This is the root view. addViews puts the pager and the link button into it, and a mode
	 * change empties it and fills it again.
	 */
	private RelativeLayout activityLayout = null; 
	/**
	 * When true, article elements become DynWebViews and the rest become ZoomableImageViews. When
	 * false, every element is shown as an image. The value only affects views created after it
	 * changes.
	 */
	private boolean textmode = false;

    /**
     * The link button is placed top right and starts out hidden. finishUpdate shows it only for
     * elements that have links.
     */
    private ImageButton mLinkButton = null;

    /**
     * The layout and its views are built before super.onCreate and start() run, so the pager
     * already exists when loading begins. pageTextMode is true only when the PAGETEXTMODE extra
     * equals exactly "true"; a missing extra gives false.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	activityLayout = new RelativeLayout(this);
    	String ex = getIntent().getStringExtra("PAGETEXTMODE");
    	pageTextMode = ex != null && ex.equals("true");
    
    	setContentView(activityLayout);
    	
    	addViews();
    	
   		// The preference default is true. A saved state then overrides it, so a mode chosen from
   		// the menu survives recreation, for example on rotation.
   		textmode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean( "articletextmode" , true);
   		if(savedInstanceState != null) textmode = savedInstanceState.getBoolean("textmode");
    	super.onCreate(savedInstanceState);
    	start();
	}


    /**
     * Each call creates a new pager and link button and adds them to the root layout. Callers that
     * rebuild first call removeAllViews, which drops the old pager together with its adapter.
     */
    public void addViews(){
        mPager = new ViewPager(this);
        activityLayout.addView(mPager);

        // If the button cannot be created, this is only printed, and the pager still works without
        // it.
        try{
            mLinkButton = new ImageButton(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            activityLayout.addView(mLinkButton, params);
            mLinkButton.setImageResource( R.drawable.www);
            mLinkButton.setVisibility( View.GONE );
        }catch (Exception e){
            e.printStackTrace();
        }
    }
	    	
    /**
     * The preferences passed in are not used. Loading is handed to TaskStart.
     */
    public void load( SharedPreferences options){
		long time = System.currentTimeMillis();
		TaskStart();
	}

	/**
	 * A left swipe goes to the previous element and a right swipe to the next, both wrapping
	 * around; up and down swipes do nothing. For example, with 3 elements at position 0, a left
	 * swipe selects 2.
	 */
	public void onSwipe(int direction) {

	    SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
		PageList.Page aPage  = Data.getInstance().getPage();
		
	     switch (direction) {
	        case SimpleGestureFilter.SWIPE_LEFT:
	        	mPager.setCurrentItem( mAdapter.prev() );
		        break;
	        case SimpleGestureFilter.SWIPE_RIGHT :
	        	mPager.setCurrentItem( mAdapter.next() );
		        break;
	        case SimpleGestureFilter.SWIPE_DOWN :
	            break;
	        case SimpleGestureFilter.SWIPE_UP:
        		break;
	     }
	 }
	
	 /**
	  * The mode item shows the mode it will switch to, and it is disabled in page text mode. The
	  * speech item is removed without the Text2Speech feature, disabled in picture mode, and
	  * otherwise shows a stop icon while an engine exists. Share and archive are removed when
	  * their features are missing. Removal errors are swallowed.
	  */
	 @Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			super.onPrepareOptionsMenu(menu);
			MenuItem item = menu.findItem(R.id.image);
			if (item != null){
				item.setTitle( textmode ? R.string.picturemode : R.string.textmode);
				item.setIcon( textmode ? R.drawable.toimage : R.drawable.totext);
				if (pageTextMode) {
					item.setEnabled( false );
				}

			}
			item = menu.findItem(R.id.text2speech);
			if (item != null){
				if( !Globals.hasFeature("Text2Speech")){
					try{
						menu.removeItem(R.id.text2speech);
					}catch (Throwable e){}
				}else 
				if( textmode == false) {
					item.setEnabled( false);
				}else{
					item.setIcon( tts != null ? R.drawable.ttsstop : R.drawable.text2speech );
				}
			}
			item = menu.findItem( R.id.share_menu );
			if ( item != null && !Globals.hasFeature("Share") ){
				try{ menu.removeItem( R.id.share_menu ); } catch (Throwable e){}
			}
			item = menu.findItem( R.id.archiv );
			if ( item != null && !Globals.hasFeature("Archiv") ){
				try{ menu.removeItem( R.id.archiv ); } catch (Throwable e){}
			}
			return true;
		}

	 private TextToSpeech tts = null;
	 private MenuItem ttsItem = null;
	 @SuppressLint("NewApi")
	 @Override
	 public boolean onOptionsItemSelected(final MenuItem menuItem) {
		 // Home restarts the app's launch activity with CLEAR_TOP, which clears the activities
		 // above it instead of simply finishing this one.
		 if (menuItem.getItemId() == android.R.id.home) {
		        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        return true;
		 	} else if (menuItem.getItemId() == R.id.options) {
	            Intent intent = new Intent();
	            intent.setClass(this, ArticleOptions.class);
	            intent.setAction(Intent.ACTION_VIEW);
	            // The result returns through onActivityResult under IntentKonfig, which applies a
	            // changed mode and font size.
	            startActivityForResult(intent, IntentKonfig );
	           return true;
	        } else if (menuItem.getItemId() == R.id.image) {
	    		SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
	    		// Leaving text mode needs a current page view. Without one, a toast is shown and
	    		// the mode stays as it is.
	    		if (textmode && BitmapHolder.currentPageView == null) {
	    	        Toast.makeText(ArticleActivityText.this,
	    	                R.string.notfound, Toast.LENGTH_LONG).show();
	    	        return true;
	    		} else
	    		{
		    		// The flip happens before the pager is rebuilt, because instantiateItem reads
		    		// textmode when it creates the new views. findElement may insert the current
		    		// element at the front of the list so that it is still shown. The loader task
		    		// then scrolls to actPos and closes its progress dialog.
		    		textmode = !textmode;
		    		PageList.PageElem mElem  = Data.getInstance().getElement();
	    	        ArrayList<PageList.PageElem> elemns = Data.getInstance().getPage().getElems(true); 
		    		int actPos = findElement( mElem, elemns);
		    		activityLayout.removeAllViews();
		    		addViews();
	    	        mAdapter = new MyAdapter( ArticleActivityText.this, elemns, actPos);
	    	        mPager.setAdapter(mAdapter);
	    	        new ArticleLoaderTask( ArticleActivityText.this, Data.getInstance().getPage(), Data.getInstance().getElement(), actPos ).execute();
	    	        menuItem.setIcon( textmode ? R.drawable.toimage : R.drawable.totext);
	    			// invalidateOptionsMenu exists only from API 11. Below that, the menu is
	    			// rebuilt by onPrepareOptionsMenu the next time it opens.
	    			if (Build.VERSION.SDK_INT >= 11) invalidateOptionsMenu(); 
	    			return true;
	    		}
		 	}
		 	else if (menuItem.getItemId() == R.id.text2speech){
		 		// A second tap while the engine exists stops and releases it, then resets the
		 		// icon.
		 		if( tts != null){
		 			tts.stop();
		 			tts.shutdown();
		 			tts = null;
		 			showTTSStatus();
		 			return true;
		 		}
		 		
		 		// The spoken text is the plain text that ArticleParser extracts from the current
		 		// element's HTML content. If parsing fails, this is only logged, and the buffer
		 		// may stay empty, which leads to the toast below.
		 		ByteArrayInputStream in = new ByteArrayInputStream( mAdapter.getItem().getContent().getBytes() );
		 		StringBuffer myObj = new StringBuffer(); 
		 		try{ ArticleParser.getInstance().get( in, myObj); }catch (Throwable e){ System.err.println("ArticleParser: " + e.getMessage()); }
		 		
		 		 ttsItem = menuItem; 
		 		 final String myText = myObj.toString();
				
		 		 // When there is no text, no engine is created and ttsItem stays set, so later
		 		 // status updates still reach this menu item.
		 		 if( myText == null || myText.length() == 0 ){
		 			 Toast.makeText(this, "Keine Textdarstellung verfügbar.", Toast.LENGTH_LONG).show();
		 			 return super.onOptionsItemSelected(menuItem);
		 		 }
		 		 
				 // The engine starts asynchronously, so all speaking happens in onInit. tts is
				 // assigned before onInit runs, and the callback reads that field.
				 tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
					 
					 @Override
					 public void onInit( int status) {
					
					  if (status == TextToSpeech.SUCCESS) {
						  
					   // When German is missing or not supported, only a toast is shown, and the
					   // engine stays in tts until it is stopped.
					   int result = tts.setLanguage( Locale.GERMAN );
					   if (result == TextToSpeech.LANG_MISSING_DATA
					     || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						   
					    Log.e("TTS", "This Language is not supported");
					    String msg = "Info: Sprache Deutsch ist nicht unterstützt.";
			 			 Toast.makeText(ArticleActivityText.this, msg, Toast.LENGTH_LONG).show();
					   }else{
						   showTTSStatus();
						   
						    HashMap<String, String> myHash = new HashMap<String, String>();
						    myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "do");
						    
						   // Each line becomes one utterance. The first one flushes the queue and
						   // the others are appended, each followed by 750 ms of silence. Only the
						   // last utterance carries the id "done"; the others carry "do". For
						   // example, with 3 lines the ids are do, do, done, and a single line
						   // gets "done" immediately.
						   final String[] splitspeech = myText.split("\\n");
						   for( int i = 0; i < splitspeech.length; i++){
							   if(i == 0 ){
								   if(splitspeech.length == 1) myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
								   tts.speak( splitspeech[i].toString().trim(), TextToSpeech.QUEUE_FLUSH, myHash); 
							   }else 
								   if(i == splitspeech.length - 1){
								   myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
								   tts.speak( splitspeech[i].toString().trim(), TextToSpeech.QUEUE_ADD, myHash);
							   }else{
								   tts.speak( splitspeech[i].toString().trim(), TextToSpeech.QUEUE_ADD, myHash);
							   }
							   tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
							   System.out.println("Input: " + i + " : " + splitspeech[i].toString().length() );
						   }
						   
						   // The progress listener exists only from API 15. On older devices the
						   // engine is not released when speech ends; that happens only through
						   // the menu, a page change or onDestroy.
						   if( Build.VERSION.SDK_INT >= 15){
							   tts.setOnUtteranceProgressListener( new UtteranceProgressListener(){

								@Override
								public void onDone(String utteranceId) {
									System.out.println("Utterance: " + utteranceId);
									// Only the end of the last utterance shuts the engine down and
									// clears tts, so that the icon switches back to the start
									// state.
									if( utteranceId.equals("done")){
										// read once: the UI thread may clear tts meanwhile
										final TextToSpeech engine = tts;
										if( engine != null){
								 			engine.stop();
								 			engine.shutdown();
								 			tts = null;
										}
										showTTSStatus();
									}
								}

								@Override
								public void onError(String utteranceId) {
									
								}

								// Each utterance that starts refreshes the icon to the stop state.
								@Override
								public void onStart(String utteranceId) {
									showTTSStatus();
								}});
							   
						   }
					   }
						 
					  } else {
					   Log.e("TTS", "Initilization Failed!");
					  }
					 
					 }
					});
		 	} else
		 		if (menuItem.getItemId() == R.id.share_menu) {
		 			// The on-screen bitmap of the current page only provides the size for
		 			// rendering. Without it, no share image can be made.
		 			Bitmap orig = null;
		 	     	if( BitmapHolder.currentPageView != null &&  BitmapHolder.currentPageView.getPageView() != null ){
		 	     		orig = BitmapHolder.currentPageView.getPageView().getEntireBitmap();
		 	     	}
		 	     	if (orig == null) {
						Log.e("View", "share_menu: no Page");
						Toast.makeText(ArticleActivityText.this, "Info: Ausschnitt konnte nicht erzeugt werden", Toast.LENGTH_LONG).show();
						return super.onOptionsItemSelected(menuItem);
		 	     	}
		 			try{
		 			
			        	PageList.PageElem elem = mAdapter.getItem();
			        	final PageList.Page mPage = Data.getInstance().getPage();
			        	// The page is rendered at twice the size of the on-screen bitmap, and
			        	// transform maps the element rectangle into that space. For example, an
			        	// 800x1200 bitmap gives a 1600x2400 render space, and bm is exactly as
			        	// large as the element's rectangle within it.
			        	Point patchViewSize = new Point(orig.getWidth() * 2, orig.getHeight()*2);
			        	Rect patchArea = mPage.transform( patchViewSize.x, patchViewSize.y, elem.rect, 1.0f);
			        	Bitmap bm = Bitmap.createBitmap( patchArea.width(), patchArea.height(), Bitmap.Config.ARGB_8888);
			        	final SizeInfo mPatchInfo = new SizeInfo( bm, patchViewSize, patchArea);
			        	
			        	final PageList.PageElem frameElem = elem;
			
			
			        	SizeInfo[] mPatchInfoArray = new SizeInfo[1];
			        	mPatchInfoArray[0] = mPatchInfo;
			        	// The work runs in the background and the sharing on the UI thread. The
			        	// fields targetFile and error carry the result between the two: a
			        	// non-empty targetFile means success.
			        	SafeAsyncTask<SizeInfo,Void,SizeInfo> mDrawPatch = new SafeAsyncTask<SizeInfo,Void,SizeInfo>()
			        	{
			        		protected String targetFile = "";
			        		protected String error = "";
			        		
				        	@Override
				        	protected SizeInfo doInBackground(SizeInfo... v) {
				        		// An empty page path means the PDF is not there yet. The task then
				        		// returns at once, with error set.
				        		if( mPage.getPath().length() == 0){
				        			error = "Seite noch nicht verfügbar. Bitte versuchen Sie es später nochmal.";
				        			return v[0];
				        		}
				        		
				        		// The renderer draws only the patch area of the page, scaled to
				        		// the render size, into bm. A false result becomes the "not
				        		// available" error.
				        		if(MuPDFCore.drawPage( v[0].bm, mPage.getPath(), v[0].patchViewSize.x, v[0].patchViewSize.y, v[0].patchArea.left, v[0].patchArea.top, v[0].patchArea.width(), v[0].patchArea.height()) ){
			 	        			
				        			try{
				        				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				        				path.mkdirs();
				        				// The PNG goes into the public Pictures directory and is
				        				// named after the element ident with file extensions
				        				// removed, so sharing the same element again overwrites
				        				// the file.
				        				File file = new File( path, frameElem.ident.replaceAll(".xml", "").replaceAll(".jpg", "").replaceAll(".jpeg","")  + ".png");
				        				FileOutputStream out = new FileOutputStream(file);
				        				v[0].bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				        				out.close();
				        				targetFile = file.getAbsolutePath();
				        			}catch(Throwable e){ 
				        				error = "Seite kann nicht erstellt werden";
				        				e.printStackTrace(); 
				        			}
				        		}else{
				        			error = "Seite ist nicht verfügbar";
				        		}
				        		return v[0];
				        	}
				        	@Override
							protected void onPostExecute( SizeInfo bm ) {
			        			// This runs on the UI thread. Without a file, the error collected
			        			// in the background is shown instead.
			        			if( targetFile.length() > 0 ){
					        	   	 	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					       	         	sharingIntent.setType("text/plain");
										// The shared text is the element's HTML without its XML
										// declaration, head content, onload handler, title and
										// scripts, and is then converted to styled text below.
										String erg = frameElem.getContent()
					       	         			.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "")
					       	         			.replaceAll("<head(.*)</head>","<head></head>")
					       	         			.replace("<body onload=\"OnLoad()\">", "<body>")
					       	         			.replaceAll("<title(.*)</title>", "")
					       	         			.replaceAll("<script(.*)</script>", "");
					       	         	// The subject gives the article's 1-based position, the
					       	         	// edition ident, the date and the page number. The same
					       	         	// text is also copied to the clipboard.
					       	         	String extra = "Artikel: " + String.valueOf( frameElem.position + 1 ) 
					       	         			+ " in " + Data.getInstance().getAusgabeIgnoreNull().getIdent()
					       	         			+ " am " + Data.getInstance().getDatum().getDatumString()
					       	         			+ " Seite: " + Data.getInstance().getPageIgnoreNull().getNummer();
					       	         	try{
					       	         		
					       	         		// The old text ClipboardManager is checked first. The
					       	         		// content ClipboardManager extends it, so on newer
					       	         		// systems the first branch also matches and setText is
					       	         		// used.
					       	         		Object aClipboard = getSystemService(Context.CLIPBOARD_SERVICE);
					       	         		if( aClipboard != null && aClipboard instanceof android.text.ClipboardManager){
					       	         			android.text.ClipboardManager myClipboard = (android.text.ClipboardManager)aClipboard;
					                            myClipboard.setText( extra );
					       	         		}else 
					       	         			if( aClipboard != null && aClipboard instanceof android.content.ClipboardManager){
					       	         				android.content.ClipboardManager myClipboard = (android.content.ClipboardManager)aClipboard;
					       	         				myClipboard.setPrimaryClip( ClipData.newPlainText("text", extra));
					       	         		}else{
					       	         			System.err.println("Clipboard: " + ( aClipboard == null ? "null" : aClipboard.getClass()));
					       	         		}
					       	         	}catch( Throwable e){
					       	         		e.printStackTrace();
					       	         	}
					       	         	
						      	      	// Images are dropped because the image getter returns
						      	      	// null, and TagHandler deals with leftover script and
						      	      	// title tags.
						      	      	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml( erg, new ImageGetter(), new TagHandler()));
						      	      	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, extra );
					
					       	         	
					       	         	// The stream extra points to the PNG just written.
					       	         	Uri uri = Uri.fromFile( new File(targetFile) ); 
					       	         	sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					       	         	
					       	         	startActivity(Intent.createChooser( sharingIntent, Html.fromHtml(ArticleActivityText.this.getString( R.string.ShareText))));
					       	        
			        			}else{
			        				Toast.makeText(ArticleActivityText.this, error, Toast.LENGTH_LONG).show();;
			        			}
				        	}
				        	@Override
			        	 	protected void onCancelled( SizeInfo bm ) {
			        	 	}
	
			    		};
			    		mDrawPatch.safeExecute(mPatchInfoArray);
		 		}catch( Throwable e ){
					Log.e("View", "share_menu: " + e.getMessage());
					Toast.makeText(ArticleActivityText.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					
				}
			} else if( menuItem.getItemId() == R.id.archiv ){
				
				// The archived data is the element's HTML, unless the focused pager child is a
				// zoomable image; in that case its bitmap is stored.
				Object content = mAdapter.getItem().getContent();

				Object obj = mPager.getFocused();
				if (obj instanceof ZoomableImageView) content = ((ZoomableImageView)obj).getBitmap();

				final View viewf = (obj instanceof View) ? (View)obj : null;
				final Object dataf= content;
				AsyncTask<String, Void, String> archivTask = new AsyncTask<String, Void, String>() {

					@Override
					protected String doInBackground(String... params) {
						try{
							 // Runs on a worker thread; any exception becomes the message shown in
							 // onPostExecute ("null" when it has none).
							 Archiv.getInstance( ArticleActivityText.this).store( Data.getInstance().getAusgabeIgnoreNull(), Data.getInstance().getPage(), mAdapter.getItem(), dataf, viewf);
						}catch( Throwable e){
							e.printStackTrace();
							// Returning the message makes onPostExecute show it. An empty string
							// means the element was stored.
							return ""+e.getMessage();
						}
						return "";
					}
					
					@Override
					protected void onPostExecute( String erg ) {
						if( erg.length() == 0 ) Toast.makeText(ArticleActivityText.this, R.string.ArchivStored, Toast.LENGTH_LONG).show();
						else Toast.makeText(ArticleActivityText.this, "Error: " + erg, Toast.LENGTH_LONG).show();
					}

				   	public void execute() {
				   		super.execute();
				   	}
					
				};
				archivTask.execute( "" );
			}
		// Every branch that does not return early also reaches the superclass handler.
		return super.onOptionsItemSelected(menuItem);
	}
	 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads this value back, and it takes precedence over the preference.
		outState.putBoolean("textmode", textmode );
		super.onSaveInstanceState(outState);
	}

	
	@SuppressLint("NewApi")
	public static DynWebView setupWebView( final Activity activity ){
		DynWebView aWebView = new DynWebView(activity);

		aWebView.setWebViewClient(new ArticleWebViewClient( aWebView ));
	 
	    aWebView.setWebChromeClient(new MyWebChromeClient() );
	    
	    aWebView.getSettings().setSupportZoom(true);
	    aWebView.getSettings().setBuiltInZoomControls(true);
	    if( Build.VERSION.SDK_INT >= 18){
	    	aWebView.getSettings().setBuiltInZoomControls( false );
	        aWebView.getSettings().setSupportZoom(false);
	    }
	    aWebView.getSettings().setJavaScriptEnabled(true);
	    aWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

	    aWebView.getSettings().setTextSize( WebSettings.TextSize.NORMAL );
	    aWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		aWebView.getSettings().setAppCacheEnabled(false);
		aWebView.setTextInterface(new DynWebView.TextInterface());
		float density = activity.getResources().getDisplayMetrics().density;
		
		
		
		// The text size grows with screen density: up to 1.5 it stays NORMAL, below 2.0 it is
		// LARGER, and from 2.0 upward it is LARGEST. For example, a density of 1.5 takes the first
		// branch and gives NORMAL, and 3.0 gives LARGEST.
		WebSettings.TextSize t = WebSettings.TextSize.NORMAL;
	      if (density <= 1.5) {
	    	  t = WebSettings.TextSize.NORMAL;
	      } else 
	    	  if (density >= 1.5 && density < 2.0) {
	    		  t = WebSettings.TextSize.LARGER;
	    	  }else{
	    		  t = WebSettings.TextSize.LARGEST;
	      }
	    
	    aWebView.getSettings().setTextSize( t );
	    
	    SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(activity);
	    // The font size preference is a percentage string; percent signs and spaces are removed
	    // before parsing. For example, "120 %" gives 120, and an unparsable value keeps 100. The
	    // number sets both the initial scale and, from API 14, the text zoom.
	    String string = options.getString( "fontSize", "100" );
	    int fontSize = 100;
	    try{ fontSize = Integer.parseInt( string.replaceAll("%", "").replaceAll(" ", "")) ; }catch ( NumberFormatException e){}
	    aWebView.setInitialScale( fontSize);
	    if( Build.VERSION.SDK_INT >= 14) aWebView.getSettings().setTextZoom( fontSize );
	    
   	    aWebView.setGestureFilter( new SimpleGestureFilter ( activity, aWebView) );
   	    
	    Log.d( "DynWebView", "TextSize: " + t.name() + ":" + aWebView.getSettings().getTextSize() + ":" + density + ":" + fontSize);
	    // With the debug preference on, tapping the view shows the element's raw content in a
	    // toast. Any failure there is ignored.
	    if (options.getBoolean("debug", false)){
	    	final DynWebView myView = aWebView;
	    	aWebView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{ Toast.makeText(v.getContext(), "Info " + myView.getElem().getContent() , Toast.LENGTH_LONG ).show(); } catch( Exception e){}
				}
			});
		}

	    return aWebView; 
	}
	
	/**
	 * Sets the page URL from the loader and builds the adapter with the index of the active
	 * element. The adapter is not attached here; TaskDone does that.
	 */
	@Override
	protected void NoDrawingExecute() {

    	PageList.PageElem mElem  = Data.getInstance().getElement();
    	PageList.Page mPage = Data.getInstance().getPage();
    	mPage.setPageUrl( holder.mLoader.getPageUrl() );

       	ArrayList<PageList.PageElem> elemns = mPage.getElems(true); 
    	int activItem = findElement( mElem, elemns);

    	mAdapter = new MyAdapter( ArticleActivityText.this, elemns, activItem);
    	
    	
	}

	@Override
	protected void TaskDone( String error ) {
		if (error != null && error.length() > 0 ) Toast.makeText(ArticleActivityText.this, "Error " + error, Toast.LENGTH_LONG).show();
		try{
			final int activItem = mAdapter.getPos();
			mPager.setAdapter(mAdapter);
			mPager.setCurrentItem(activItem);
		}catch( Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * The adapter tracks the current index in pos. finishUpdate keeps Data, the title, the link
	 * button, statistics and speech in step with the pager.
	 */
	public class MyAdapter extends PagerAdapter {
        private ArrayList<PageList.PageElem> mItems = null; 
        private int pos = -1;
        private PageList.PageElem pageElem = null;
        private DynWebView.TextInterface actText = null;
        /**
         * isInit makes the first finishUpdate run its sync even when the pager is already at pos.
         */
        private boolean isInit = true;
        private final Context context;  

        public int getPos(){ return pos; }
        
        public MyAdapter(Context c, ArrayList<PageList.PageElem> arrayList, int position) {
        	context = c;
        	mItems  = arrayList;
        	pos     = position;
        }

        /**
         * Both directions wrap around. With 3 items, next from 2 gives 0, and prev from 0 gives 2.
         */
        public int next() {
        	return (pos < mItems.size() - 1) ? pos + 1 : 0;
        }
        
        public int prev() {
        	return (pos > 0 ) ? pos - 1 : mItems.size() - 1;
        }

        public PageList.PageElem getItem() {
        	return mItems.get( pos );
        }

        /**
         * A view is matched to its list index by the ident of its element. Views that are not
         * PagerArticleScrollListeners, or whose element is no longer listed, get POSITION_NONE and
         * are removed.
         */
        @Override
        public int getItemPosition(Object view) {
            /*
             * Only called when a full-blown notifyDataSetChanged has been called.
             */
  
            int i = 0;

        	while (mItems != null && i < mItems.size()) {
	            if ( view instanceof PagerArticleScrollListener  && ((PagerArticleScrollListener)view).getElem().getIdent().equals(mItems.get(i).getIdent()) )
	            	return i;
	            ++i;
            }

            return POSITION_NONE;
        }

		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * The sync runs only when the pager's current item differs from pos, or on the first call.
		 */
		@Override
		public void finishUpdate(View view) {
			// view ist Pager
			
			if( view instanceof ViewPager) { int newpos = ((ViewPager)view).getCurrentItem();
		           if ((pos != newpos)||(isInit)) {
	            		pos = newpos;
	            		getItem();
	            		PageList.PageElem anElem = mItems.get( pos);
	            		Data.getInstance().setElement(anElem);
	       				// The title names the element type, its 1-based position, the edition
	       				// ident and the page number.
	       				ArticleActivityText.this.setTitle( ( anElem != null && anElem.isArtikel ? "Artikel " : "Bild ") + (pos+1)
	       						+ " " + Data.getInstance().getAusgabeIgnoreNull().getIdent() 
	       						+ " Seite: " + Data.getInstance().getPageIgnoreNull().getNummer()) ;
	       				
	       				Object obj = ((ViewPager)view).getFocused();
	       				// Only the focused view gets this activity as its listener. destroyItem
	       				// clears the listener again.
	       				if( obj instanceof PagerArticleScrollListener ) ((PagerArticleScrollListener)((ViewPager)view).getFocused()).setElemListener( ArticleActivityText.this ); 
	       				actText = null;
	       				if( anElem.isArtikel  ){
	       					if( obj instanceof DynWebView ) actText = ((DynWebView)obj).getTextInterface();
	       				}
	       				isInit = false;
	       				
	       				try{
	       					// The button is reset first so that it never keeps the links of the
	       					// element shown before.
	       					ArticleActivityText.this.mLinkButton.setVisibility( View.GONE );
	       					ArticleActivityText.this.mLinkButton.setOnClickListener( null );
	       					final PageList.PageElem aElem = anElem;
	       					if( aElem != null ){
	       						if( aElem.hasLinks() ){
	       							ArticleActivityText.this.mLinkButton.setVisibility( View.VISIBLE );
	       							ArticleActivityText.this.mLinkButton.setOnClickListener( new View.OnClickListener(){
	
	       								public void onClick(View v) {
	       									try{ BasePageActivity.startLinkView( ArticleActivityText.this, aElem ); }catch( Exception e){}
	       								}

									} );
	       						}	
	       					}
	       				}catch( Exception e ){ e.printStackTrace(); }
	       				
	       				// The statistics event is sent only when that string resource is
	       				// non-empty. Any failure while collecting the values is caught, so page
	       				// changes still work.
	       				if (getString( R.string.Flurry).length() > 0){
		        			try{
		        				Map<String,String> parameters = new HashMap<String,String>();
		        				parameters.put( "Verlag"  , Data.getInstance().getVerlag().getVerlag() );
		        				parameters.put( "Publikation", Data.getInstance().getAusgabe().getIdent());
		        				parameters.put( "Erscheinungstermin", Data.getInstance().getDatum().getDatumString() );
		        				parameters.put( "Seite", Data.getInstance().getPageIgnoreNull().getNummer() );
		        				parameters.put( "Ressort", Data.getInstance().getPageIgnoreNull().getRessort() );
		        				parameters.put( "Typ", anElem.isArtikel ? "Artikel" : "Bild");
		        				parameters.put( "Name", anElem.getIdent() );
		        				BaseStats.getInstance().logEvent("Artikel", parameters);
		        			}catch( Throwable e) { e.printStackTrace();
		        			}
		        		}
	       				// Changing elements stops speech, so the engine never goes on reading an
	       				// element that is no longer shown.
	       				try{
	       					if( tts != null){
	       			 			tts.stop(); tts.shutdown();
	       			 			tts = null;
	       					}
	       				}catch ( Throwable e ){ e.printStackTrace(); }
	       				
	            	} 
            	
            }
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
		    // Clearing the listener stops a removed view from calling back into the activity.
		    if ( collection instanceof ViewPager  ){
		        ((ViewPager) collection).removeView((View) view);
		        if( view instanceof PagerArticleScrollListener ) ((PagerArticleScrollListener)view).setElemListener( null );
		    }
		}

		@Override
		public Object instantiateItem(View container, int newpos, int index) {
			
			View mView = null;
	    	PageList.PageElem anElem;
			// The position is reduced modulo the item count. For example, with 5 items, 7 maps to
			// 2, and abs keeps negative inputs in range.
			int position = Math.abs(newpos % mItems.size());
			anElem = mItems.get(position);
			
			// Only article elements in text mode get a web view. Pictures, and every element in
			// picture mode, use a zoomable image.
			if( textmode && anElem.isArtikel){
		    	DynWebView aWebView = setupWebView(ArticleActivityText.this);
		    	mView = aWebView;
				aWebView.setPosition( position );
		    	try{
		    		aWebView.start(Data.getInstance().getPage(), anElem);
		    		// If start throws, the view is not added but is still returned, so the pager
		    		// holds a view that is not attached.
		    		if ( container instanceof ViewPager  ) ((ViewPager) container).addView(mView, 0);
		    	}catch( Exception e){
		    		Log.e("instantiateItem","" +e.getMessage()); 
		    		e.printStackTrace();
		    	}
			}else  
			{
				mView = new ZoomableImageView(ArticleActivityText.this);
	            try{
	            	((ZoomableImageView)mView).start(Data.getInstance().getPage(), anElem);
	            	if ( container instanceof ViewPager  ) ((ViewPager) container).addView(mView, 0);
	            }catch( Exception e){ Log.e("instantiateItem","" +e.getMessage()); }
				
			}
			
			return mView; 
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			// instantiateItem returns the view itself as the key, so the key and the view must be
			// the same object.
			return view.equals(object);
		}

        /**
         * Only the index is saved and restored, under the key "pos". The item list itself comes
         * from Data.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state instanceof Bundle) {
               pos = ((Bundle)state).getInt("pos");
            }
		}

        @Override
        public Parcelable saveState() {
            Bundle args = new Bundle();
       		args.putInt("pos"   , pos);
       		return args;
        }

		@Override
		public void startUpdate(View container) {
	    	if (!(container instanceof ViewPager)) {
	    	}
		}
		
		
	}

	/**
	 * Shows a progress dialog from the start of each page load until it finishes. SSL errors
	 * cancel the load.
	 */
	public static class 	ArticleWebViewClient extends WebViewClient {
		private WebView mBase = null;
		private Dialog progress = null;
		
		private boolean scaleChangedRunnablePending = false;
		
		public ArticleWebViewClient( WebView base ) {
			mBase = base;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
    		handler.cancel();
		}

		/**
		 * Returning false lets the web view load every URL itself.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("Artikel", "start: " + url );

			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			try{
				// The pager is laid out again once the content is in, so it measures the finished
				// page.
				if(progress != null) progress.dismiss();
				progress = null;
				if( view.getParent() instanceof ViewPager ){
					((ViewPager)view.getParent()).requestLayout();
				}
			}catch( Exception e){
				e.printStackTrace();
			}
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try{
				// getProgress supplies the dialog. A failure to create or show it is ignored, so
				// loading goes on without one.
				progress = BaseActivity.getProgress( view.getContext() );
				progress.show();
			}catch( Exception e){
			}
	    }
	    
	    @Override
	    public void onScaleChanged(WebView webView, float oldScale, float newScale) {
	        super.onScaleChanged(webView, oldScale, newScale);
	    }
		 
	}

	/**
	 * Custom views are ignored, and JavaScript dialogs are confirmed at once instead of waiting
	 * for the user.
	 */
	public static class MyWebChromeClient extends WebChromeClient{

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Alert text goes to the system log and to FileLogger, and then the alert is
			// confirmed.
			Log.w("Article", message );
			FileLogger.log("ART", "onJsAlert: "+message );
			result.confirm();
			return false;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			// Returning true means no unload confirmation dialog appears; the navigation is
			// confirmed right away.
			result.confirm();
			return true;
		}
		
	}
	
	/**
	 * Looks up the element by ident in a linear search. When it is not found, the element is
	 * inserted at the front of the given list, which changes the caller's list, and 0 is returned.
	 * For example, [a,b,c] with b gives 1, and with x the list becomes [x,a,b,c] and 0 is
	 * returned.
	 */
	protected static int findElement( PageList.PageElem elem, ArrayList<PageList.PageElem> elemns){
		
        for( int i = 0; i < elemns.size(); i++ ){
        	PageList.PageElem anElem = elemns.get(i);
        	if (anElem.getIdent().equals( elem.getIdent() )  ) return i;
        }
        elemns.add( 0, elem);
        return 0;
    }
    
    /**
     * Returning null for every source means that images in the shared HTML produce no drawable.
     */
    private class ImageGetter implements Html.ImageGetter{

		@Override
		public Drawable getDrawable(String source) {
			return null;
		}

    	
    }

    /**
     * Handles only script and title tags, which Html passes here as unknown tags. All other tags
     * are left to its default handling.
     */
    private class TagHandler implements Html.TagHandler{

    	@Override
    	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    		if( tag.equalsIgnoreCase("script") || tag.equalsIgnoreCase("title")){
        		System.err.println("removing: " + tag );
    			output.setSpan(new TypefaceSpan( "monospace" ), 0, 0, 0);
    			if( !opening ) output.clear();
    		}
    	}

    	
    }
	
	/**
	 * Accepts every selection, whatever element or mode is passed in.
	 */
	public boolean onSelection(PageList.PageElem elem, boolean textmode){
		return true;
	}

	/**
	 * Bundles everything the share task needs for one render: the target bitmap, the full render
	 * size, and the element's rectangle within it.
	 */
	class SizeInfo{
        public Bitmap bm  = null;
        public Point patchViewSize = null;
        public Rect  patchArea = null;
        
        public SizeInfo( Bitmap aBm, Point aPatchViewSize, Rect aPatchArea ){
        	bm = aBm;
        	patchViewSize = aPatchViewSize;
        	patchArea     = aPatchArea;
        }
	}
	
	 
	/**
	 * The progress dialog is shown in the constructor, before execute. onPostExecute moves the
	 * pager to the saved position and then closes the dialog.
	 */
	private class ArticleLoaderTask extends AsyncTask<String, Void, Boolean> {
		private PageList.Page mPage = null;
		private PageList.PageElem mElem = null;
	    private Dialog dialog = null;
	    private int position = 0;
	    private Context context = null;
		
		public ArticleLoaderTask( Context c, PageList.Page page, PageList.PageElem anElem, int pos  ) {
			mPage = page;
			mElem = anElem;
			context = c;
			position = pos;
	      	dialog = BaseActivity.getProgress(ArticleActivityText.this);
			dialog.show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
            }catch( Exception e){
            	Log.e("ArticleLoaderTask", "PDF: " + e.getMessage() );
            	return false;
            }
			return true;
		}
		
		@Override
		protected void onPostExecute( Boolean ok ) {
			try{
				// Even if moving the pager fails, the dialog below is still dismissed.
				mPager.setCurrentItem( position );
    	    }catch( Throwable e ){
    	    	try{ Log.e("PageLoaderTask", "" + e.getMessage());
    	    	e.printStackTrace(); }catch( Throwable e1 ){e1.printStackTrace(); }
    	    }
			if( dialog != null) dialog.dismiss();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IntentKonfig) {

    		SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
    		boolean newtextmode = options.getBoolean( "articletextmode", false);
    		if (newtextmode != textmode) {
    			textmode = newtextmode;
		    	activityLayout.removeAllViews();
	    		addViews();
	
	    		// Picture mode uses the plain element list and text mode uses getElems(true).
	    		ArrayList<PageList.PageElem> elements = Data.getInstance().getPage().getElems();
	    		if(textmode) elements = Data.getInstance().getPage().getElems( true );
	    		// The element shown so far keeps its place, looked up in the new list.
	    		int actPos = findElement( Data.getInstance().getElement(), elements);
	    		
		        mAdapter = new MyAdapter( ArticleActivityText.this, elements, actPos);
		        mPager.setAdapter(mAdapter);
		        
		        new ArticleLoaderTask( ArticleActivityText.this, Data.getInstance().getPage(), Data.getInstance().getElement(), actPos ).execute();
    		}
    		
    		// Percent signs and spaces are removed before parsing, so "110 %" gives 110.
    		int size = Integer.parseInt(options.getString( "fontSize", "100").replaceAll("%", "").replaceAll(" ", ""));
    		// The new size is applied to every live web view, which is then restarted with the
    		// current page and its own element.
    		for( int i = 0; i < mPager.getChildCount(); i++ ){
    			View view = mPager.getChildAt(i);
    			if (view instanceof DynWebView){
    				
    				try{ 
    					((DynWebView)view).setInitialScale( size );
    					if( Build.VERSION.SDK_INT >= 14) ((DynWebView)view).getSettings().setTextZoom( size );
    					((DynWebView)view).start(Data.getInstance().getPage(), ((DynWebView)view).getElem());
    				
    				}catch( Exception e ) { e.printStackTrace(); }
    				
    			}
    		}
    	}	
	}
	
	/**
	 * Nothing happens until the speech item has been used once, because that is what sets ttsItem.
	 */
	public void showTTSStatus(){
		 if( ttsItem != null ){
			 // The icon change is posted to the UI thread (speech callbacks come on the engine's
			 // thread) with a 10 ms delay instead of being applied at once.
			 actionHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					// The icon shows stop while an engine exists and play otherwise, and then the
					// menu is invalidated so that onPrepareOptionsMenu runs again.
					try{ ttsItem.setIcon( tts != null ? R.drawable.ttsstop : R.drawable.text2speech );
					if( Build.VERSION.SDK_INT >= 11) invalidateOptionsMenu();
					else ActivityCompat.invalidateOptionsMenu( ArticleActivityText.this); 
					}catch( Throwable e){System.err.println( "showTTSStatus: " + e.getMessage() );}
				}}, 10);
		 }
	}

	@Override
	public void onDestroy() {
		// A running engine is stopped and shut down so that it does not outlive the activity.
		if( tts != null){
 			tts.stop();
 			tts.shutdown();
		}
		super.onDestroy();
	}

}
