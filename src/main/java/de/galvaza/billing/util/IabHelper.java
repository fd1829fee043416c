package de.galvaza.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import de.galvaza.android.digipaper.util.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the store's billing service (IInAppBillingService, API 3): setup,
 * inventory (item details, owned purchases), purchase flow, consume. A purchase counts only if
 * its signature verifies with the public key given to the constructor (RSA, SHA1withRSA);
 * without a valid key every purchase is refused.
 * The async calls run on a thread of their own and call back on the UI thread, one at a time.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// Der Billing-Dienst des Stores
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String STORE_PACKAGE = "com.android.vending";
	static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";

	// Antwortcodes des Stores
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Fehler, die hier entstehen
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1005;

	// Schlüssel in den Bundles und Intents des Stores
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	static final String DETAILS_LIST = "DETAILS_LIST";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context mContext;
	private String mSignatureBase64;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebug = false;
	private boolean mSetupDone = false;
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	// request code of the running purchase flow, -1 if none
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	/**
	 * @param base64PublicKey the app's public key (X.509, base64), verifies the purchases
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	/**
	 * Binds the store's billing service and checks that it sells in-app items; the listener
	 * hears the result (on the UI thread).
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Setup: " + getResponseDesc(response));
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty() || !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// kein Store auf dem Gerät
			mServiceConn = null;
			if (listener != null)
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the store's service; the helper can't be used afterwards. */
	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Owned purchases and, if querySkuDetails, the details of them and of moreSkus.
	 * @throws IllegalStateException if not set up or the store's answer is a failure
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		IabResult result = fillInventory(mService, inv, querySkuDetails, moreSkus);
		if (result.isFailure())
			throw new IllegalStateException(result.getMessage());
		return inv;
	}

	/** queryInventory on a thread of its own; the listener hears the result on the UI thread. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = fillInventory(service, inv, querySkuDetails, moreSkus);
				flagEndAsync();
				if (listener != null)
					mHandler.post(new Runnable() {
						public void run() {
							listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
						}
					});
			}
		}).start();
	}

	/** Consumes the purchase (it can be bought again); the listener may be null. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.mSku : "Error consuming " + purchase.mSku);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.mSku);
				}
				logDebug(result.toString());
				flagEndAsync();
				final IabResult fresult = result;
				if (listener != null)
					mHandler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, fresult);
						}
					});
			}
		}).start();
	}

	/**
	 * Starts the store's purchase screen for the item; it ends in handleActivityResult, which
	 * the activity calls from onActivityResult, and the listener hears the result there.
	 * @param payload comes back in the purchase (getDeveloperPayload)
	 * @throws IllegalStateException if not set up or another async operation runs
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku);
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
		}
		mRequestCode = -1;
		flagEndAsync();
		if (listener != null)
			listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Result of the store's purchase screen; only a purchase with a verified signature succeeds.
	 * @return true if the result belonged to the running purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mRequestCode < 0 || requestCode != mRequestCode)
			return false;
		mRequestCode = -1;
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		int response = data != null ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : BILLING_RESPONSE_RESULT_OK;
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		else if (resultCode != Activity.RESULT_OK || data == null)
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response: " + resultCode);
		else if (response != BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(response, "Problem purchasing item.");
		else {
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			if (!verifyPurchase(purchaseData, data.getStringExtra(INAPP_DATA_SIGNATURE)))
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Ends the running async operation, so another one can start. */
	public synchronized void flagEndAsync() {
		mAsyncInProgress = false;
		mAsyncOperation = "";
	}

	/** Text of a response code of the store or of this class */
	public static String getResponseDesc(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK: return "OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User canceled";
		case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "Service unavailable";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer error";
		case BILLING_RESPONSE_RESULT_ERROR: return "Error";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item already owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item not owned";
		case IABHELPER_REMOTE_EXCEPTION: return "Remote exception";
		case IABHELPER_BAD_RESPONSE: return "Bad response";
		case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
		case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
		default: return "Unknown response " + code;
		}
	}

	/** Fills inv from the store; the result tells whether it worked. */
	private IabResult fillInventory(IInAppBillingService service, Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
		try {
			String pack = mContext.getPackageName();
			String continuation = null;
			do {
				Bundle owned = service.getPurchases(API_VERSION, pack, ITEM_TYPE_INAPP, continuation);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error querying owned items.");
				ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				if (data == null || signatures == null || data.size() != signatures.size())
					return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items incomplete.");
				for (int i = 0; i < data.size(); i++) {
					if (verifyPurchase(data.get(i), signatures.get(i))) {
						Purchase p = new Purchase(ITEM_TYPE_INAPP, data.get(i));
						inv.mPurchaseMap.put(p.mSku, p);
					} else
						Log.w(TAG, "Purchase refused, signature not verified: " + data.get(i));
				}
				continuation = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continuation));

			if (querySkuDetails) {
				ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
				if (moreSkus != null)
					for (String sku : moreSkus)
						if (!skus.contains(sku))
							skus.add(sku);
				if (skus.size() > 0) {
					Bundle query = new Bundle();
					query.putStringArrayList(ITEM_ID_LIST, skus);
					Bundle details = service.getSkuDetails(API_VERSION, pack, ITEM_TYPE_INAPP, query);
					int response = details.getInt(RESPONSE_CODE);
					if (response != BILLING_RESPONSE_RESULT_OK)
						return new IabResult(response, "Error querying item details.");
					ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
					if (list == null)
						return new IabResult(IABHELPER_BAD_RESPONSE, "No item details.");
					for (String json : list) {
						SkuDetails d = new SkuDetails(json);
						inv.mSkuMap.put(d.mSku, d);
					}
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while querying the inventory.");
		}
	}

	/** true if signature (base64) is the signature of data by the owner of the app's public key */
	boolean verifyPurchase(String data, String signature) {
		if (data == null || signature == null || TextUtils.isEmpty(mSignatureBase64))
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// ungültiger Schlüssel oder ungültige Signatur
			Log.e(TAG, "Signature verification: " + e);
			return false;
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone)
			throw new IllegalStateException("IAB helper is not set up, can't " + operation);
	}

	private synchronized void flagStartAsync(String operation) {
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't " + operation + " while " + mAsyncOperation + " is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void logDebug(String msg) {
		if (mDebug)
			Log.d(TAG, msg);
	}
}
