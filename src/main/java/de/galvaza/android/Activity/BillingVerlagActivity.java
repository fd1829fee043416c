/*
 * Adds Google Play in-app purchases to the publication reader: editions not covered by a
 * subscription get a price and a buy button, and bought editions can be opened directly. onCreate
 * builds the IabHelper, starts its setup and then queries the inventory. setupEditionRow builds
 * each edition row, fetching SKU details on demand into mDetails, and starts the purchase flow on
 * a click. The purchase listener matches the encrypted payload against the edition remembered in
 * actEdition, stores it, consumes the purchase and opens the edition, but only fires if
 * onActivityResult forwards the result to the helper. Bought edition ids persist as a comma-joined
 * list of encrypted tokens in the activity's private preferences.
 */
package de.galvaza.android.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.ImageCacheLoader;
import de.galvaza.android.digipaper.util.Loader;
import de.galvaza.android.digipaper.util.Log;
import de.galvaza.billing.util.IabHelper;
import de.galvaza.billing.util.IabResult;
import de.galvaza.billing.util.Inventory;
import de.galvaza.billing.util.Purchase;
import de.galvaza.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class BillingVerlagActivity extends VerlagActivity {
	// Debug tag, for logging
	private static final String TAG				= "Billing";

	/*********************************
	 *  Billing support
	 */

	// The helper object
	private IabHelper mHelper = null;
	/**
	 * Set by the inventory listener only when the query after setup succeeds; stays null if setup
	 * or the query fails.
	 */
	private Inventory mTickets = null;
	/**
	 * Cache of SKU details keyed implicitly by SKU; setupEditionRow appends an entry the first
	 * time a ticket's details are found, so later rows with the same ticket skip the query to
	 * Play.
	 */
	private ArrayList<SkuDetails> mDetails = new ArrayList<SkuDetails>();
	/**
	 * Created once in onCreate and handed to every launchPurchaseFlow call from the row click
	 * handlers.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener=null;

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;
	/**
	 * Publication and edition of the purchase most recently started; the purchase listener reads
	 * them, so a result is only matched against the last edition the user tapped.
	 */
	private PublicationList.Publication actPublication = null;
	private PublicationList.Edition actEdition=null;
	/**
	 * Shown as a toast when the publication list loads: set to the "not supported" text before
	 * setup, emptied when setup succeeds, replaced by the helper's message when it fails, so the
	 * warning also appears while setup is still pending.
	 */
	private String mPurchaseError = "";
	
    private IInAppBillingService mService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Starter = this;
		
	    // The helper is built at most once per instance; onDestroy resets it to null only when the
	    // activity is finishing.
	    if (mHelper == null)  // not initialized yet
	    {
	    	 // Listener that's called when we finish querying the items and subscriptions we own
            IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, 
                		Inventory inventory) {
                	Log.d(TAG, "Query inventory finished.");

                    // Is it a failure?
                    if (result.isFailure()) {
                        // Failures are only logged; mTickets keeps its previous value.
                        complain("Failed to query inventory: " + result);
                        return;
                    }
                    mTickets=inventory;
                	Log.d(TAG, "Query inventory was successful.");
                }
            };
            
            mPurchaseFinishedListener= new IabHelper.OnIabPurchaseFinishedListener() {
    	        public void onIabPurchaseFinished(IabResult result, Purchase info) 
    	        {
    	            	if (result.isSuccess() && actEdition != null)
    	            	{
    	            		// At launch the payload was the encrypted lid of the tapped edition,
    	            		// so decrypting it and comparing to actEdition's lid ties this
    	            		// purchase to that edition.
    	            		String act= Globals.getCrypt().decrypt(info.getDeveloperPayload());
    	            		if (act.equals(actEdition.getLid()))
    	            		{
    	            	        try
    	            	        {
	    	            			// Stores the payload still encrypted; loadData decrypts each
	    	            			// stored token back to a lid.
	    	            			saveData(info.getDeveloperPayload());
	    	            			Log.d(TAG, "Result saved: "+actEdition.getLid());
	                        		// Consuming makes the SKU purchasable again, so ownership of
	                        		// the edition is recorded only by the locally saved list; any
	                        		// error here is logged and the edition is still opened.
	                        		mHelper.consumeAsync(info, null);
    	            	        }
    	            	        catch (Throwable e)
    	            	        {
    	            	        	Log.d(TAG, "Result: consumeAsync not valid: "+e.getMessage());
    	            	        }
                    			// Opening is posted with a 10 ms delay on zoomHandler instead of
                    			// being run inside the billing callback.
                    			zoomHandler.postDelayed(new Runnable() { public void run() {setEdition(actPublication, actEdition, true, 1,null);} }, 10);
    	            		}
    	            		else Log.e(TAG, "Result: Payload Error Edition not found: "+act);
    	            	}
    	            	else Log.e(TAG, "Result NoSucess: "+result.isSuccess()+" actEdition: "+actEdition);
    	        }
    	    };
		      
	    	// create the helper, passing it our context and the public key to verify signatures with
	        String abonnierendb=getString(R.string.abonnierendb);
	        // The signature key is assembled from three string resources in this order; changing
	        // the order or any part breaks signature checks.
	        String base64EncodedPublicKey = abonnierendb+getString(R.string.key1)+getString(R.string.key3);
			mHelper = new IabHelper(this, base64EncodedPublicKey);

	        // enable debug logging (for a production application, you should set this to false).
	        mHelper.enableDebugLogging(true);
	        // Billing counts as unsupported until the setup callback clears this.
	        mPurchaseError=getString(R.string.billing_not_supported_message);
	        
	        // Hook this into Google Play Billing
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                Log.d(TAG, "Setup finished.");

	                if (!result.isSuccess()) {
	                        // Oh noes, there was a problem.
	                        complain("Problem setting up in-app billing: " + result);
	                        mPurchaseError=result.getMessage();
	                        return;
	                }
	                mPurchaseError="";

	                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                Log.d(TAG, "Setup successful. Querying inventory.");
	                // Queries owned items with details, passing no extra SKUs; per-edition SKUs
	                // are fetched later in setupEditionRow.
	                mHelper.queryInventoryAsync(true,null, mGotInventoryListener);
	            }
	        });
	    }	
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		try
		{
			MenuItem kiosk = menu.findItem(de.galvaza.android.R.id.kiosk);
			if (kiosk!=null)
			{
				// The menu entry switches to the other view: in ABO mode it offers Kiosk,
				// otherwise Abo, with the matching icon.
				kiosk.setTitle(mode=="ABO"?de.galvaza.android.R.string.Kiosk:de.galvaza.android.R.string.Abo);
				kiosk.setIcon( mode=="ABO"?de.galvaza.android.R.drawable.kiosk:de.galvaza.android.R.drawable.meinabo);
			}
		}
		catch (Throwable e)
		{
			
		}
		return true;
	}

	@Override protected void onDestroy() {
	    Log.d(TAG, "Destroying helper.");
	    // The helper is disposed only when the activity is really finishing, so a recreation keeps
	    // no stale service binding while a normal destroy without finishing leaves it alone.
	    if (isFinishing())
	    {
		    try {if (mHelper != null) mHelper.dispose();} catch (Throwable e) {}
			mHelper = null;
	    }
	    super.onDestroy();
	}
	
	/** getListOfPublications():
	 * 	Publication Liste: User Mode
	 * @param abo - Publication-Liste für User-Modus
	 * @return Liste von Titeln
	 */
	@Override
	protected ArrayList<String> getListOfPublications(PublicationList abo)
	{	
		// Testpaper: User-Mode, aber alle Möglichkeiten
		boolean isTestPublisher=abo.getBid().equals( getString(R.string.testpublication_bid));
		// The test publication suppresses the billing error toast so it can be used without
		// working billing.
		if (isTestPublisher==false && mPurchaseError!=null && mPurchaseError.length()>0)
		{
        	zoomHandler.postDelayed(new Runnable() { public void run() {Toast.makeText(BillingVerlagActivity.this, mPurchaseError, Toast.LENGTH_LONG).show();} }, 10);
		}

		// Only KIOSK mode needs the purchase marking; all other modes use the superclass list
		// unchanged.
		if (mode!="KIOSK")
		{
			return super.getListOfPublications(abo);
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String myuser="";
			// The stored user name is used only if the "userok" flag says the login was accepted;
			// otherwise no user list is loaded and nothing is marked.
			if (prefs.getBoolean("userok", false )==true)
			{
				myuser=prefs.getString("user", "");
			}		
			
			// Nur den Benutzer überprüfen
			PublicationList userliste=new PublicationList();
			userliste.setBid( abo.getBid());
			if (myuser.length()>0)
			{
				Loader.getPublicationList(myuser, userliste);
			}
			
			// Und die gezeigte Kiosk-Mode Liste
			long beg = java.lang.System.currentTimeMillis();		
			// An empty user name loads the full kiosk list into abo.
			Loader.getPublicationList("",abo);
			java.lang.System.out.println("getPublications done "+(java.lang.System.currentTimeMillis () - beg)+" ms ");
			Log.d( "UserList", "getPublications done "+abo.getBid()+":"+abo.getAuswahl().size());
			int len=abo.getPublications().size();
			// Example: if the kiosk list holds publications A, B, C and the user list finds only
			// B, only B gets isAbo=true, which setupEditionRow later uses to show B's editions as
			// normal rows.
			for (int i=0; i < len; i++)
			{
				PublicationList.Publication x=abo.getPublications().get(i);
				// Markiert, was der Benutzer schon abonniert hat
				if (userliste.find(x.getIdent())!=null)
				{
					x.isAbo=true;
				}
			}
		}
		return abo.getAuswahl();
	}
	
	@Override
	protected boolean hasBilling()
	{
		  return true;
	}

	protected void setEditionList(PublicationList.Edition pAusgaben[])
	{
	}
	
	@Override
	protected TableRow setupEditionRow(final PublicationList.Edition x,  
									   int type,
									   final PublicationList.Publication mPublication, 
									   final TableLayout table,
									   final Dialog dialog, 
									   final View content)
	{
		TableRow trElement=null;
		// Subscribed publications of an active user get the superclass's normal row; every other
		// edition gets a purchase row.
		if (mActivePublication!=null && mActivePublication.isUseractiv()==true && mPublication!=null && mPublication.isAbo==true)
		{		
			// Für ABO (== nicht hasBilling()), User-Modus die normale Liste
			trElement = super.setupEditionRow(x, type, mPublication, table, dialog, content);

		}
		else
		{
			// Billing: Prüfen, ob die Ausgabe gekauft wurde
			boolean gekauft=false;
			SkuDetails mDetail=null;
			try
			{
				// Bought if the edition's lid is among the decrypted saved tokens.
				Set<String> all = loadData();
				gekauft = all.contains( x.getLid() );
				
				// Preis abfragen
				int len=mDetails.size();
				// Linear search of the cache for details whose SKU equals this edition's ticket.
				for (int i=0; i < len;i++)
					if (mDetails.get(i).getSku()!=null && x.getTicket()!=null)
					if (mDetails.get(i).getSku().equals(x.getTicket()))
					{
						mDetail=mDetails.get(i);
						break;
					}
				if (mDetail==null)
				{
					// Benötige mehr Informationen zu diesem Ticket
					ArrayList<String> moreSkus = new ArrayList<String>();
					moreSkus.add(x.getTicket());
					// Asks Play for this single ticket; any exception here (for example a null
					// helper) is caught below and leaves mDetail null, which hides the buy button.
					Inventory xxx = mHelper.queryInventory(true, moreSkus);
					mDetail=xxx.getSkuDetails(x.getTicket());
					if (mDetail!=null) mDetails.add(mDetail);
					
					// DEBUG: Offene Purchases auflösen
					try
					{
						Purchase hasPurchase=xxx.getPurchase(x.getTicket());
						Log.d(TAG, "Purchase: "+x.getTicket()+":"+(hasPurchase!=null ? ""+hasPurchase.getPurchaseState()+":"+hasPurchase.getItemType(): "null"));
						// Any owned purchase found for this ticket is consumed so it does not stay
						// open on the account.
						if (hasPurchase!=null) mHelper.consumeAsync(hasPurchase, null);
					}
					catch (Throwable e) 
					{
						e.printStackTrace();
					}
				}
			    
			}
			catch (Throwable e) 
			{
				e.printStackTrace();
			}
			
			// DEBUG
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A non-empty "billing" preference replaces the ticket as the SKU passed to the
            // purchase flow; price lookup above still used the ticket, so with preference "x" the
            // row shows the ticket's price but buys "x".
            String new_billing=prefs.getString("billing", "");
        	String testbilling=x.getTicket();
        	if (new_billing.length()>0) testbilling=new_billing;
        	
			Log.d(TAG, "Edition: "+x.getIdent()+":"+x.getTicket()+":"+(mDetail!=null ? ""+mDetail.getDescription()+":"+mDetail.getPrice(): "Preis: null")+" billing:"+testbilling);
			// DEBUG

			View row = getLayoutInflater().inflate(de.galvaza.android.R.layout.editionelement,  table, false);
			trElement=(TableRow) row.findViewById(de.galvaza.android.R.id.editionrow);
			
			ImageView aView = (ImageView) row.findViewById(de.galvaza.android.R.id.rowimageView);
			TextView  cView = (TextView) row.findViewById(de.galvaza.android.R.id.rowtextView);
	        ImageView bView = (ImageView) row.findViewById(de.galvaza.android.R.id.rowweiter);
	        if (bView!=null) bView.setVisibility(View.GONE);
	        final ImageView gekauftView = (ImageView) row.findViewById(de.galvaza.android.R.id.rowgekauft);
			Button kaufen=(Button)row.findViewById(de.galvaza.android.R.id.kaufen);
			if (kaufen!=null)
			{
				// Button gekauft / Kaufen...				
				if (gekauft==false)
				{
					// Without SKU details there is no price to show, so the edition cannot be
					// bought from this row.
					if (mDetail==null)
						kaufen.setVisibility(View.GONE);
					else
					{
						// Price on the first line, button label on the second.
						String text=(mDetail!=null ? mDetail.getPrice()+"\n" : "")+getString(R.string.billing_button);
						kaufen.setText(text);
					}
				}
				else
				{
					kaufen.setText(R.string.billing_done_button);
					if (gekauftView!=null) gekauftView.setVisibility( View.VISIBLE);
				}
			}
			ImageView download = (ImageView) row.findViewById(de.galvaza.android.R.id.download);
			// For unbought editions the download icon is hidden and null is passed to the image
			// loader, so it gets no download indicator to update.
			if (gekauft==false)
			{
				if (download!=null) download.setVisibility(View.GONE);
				download=null;
			}
			ImageCacheLoader.getInstance().globalLoadImage ( x, aView, download, new Rect(0,0,0,0));
			cView.setText(x.getAnzeige());

        	// Final copies so the click listeners see the values computed for this row.
        	final boolean final_gekauft=gekauft;
        	final String final_billing=testbilling;
	        if (kaufen!=null)
	        {
		        kaufen.setOnClickListener(
		        		new View.OnClickListener()
		        		{
		        			public void onClick(View arg0) 
		        			{
		        				try
		        				{
			        				zoomHandler.postDelayed(new Runnable() { public void run() {windowFadeOut(content);} }, 10);
				        			if (final_gekauft) setEdition(mPublication, x, true, 1,null);
				        			else
				        			{
				        				// Stored before launching so the purchase listener can
				        				// check the payload against this edition and open it
				        				// afterwards.
				        				actPublication=mPublication;
				        				actEdition=x;
						        	    try
						        	    {
				                            mHelper.launchPurchaseFlow(BillingVerlagActivity.this, final_billing, RC_REQUEST, 
				                                    mPurchaseFinishedListener, Globals.getCrypt().encrypt(x.getLid()));
						        	    }
						        	    catch (IllegalStateException e)
						        	    {
						        	    	// Eine andere asynchrone Operation läuft noch
						        	    	Toast.makeText(BillingVerlagActivity.this, "Vorgang abgebrochen. Bitte wiederholen Sie den Vorgang.", Toast.LENGTH_SHORT).show();
						        	    	// Clears the helper's in-progress flag so the next tap
						        	    	// can start a purchase; the dialog stays open for the
						        	    	// retry.
						        	    	mHelper.flagEndAsync();
						        	    	return;
						        	    }
				        			}
				        			dialog.dismiss();
				        			mLoadEdition=null;
		        				}
		        				catch (Exception e)
		        				{
		        					dialog.dismiss();
		        					Toast.makeText(BillingVerlagActivity.this, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();
		        				}
		        			}
		        		}
		        );
	        }
        	// The cover image does the same as the buy button, but an IllegalStateException here
        	// falls into the generic catch, which closes the dialog and shows the error text.
        	aView.setOnClickListener(
        			new View.OnClickListener()
        			{
         			public void onClick(View arg0) 
         			{
	        				try
	        				{
		        				zoomHandler.postDelayed(new Runnable() { public void run() {windowFadeOut(content);} }, 10);
			        			if (final_gekauft) setEdition(mPublication, x, true, 1,null);
			        			else
			        			{
			        				actPublication=mPublication;
			        				actEdition=x;
			                        mHelper.launchPurchaseFlow(BillingVerlagActivity.this, final_billing, RC_REQUEST, 
			                                mPurchaseFinishedListener, Globals.getCrypt().encrypt(x.getLid()));
			        			}
			        			dialog.dismiss();
			        			mLoadEdition=null;
	        				}
	        				catch (Exception e)
	        				{
	        					dialog.dismiss();
	        					Toast.makeText(BillingVerlagActivity.this, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();
	        				}
	        			}
         			}
        	);
		}
		return trElement;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG, "onActivityResult: "+requestCode);
	    // Forwarding is required: only handleActivityResult delivers the purchase result to
	    // mPurchaseFinishedListener; the superclass still gets every result.
	    if (mHelper.handleActivityResult(requestCode, resultCode, data)) 
	    {
	        Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	    void complain(String message) {
	        Log.e(TAG, "**** Billing Error: " + message);
	    }
	    
	    /**
	     * Prepends the token: with "B,C" stored, saving "A" gives "A,B,C"; with nothing stored,
	     * just "A". Duplicates are kept, and loadData's set collapses them.
	     */
	    private void saveData(String ident) 
	    {
	    	String old=getPreferences(MODE_PRIVATE).getString("Billing", "");
	        SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
	        spe.putString("Billing", ident+ (old.length()>0 ?",":"")+old );
	        spe.commit();
	        Log.d(TAG, "Saved data: Ticket = " + ident);
	    }

	    /**
	     * Splits the stored list on commas and decrypts each token; an empty or missing value
	     * yields an empty set, meaning nothing was bought.
	     */
	    private Set<String> loadData() 
	    {
	        Set<String> all=new HashSet<String>();
	        String old=getPreferences(MODE_PRIVATE).getString("Billing", "");
	        StringTokenizer elemns = new StringTokenizer(old,",");
	        while (elemns.hasMoreTokens() )
	        {
	        	String token=elemns.nextToken();
	        	all.add(Globals.getCrypt().decrypt(token));
	        }
	        return all;
	    }

	
}
