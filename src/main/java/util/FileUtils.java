/*
 * Reads whole files or streams into byte arrays, copying through an 8 KB buffer; the path variant
 * opens and closes its own stream.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers of the tile caches.
 */
public class FileUtils {

	/**
	 * Reads the whole file at path.
	 */
	public static byte[] readBytes(String path) throws IOException {

		InputStream in = new FileInputStream(path);
		// The finally block closes the file even when reading throws.
		try {
			return readBytes(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8 * 1024];
		int read;
		// read returns -1 only at the end and may fill part of the buffer, so only the bytes read
		// are copied; an empty stream gives an empty array.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
