package de.galvaza.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the store sells, read from one JSON entry of the store's DETAILS_LIST.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mDescription;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	/** Formatted price with currency, as the store shows it */
	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
