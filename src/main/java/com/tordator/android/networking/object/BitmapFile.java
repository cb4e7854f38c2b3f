/*
 * Pairs a Bitmap with a file name in two public fields that the constructor sets.
 */
package com.tordator.android.networking.object;

import android.graphics.Bitmap;

public class BitmapFile {
	public Bitmap bitmap;
	public String filename;

	public BitmapFile(Bitmap bitmap, String filename){
		this.bitmap = bitmap;
		this.filename = filename;
	}
}
