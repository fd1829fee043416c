// Stand-in for the store's billing service (com.android.vending) under Robolectric; it answers
// unpaid: nothing owned, a purchase ends canceled; only a test's own addPurchase sets a purchase.
package de.galvaza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Locale;

public class BillingStandIn extends IInAppBillingService.Stub {
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	private final Context context;
	// purchases set by a test: purchase JSON and its signature
	private final ArrayList<String> data = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();

	BillingStandIn(Context context) {
		this.context = context;
	}

	/**
	 * Makes the stand-in the device's store: known to the package manager, and bindService with
	 * the store's intent reaches it.
	 */
	public static BillingStandIn register(Application app) {
		BillingStandIn store = new BillingStandIn(app);
		ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setPackage(PACKAGE), component, store);
		return store;
	}

	/**
	 * The customer leaves the store's purchase screen without paying: the activity gets
	 * RESULT_CANCELED for the request of its last launched buy intent.
	 */
	public static void cancelPurchase(Activity act) {
		ShadowActivity shadow = shadowOf(act);
		if (shadow.getLastIntentSenderRequest() != null)
			shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED,
					new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
	}

	/**
	 * A test's own purchase: getPurchases reports it until consumed. purchaseJson needs
	 * productId and purchaseToken; the app takes it only if signature (base64, SHA1withRSA)
	 * verifies with the app's public key.
	 */
	public synchronized void addPurchase(String purchaseJson, String signature) {
		data.add(purchaseJson);
		signatures.add(signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	/** Details of each requested SKU; price and text computed from the SKU. Free editions are no product. */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		try {
			for (int i = 0; skus != null && i < skus.size(); i++) {
				String sku = skus.get(i);
				if (sku.equals("FREE"))
					continue;
				int cents = 49 + 50 * (Math.abs(sku.hashCode()) % 4);
				JSONObject o = new JSONObject();
				o.put("productId", sku);
				o.put("type", type);
				o.put("price", String.format(Locale.GERMANY, "%.2f €", cents / 100.0));
				o.put("title", sku);
				o.put("description", "Ausgabe " + sku);
				details.add(o.toString());
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** The store's purchase screen for this SKU; its end is cancelPurchase (unpaid). A free edition is no product. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (sku.equals("FREE")) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return answer;
		}
		Intent screen = new Intent(PACKAGE + ".billing.PURCHASE").setPackage(PACKAGE)
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", OK);
		// each buy screen carries its own SKU and payload
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++)
			skus.add(field(data.get(i), "productId"));
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(data));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (int i = 0; i < data.size(); i++)
			if (field(data.get(i), "purchaseToken").equals(purchaseToken)) {
				data.remove(i);
				signatures.remove(i);
				return OK;
			}
		return ITEM_NOT_OWNED;
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (JSONException e) {
			return "";
		}
	}
}
