/*
 * Decodes a byte stream as text, picking the charset from a leading byte-order mark. The
 * constructor wraps the stream in a counting filter inside a three-byte pushback buffer. The first
 * read runs init, which peeks at up to three bytes, pushes back those that are not the mark, and
 * builds the InputStreamReader that serves every later read.
 */
package de.galvaza.extern;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reader over an InputStream that honours a byte-order mark (UTF-8, UTF-16 BE/LE) and reads
 * UTF-8 without one. getLength() tells how many bytes were read from the stream.
 */
public class UnicodeReader extends Reader {

	private static final int BOM_SIZE = 3;

	private final PushbackInputStream in;
	private InputStreamReader reader = null;
	private long length = 0;

	public UnicodeReader(InputStream stream) {
		in = new PushbackInputStream(new FilterInputStream(stream) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0)
					length++;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0)
					length += n;
				return n;
			}
		}, BOM_SIZE);
	}

	/** Bytes read from the underlying stream so far. */
	public long getLength() {
		return length;
	}

	private void init() throws IOException {
		if (reader != null)
			return;
		byte[] bom = new byte[BOM_SIZE];
		int n = 0, r;
		// A read may return fewer bytes than asked, so this loops until three are in or the stream
		// ends.
		while (n < BOM_SIZE && (r = in.read(bom, n, BOM_SIZE - n)) > 0)
			n += r;
		String encoding = "UTF-8";
		int skip = 0;
		if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			skip = 3;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			skip = 2;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			skip = 2;
		}
		// E.g. a UTF-16 mark plus one more byte gives n = 3 and skip = 2, so that one byte is
		// pushed back and decoded as text.
		if (n > skip)
			in.unread(bom, skip, n - skip);
		reader = new InputStreamReader(in, encoding);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		init();
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		if (reader != null)
			reader.close();
		else
			in.close();
	}
}
