/*
 * Drives a pull-parser loop over an XML stream and passes each text chunk, and each element that
 * has attributes, to subclass callbacks. Location keeps the slash-joined path of the open
 * elements: START_TAG pushes and END_TAG pops, so during a callback location.getPath() names the
 * element the event belongs to. get always returns the target it was given, whether parsing
 * finished or stopped early.
 */
package de.galvaza.android.xml;

import de.galvaza.android.digipaper.util.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class BaseParser {
	protected XmlPullParser xpp;
	protected Location location = null;
	
	
	/**
	 * A fresh parser and Location are made on every call, so nesting from an earlier stream cannot
	 * carry over. A failure inside next() is logged and ends parsing, returning ziel with whatever
	 * the callbacks filled so far. Exceptions from the factory, from setInput or from the
	 * callbacks propagate.
	 */
	public Object get (InputStream eingabe, Object ziel) throws SAXException, IOException, ParserConfigurationException, XmlPullParserException {
		boolean parsing = true;
		location = new Location();

		xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(eingabe, "UTF-8"); // pass input whatever xml you have

		int eventType;
		location.clear();
		while (parsing) {
			try {
				eventType = xpp.next();
			} catch (Throwable t) {
				FileLogger.log ("Parser", "Error: "+t.getMessage()+" ignoring");
				return ziel;
			}
			
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.END_DOCUMENT:
				parsing = false;
				break;
			case XmlPullParser.START_TAG:
				location.push (xpp.getName(), xpp.getNamespace());
				// The push happens before the callback, so the path already ends in this element.
				// Elements without attributes never reach gotAttributes.
				if (xpp.getAttributeCount() > 0) gotAttributes (xpp.getNamespace(), xpp.getName());
				break;
			case XmlPullParser.END_TAG:
				location.pop();
				break;
			case XmlPullParser.TEXT:
				// Under the XmlPullParser API a TEXT event carries no element name or namespace,
				// so subclasses go by location instead. Whitespace between tags also arrives here,
				// at the parent's path.
				got (xpp.getNamespace(), xpp.getName(), xpp.getText());
				break;
			default:
				break;
			}
		}
		return ziel;
	}
	
	protected abstract void gotAttributes (String namespace, String name);
	protected abstract void got (String ns, String tag, String text);
	
	
	/**
	 * A string builder holds the path and a stack holds its earlier lengths, so pop can cut the
	 * path back in one step.
	 */
	public static class Location {
		// Beginn eigener Stringbuf
		private static final int HASH_CODE_CACHE_SIZE = 512;
		private int hashCode = 0;
		private Integer[] hashCodeCache = new Integer[HASH_CODE_CACHE_SIZE];
		private StringBuilder path = new StringBuilder(256);
		private List<Integer> lengthList = new ArrayList<Integer>(16);

		public String getPath () {
			return path.toString();
		}
		
		/**
		 * Uses the same formula as String.hashCode over the path characters and caches the result
		 * until the next push, pop or clear. A path whose hash is 0 is recomputed on each call.
		 */
		public int hashCode() {
			if (hashCode == 0 && path.length() > 0) {
				for (int i = 0, length = path.length(); i < length; i++) {
					hashCode = 31 * hashCode + path.charAt(i);
				}
			}
			return hashCode;
		}
		
		public Integer getCachedHashCode() {
			hashCode();
			// For example, hash 1027 uses slot 3 and hash -5 uses slot 5. If the slot already
			// holds a different value, a new Integer is returned and the slot keeps its first
			// entry.
			int idx = hashCode % hashCodeCache.length;
			if (idx < 0) idx = -idx;
			Integer ret = hashCodeCache[idx];
			if (ret == null) {
				ret = hashCodeCache[idx] = Integer.valueOf(hashCode);
			} else if (hashCode != ret.intValue()) ret = Integer.valueOf(hashCode);
			return ret;
		}
		
		public void clear () {
			hashCode = 0;
			hashCodeCache = new Integer[HASH_CODE_CACHE_SIZE];
			path.setLength(0);
			lengthList.clear();
		}

		public void push (String tag, String namespace) {
			hashCode = 0;
			// The length before appending is recorded, so "/table" becomes "/table/access" and pop
			// restores length 6. A non-empty namespace is written in brackets before the tag.
			lengthList.add (Integer.valueOf(path.length()));
			path.append ('/');
			if (namespace != null && namespace.length () > 0) {
				path.append ('[').append (namespace).append (']');
			}
			path.append (tag);
		}

		public void pop () {
			hashCode = 0;
			// Popping with no open element makes remove throw IndexOutOfBoundsException; balanced
			// XML keeps push and pop paired.
			Integer newLen = lengthList.remove (lengthList.size () - 1);
			path.setLength (newLen.intValue ());
		}
		// Ende eigener StringBuf
	}
}
