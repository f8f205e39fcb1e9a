package com.calmenia.mbc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Static bitmap helpers; cannot be instantiated.
 */
public class UtilsBitmap {

	/**
	 * The default Constructor
	 */
	private UtilsBitmap() {
	}

	/**
	 * Resize a Bitmap image from the filename
	 * 
	 * @param filename
	 *            : Bitmap filename
	 * @param maxWidth
	 *            : the maximum width
	 * @param maxHeight
	 *            : the maximum height
	 * @return a Bitmap image
	 */
	public static Bitmap resizeBitmapFromFilename(String filename, int maxWidth, int maxHeight) {
		Bitmap scaledBitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// These options are never passed to decodeFile, so the whole image is decoded at full
		// size.
		options.inJustDecodeBounds = true;

		Bitmap unscaledBitmap = BitmapFactory.decodeFile(filename);

		if (!(maxHeight > 0 && maxWidth > 0)) {
			// A zero or negative bound returns the image unscaled, or null if the file cannot be
			// decoded.
			return unscaledBitmap;
		} else {
			// A file that cannot be decoded is refused as the callers' other bad input is.
			if (unscaledBitmap == null)
				throw new IllegalArgumentException("Cannot decode " + filename);
			float ratio = (float) unscaledBitmap.getWidth() / unscaledBitmap.getHeight();
			int width = maxWidth;
			int height = maxHeight;
			// Fits the image inside the box and keeps its aspect ratio: 2000x1000 into 500x500
			// gives 500x250.
			if ((float) maxWidth / maxHeight > ratio) {
				width = (int) (height * ratio);
			} else {
				height = (int) (width / ratio);
			}
			scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, width, height, true);
		}
		return scaledBitmap;
	}
}
