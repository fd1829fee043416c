package de.galvaza.extern;

import android.view.ViewConfiguration;

/**
 * Implementation of {@link ViewConfiguration} API for Froyo release of platform internal APIs.
 */
class ViewConfigurationCompatFroyo  {
	
    /**
     * Calls the platform method directly, which the running platform must provide.
     */
    public static int getScaledPagingTouchSlop(final ViewConfiguration config) {
        return config.getScaledPagingTouchSlop();
    }
}
