/*
 * Implements the Crypt interface with a key field; getCrypt returns null.
 */
package de.galvaza.android.digipaper.util;

public class BaseCrypt implements de.galvaza.android.interf.Crypt {

    protected String Key = "CRYPT_KEY_PLACEHOLDER";

	@Override
	public Crypt getCrypt() {
		return null;
	}	
}
