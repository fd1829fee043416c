package de.galvaza.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What IabHelper learned from the store: item details and the (verified) owned purchases, by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Details of the item, null if not queried or unknown to the store */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** The owned purchase of the item, null if not owned */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
