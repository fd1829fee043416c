/*
 * Holds one shared, lazily created instance of the app's current selection and settings. It stores
 * the publisher list, the chosen publisher, publication, edition and page list, the current page
 * and element, the base URL and paths, the loader, the base page size, the subscription flag and
 * the account. Callers reach it through getInstance, which returns the same object on every call.
 * setPages also realigns the current page and numbers the page positions, and the loader getters
 * create the Loader the first time either one is called.
 */
package de.galvaza.android.digipaper.util;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Environment;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.Account;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;

import java.util.ArrayList;

public class Data {
	private static String TAG = "Data";
	/**
	 * Created on the first getInstance call and kept afterwards; setters change the fields of this
	 * one object, never the reference.
	 */
	private static Data INSTANCE = null;
	private ArrayList<PublicationList> publicationList = null;
	private ArrayList<Loader.RessourceLoc> ressorts = null;
	private PublicationList verlag = null;
	private PublicationList.Publication ausgabe = null;
	private PageList pages = null;
	private PageList.Page page = null;
	private PublicationList.Edition datum = null;
	private PageList.PageElem element = null;
	private String cacheDir = "";
	private String baseUrl = "";
	/**
	 * Passed to Loader.setup by the no-argument getLoader, so it must be set before that first
	 * call to take effect.
	 */
	private String basePath = "";
	private Loader loader = null;
	private PointF basePageSize = null;
	private boolean isAbo = false;
	private Account account = new Account();

	/**
	 * Singleton
	 */
	private Data() {
	}

	public static Data getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Data();
		}

		return INSTANCE;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public void setCacheDir(String cachDir) {
		this.cacheDir = cachDir;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String base) {
		this.baseUrl = base;
	}

	public void setBasePath(String base) {
		this.basePath = base;		
	}

	public String getBasePath() {
		return basePath;
	}

	public boolean isAbo() {
		return isAbo;
	}

	public void setAbo(boolean isAbo) {
		this.isAbo = isAbo;
	}

	/**
	 * Whichever getLoader overload runs first builds the loader, here from the url string resource
	 * and the external storage root after Globals.init; later calls return that loader whatever
	 * the argument.
	 */
	public Loader getLoader(Activity activity) {
		if (loader == null) {
			Globals.init(activity);
			loader = new Loader();
			loader.setup(activity.getString(R.string.url), Environment.getExternalStorageDirectory().getAbsolutePath());
			android.util.Log.e(TAG, "must instance: Loader(2)");
		}
		return loader;
	}

	/**
	 * Falls back to basePath for setup and skips Globals.init, unlike the Activity overload.
	 */
	public Loader getLoader() {
		if (loader == null) {
			loader = new Loader();
			loader.setup(basePath);
			android.util.Log.e(TAG, "must instance: Loader");
		}
		return loader;
	}

	public void setLoader(Loader loader) {
		this.loader = loader;
	}

	public ArrayList<PublicationList> getPublicationList() {
		return publicationList;
	}

	public void setPublicationList(ArrayList<PublicationList> publicationList) {
		this.publicationList = publicationList;
	}

	public ArrayList<Loader.RessourceLoc> getRessorts() {
		return ressorts;
	}

	public void setRessorts(ArrayList<Loader.RessourceLoc> r) {
		this.ressorts = r;
	}

	public PublicationList getVerlag() {
		return verlag;
	}

	public void setVerlag(PublicationList verlag) {
		this.verlag = verlag;
	}

	public PublicationList.Publication getAusgabe() {
		return ausgabe;
	}

	/**
	 * The placeholder Publication is built fresh on each call and not stored, so changes made to
	 * it are lost.
	 */
	public PublicationList.Publication getAusgabeIgnoreNull() {
		if (ausgabe != null)
			return ausgabe;
		else
			return new PublicationList.Publication();
	}

	public void setAusgabe(PublicationList.Publication ausgabe) {
		this.ausgabe = ausgabe;
	}

	public PageList getPages() {
		return pages;
	}

	public void setPages(PageList pages) {
		this.pages = pages;

		// Swaps the current page for the matching entry that the new list's getPage returns, so
		// the selection follows a reloaded list; with a null list the old page stays.
		if (this.page != null)
			if (pages != null)
				page = pages.getPage(page);

		// Seitenposition merken
		int len;
		// A null list or null page collection counts as zero pages, so the loop below is skipped.
		if (pages != null && pages.getPages() != null)
			len = pages.getPages().size();
		else
			len = 0;

		// Stores each page's index as its position, e.g. three pages get positions 0, 1 and 2.
		for (int i = 0; i < len; i++) {
			pages.getPages().get(i).setPosition(i);
		}
	}

	public PageList.Page getPage() {
		return page;
	}

	/**
	 * Returns a new unstored page with number "0" and empty texts when none is selected.
	 */
	public PageList.Page getPageIgnoreNull() {
		if (page != null)
			return page;
		else
			return new PageList.Page("0", "", "");
	}

	public void setPage(PageList.Page page) {
		this.page = page;
	}

	public PublicationList.Edition getDatum() {
		return datum;
	}

	public void setDatum(PublicationList.Edition datum) {
		this.datum = datum;
	}

	public PageList.PageElem getElement() {
		return element;
	}

	public void setElement(PageList.PageElem element) {
		this.element = element;
	}

	public PointF getBasePageSize() {
		return basePageSize;
	}

	public void setBasePageSize(PointF basePageSize) {
		this.basePageSize = basePageSize;
	}

	public Account getAccount() {
		// Replaces a null account, e.g. after setAccount(null), so callers always receive an
		// object.
		if (account == null)
			account = new Account();

		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

}
