/*
 * Copies with InputStream.transferTo, leaving both streams open; closeStream skips null and
 * ignores close failures.
 */
package com.maverick.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the SSH client library's stream helpers.
 */
public class IOUtil {
	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

	public static void closeStream(Closeable stream) {
		try {
			if(stream != null)
				stream.close();
		} catch(IOException e) {
		}
	}
}
