package com.jaltenex.jiezu.passenger.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtil {

	/**
	 * Copies the whole stream into the file, replacing what it held, and closes both. A failed copy
	 * deletes the partly written file, so a later reader never sees half an image.
	 */
	public static void copy(InputStream in, File file) throws IOException {
		OutputStream out = null;
		boolean done = false;
		try {
			// FileOutputStream truncates an existing file, so earlier content is replaced, not
			// appended to.
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// read may return fewer bytes than the buffer holds, so only the first n are written.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Set only after the last write. Any exception before this leaves it false, and the
			// file is deleted below.
			done = true;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// the copy result does not depend on closing the source
			}
			if (out != null) {
				out.close();
			}
			if (!done) {
				file.delete();
			}
		}
	}
}
