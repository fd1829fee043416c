package de.galvaza.android.digipaper.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtilities {

	public static final int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * Copies the whole input stream to the output stream; neither is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Closes the stream if there is one; a failure is only logged.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("IOUtilities", "Could not close stream: " + e.getMessage());
			}
		}
	}
}
