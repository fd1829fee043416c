/*
 * Callbacks that build a parcelled object with a class loader and create typed arrays.
 */
package de.galvaza.extern;

import android.os.Parcel;

public interface ParcelableCompatCreatorCallbacks<T> {
	
    public T createFromParcel(Parcel in, ClassLoader loader);
    public T[] newArray(int size);

}
