package io.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class providing methods for stream and byte array operations.
 * Contains static methods for reading streams, converting to bytes, and stream copying.
 * This class is non-instantiable and all methods are static.
 */
public abstract class Streams {

	/**
	 * Copies data from an input stream to an output stream.
	 * Reads data in chunks and writes it to the output stream until end of stream.
	 *
	 * @param inputStream  the input stream to read from
	 * @param outputStream the output stream to write to
	 * @throws IOException if an I/O error occurs during reading or writing
	 */
	public static void copyStream(InputStream inputStream,OutputStream outputStream) throws IOException {
		byte[] buf = new byte[4096];
		int len;
		// read returns -1 only at end of stream; a 0-length read keeps looping. Neither stream is
		// closed here.
		while ((len = inputStream.read(buf)) != -1) {
			outputStream.write(buf, 0, len);
		}
	}

	/**
	 * Reads all bytes from an input stream and returns them as a byte array.
	 *
	 * @param inputStream the input stream to read from
	 * @return a byte array containing all data from the input stream
	 * @throws IOException if an I/O error occurs during reading or closing
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		copyStream(inputStream, outputStream);
		// Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
		// returns the data.
		outputStream.close();
		return outputStream.toByteArray();
	}
}
