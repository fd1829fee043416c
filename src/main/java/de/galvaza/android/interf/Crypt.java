/*
 * Exposes a digipaper util Crypt; the full name avoids clashing with this interface.
 */
package de.galvaza.android.interf;

public interface Crypt {

	public de.galvaza.android.digipaper.util.Crypt getCrypt();

}
