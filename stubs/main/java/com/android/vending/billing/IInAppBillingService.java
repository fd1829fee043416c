// The store's in-app billing interface (com.android.vending), called members only; the Stub
// serves in-process binders (queryLocalInterface), the store stand-in in stubs/test uses it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/** 0 (OK) when the store sells items of this type ("inapp") to this package. */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** skusBundle: ITEM_ID_LIST; answer: RESPONSE_CODE, DETAILS_LIST (JSON per SKU). */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** Answer: RESPONSE_CODE, BUY_INTENT (PendingIntent of the store's purchase screen). */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** Answer: RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** 0 (OK) when the purchase with this token was consumed. */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind the binder; null when it is none (only in-process binders). */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof IInAppBillingService) ? (IInAppBillingService) iin : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
