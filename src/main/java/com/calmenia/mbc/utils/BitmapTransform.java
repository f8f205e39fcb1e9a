/*
 * A Picasso transformation that scales a bitmap while keeping its aspect ratio, then recycles the
 * source when a new bitmap was made.
 */
package com.calmenia.mbc.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class BitmapTransform implements Transformation {
	private int maxWidth;

	private int maxHeight;

	public BitmapTransform(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int targetWidth, targetHeight;
		if (source.getWidth() > source.getHeight()) {
			targetWidth = maxWidth;
			// Example: 1600x900 with maxWidth 800 gives 800 x (int)(800 × 0.5625) = 450; square
			// images take the else branch and use maxHeight.
			targetHeight = (int) (targetWidth * ((double) source.getHeight() / (double) source.getWidth()));
		} else {
			targetHeight = maxHeight;
			targetWidth = (int) (targetHeight * ((double) source.getWidth() / (double) source.getHeight()));
		}

		Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
		if (result != source) {
			source.recycle();
		}
		return result;
	}

	@Override
	public String key() {
		// Picasso separates cached results by this key, so it reflects both limits.
		return maxWidth + "x" + maxHeight;
	}
}
