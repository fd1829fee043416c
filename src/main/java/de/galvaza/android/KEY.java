/*
 * Exposes three synchronized native lookups by index, backed by the mshkeys library loaded when
 * the class is initialized.
 */
package de.galvaza.android;

public class KEY {
	static {
		System.loadLibrary("mshkeys");
	}

	public synchronized native String url(int Index);

	public synchronized native String name(int Index);

	public synchronized native String passwd(int Index);

}
