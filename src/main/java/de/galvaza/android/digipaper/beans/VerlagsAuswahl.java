/*
 * Holds the list of PublicationLists together with a base URL and a content URL. It saves and
 * restores them either by Java object serialization through store and createFromFile, or as raw
 * Parcel bytes through storeParcel and createFromFile2. The parcel form writes baseUrl, contentUrl
 * and the list in that order, and the Parcel constructor reads them back in the same order. The
 * current list actPub travels only with object serialization, so after a parcel round trip
 * getActList returns null.
 */
package de.galvaza.android.digipaper.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class VerlagsAuswahl implements Parcelable, Serializable {
	
	private static final long serialVersionUID = 1L;

	/* ==============================================================================
	 * Verlagsseite
	 * ============================================================================== */

	protected ArrayList<PublicationList> mPublicationList = null;
	protected String baseUrl = "";
	protected String contentUrl = "";
	/**
	 * Set by addList to the last added list.
	 */
	protected PublicationList actPub = null;

	public VerlagsAuswahl() {
		mPublicationList = new ArrayList<PublicationList>();
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes, or the fields get mixed up.
	 */
	public VerlagsAuswahl(Parcel source) {
		baseUrl = source.readString();
		contentUrl = source.readString();
		mPublicationList = (ArrayList<PublicationList>) source.readSerializable();
	}
	
	public VerlagsAuswahl(ArrayList<PublicationList> m, String url, String c) {
		mPublicationList = m;
		this.baseUrl = url;
		this.contentUrl = c;
	}
	
	public PublicationList getActList() {
		return actPub;
	}
	
	/**
	 * Appends without a duplicate check, and recreates the list if set had made it null.
	 */
	public void addList(PublicationList act) {
		actPub = act;
		if (mPublicationList==null) {
			mPublicationList = new ArrayList<PublicationList>();
		}
		mPublicationList.add(act);
	}
	
	public static final Parcelable.Creator<VerlagsAuswahl> CREATOR = new Parcelable.Creator<VerlagsAuswahl>() {
		public VerlagsAuswahl createFromParcel(Parcel source) {
			return new VerlagsAuswahl(source);
		}

		public VerlagsAuswahl[] newArray(int size) {
			return null;
		}
	};

	/**
	 * A null dest writes nothing.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		if (dest!=null) {
			dest.writeString(baseUrl);
			dest.writeString(contentUrl);
			dest.writeSerializable(mPublicationList);
		}
	}
	
	public String getUrl() {
		return baseUrl;
	}
	
	public String getContentUrl() {
		return contentUrl;
	}
	
	public void setUrl(String b) {
		baseUrl = b;
	}
	
	public void set(ArrayList<PublicationList> list) {
		mPublicationList = list;
	}

	public ArrayList<PublicationList> get() {
		return mPublicationList;
	}

	// Gibt eine Bitmaske für die Sonderobjekte der Klasse zurück
	public int describeContents() {
		return 0;
	}

	/**
	 * Replaces any existing file with the serialized object graph, which includes every
	 * PublicationList, Publication and Edition. IO failures are logged and not rethrown.
	 */
	public void store(String path) throws IOException {

	    try {
        	File myFile = new File(path);
        	if (myFile.exists()) {
        		myFile.delete();
        	}
	        OutputStream file = new FileOutputStream(path);
	        OutputStream buffer = new BufferedOutputStream(file);
	        ObjectOutput output = new ObjectOutputStream(buffer);
	        try {
	        	output.writeObject(this);
	        } finally {
	        	output.close();
	        }
	    } catch (IOException ex){
			Log.e("VerlagsAuswahl", "Cannot perform output.", ex);
	    }
	}
	
	/**
	 * Produces the byte layout that createFromFile2 reads back.
	 */
	public void storeParcel(String path) throws IOException {
		Parcel p = Parcel.obtain();
		writeToParcel(p, 0);
		p.marshall();

		FileOutputStream out = new FileOutputStream(path);
		out.write(p.marshall());
		out.close();

	}

	/**
	 * Returns null when the file cannot be read or holds an unknown class.
	 */
	public static VerlagsAuswahl createFromFile(String name) throws Exception {
		
		VerlagsAuswahl recovered = null;

		try {
	    InputStream file = new FileInputStream(name);
	    InputStream buffer =  new BufferedInputStream(file);
	    ObjectInput input = new ObjectInputStream(buffer);
	      try {
	        recovered = (VerlagsAuswahl) input.readObject();
	      } finally {
	        input.close();
	      }
	    } catch(ClassNotFoundException ex){
			Log.e("VerlagsAuswahl", "Cannot perform input. Class not found.", ex);
	    } catch(IOException ex){
			Log.e("VerlagsAuswahl", "Cannot perform input.", ex);
	    }
	    
	    return recovered;
	}
	
	/**
	 * Reads the whole file into a buffer sized by the file length. setDataPosition(0) is needed
	 * because unmarshall leaves the position at the end of the data, so reading would otherwise
	 * start past it.
	 */
	public static VerlagsAuswahl createFromFile2(String name) throws Exception {
		Parcel p = Parcel.obtain();

		File in = new File(name);
		byte[] buffer = new byte[(int)in.length()];

		FileInputStream ins = new FileInputStream(in);
		try {
			ins.read(buffer);
		} finally {
			ins.close();
		}

		p.unmarshall(buffer, 0, buffer.length);
		p.setDataPosition(0);
		
        return CREATOR.createFromParcel(p);
        
	}

}
