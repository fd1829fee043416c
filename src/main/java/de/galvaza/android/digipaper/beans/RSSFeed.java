/*
 * Holds a feed's items and remembers which ones were read across sessions by storing their guids,
 * joined by commas, under the key "RSSFeed" in SharedPreferences. loadData must run first, because
 * it keeps the preferences for saveData and marks matching items as read. Before loadData has run,
 * saveData fails on the null context and only logs the error. Guids of items no longer in the list
 * are dropped at the next save, since only read items that are present get written.
 */
package de.galvaza.android.digipaper.beans;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class RSSFeed implements Serializable {
		
	private static final long serialVersionUID = 1L;
	private static final String TAG = "RSSFeed";
	protected ArrayList<RSSItem> mRSSItems = null;
	/**
	 * Set by loadData and reused by saveData.
	 */
	protected SharedPreferences context = null;

	public RSSFeed() {
		mRSSItems = new ArrayList<RSSItem>();
	}
	
	public RSSFeed(ArrayList<RSSItem> m) {
		mRSSItems = m;
	}
	
	public ArrayList<RSSItem> getList() {
		return mRSSItems;
	}
	
	/**
	 * Returns a new list, so changing it does not alter the feed, but the items in it are the same
	 * objects.
	 */
	public ArrayList<RSSItem> getUnRead() {
		ArrayList<RSSItem> ret = new ArrayList<RSSItem>();
		int len = 0;
		if (mRSSItems!=null) len = mRSSItems.size();
		for (int i=0; i<len; i++) {
			if (!mRSSItems.get(i).read) ret.add(mRSSItems.get(i));
		}
		
		return ret;
	}
	
	public boolean hasUnRead() {
		return getUnRead().size()>0;
	}

	/**
	 * With three read items the stored value is "g1,g2,g3", and with no read items it is "". If
	 * commit reports failure, apply is tried once more on API 9 and above, and any Throwable is
	 * only logged.
	 */
	@SuppressLint("NewApi")
	public void saveData() {
		try {
			SharedPreferences.Editor spe = context.edit();
			String item = "";
			int len = 0;
			if (mRSSItems!=null) len = mRSSItems.size();
			for (int i=0; i<len; i++) {
				if (mRSSItems.get(i).isRead()) item = item + (item.length()>0 ? "," : "") + mRSSItems.get(i).getGuid();
			}
	
			spe.putString(TAG, item);
	
			boolean didIt = spe.commit();
			if (!didIt) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				    spe.apply();
				}
			}
			Log.d(TAG, "Saved data: "+item+" : "+didIt);
		} catch (Throwable e) {
			Log.d(TAG, "Saved data: "+e.getMessage());
		}
	
	}
	
	public void loadData(SharedPreferences context) {
		
		this.context = context;
		
		String old = context.getString(TAG, "");
		// StringTokenizer skips empty tokens, so an empty stored value marks nothing. Each stored
		// guid marks only the first item with that guid.
		StringTokenizer elemns = new StringTokenizer(old,",");
		while (elemns.hasMoreTokens()) {
			String item = elemns.nextToken();
			int len = 0;
			if (mRSSItems!=null) len = mRSSItems.size();
			for (int i=0; i<len; i++) {
				if (mRSSItems.get(i).getGuid().equals(item)) {
					mRSSItems.get(i).setRead(true);
					break;
				}
			}
		}
		Log.d(TAG, "Load data: "+old);
	}
	
	public static class RSSItem implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		protected String title = "";
		protected String link = "";
		protected String description = "";
		protected String author = "";
		protected String pubDate = "";
		protected String guid = "";
		protected boolean read = false;
	
		/* ==============================================================================
		 * Getter/Setter
		 * ============================================================================== */
	
		public String getTitle() {
			return title;
		}
	
		public void setTitle(String title) {
			this.title = title;
		}
	
		public String getLink() {
			return link;
		}
	
		public void setLink(String link) {
			this.link = link;
		}
		
		public String getDescription() {
			return description!=null ? description : "";
		}
		
		/**
		 * Cuts the text to 50 characters plus "...", so a 60-character text gives 53 characters.
		 * Line breaks and carriage returns become spaces after the cut.
		 */
		public String getDescriptionShort() {
			return (getDescription().length()>50 ? getDescription().substring(0,50) + "..." : getDescription()).replaceAll("\\n"," ").replaceAll("\\r"," ");
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
	
		public String getAuthor() {
			return author;
		}
	
		public void setAuthor(String author) {
			this.author = author;
		}
	
		public String getPubDate() {
			return pubDate;
		}
	
		public void setPubDate(String pubDate) {
			this.pubDate = pubDate;
		}
	
		public String getGuid() {
			return guid;
		}
	
		public void setGuid(String guid) {
			this.guid = guid;
		}
	
		public boolean isRead() {
			return read;
		}
	
		public void setRead(boolean read) {
			this.read = read;
		}
	}
}
