package de.galvaza.extern;

import android.os.Parcelable;

/**
 * Stub which returns our compat creator.
 */
class ParcelableCompatCreatorHoneycombMR2Stub {
    /**
     * Returns a new creator that wraps the given callbacks on every call.
     */
    static <T> Parcelable.Creator<T> instantiate(ParcelableCompatCreatorCallbacks<T> callbacks) {
        return new ParcelableCompatCreatorHoneycombMR2<T>(callbacks);
    }
}
