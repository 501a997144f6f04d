package com.jaltenex.jiezu.passenger.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers.
 */
public class BitmapUtil {

	/**
	 * Decodes an image file; null when the file is missing, is not an image, or memory runs out.
	 */
	public static Bitmap getBmp(File file) {
		// Checked before decoding, so a missing path or a directory never reaches BitmapFactory.
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			// decodeFile returns null for data it cannot decode. A large image can raise
			// OutOfMemoryError, which is caught here, so callers only need to test for null.
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (OutOfMemoryError e) {
			LogUtil.error("BitmapUtil.getBmp() " + file, e);
			return null;
		}
	}
}
