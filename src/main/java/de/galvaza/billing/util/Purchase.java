package de.galvaza.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reports (purchase JSON); IabHelper builds it only after its signature
 * verified with the app's public key.
 */
public class Purchase {
	String mItemType;
	String mSku;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;

	Purchase(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	/** The payload given to launchPurchaseFlow */
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	/** 0 purchased, 1 canceled, 2 refunded */
	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getItemType() {
		return mItemType;
	}
}
