package com.tordator.android.networking;

import android.graphics.Bitmap;

import java.io.InputStream;

/*
 * The listener that must be implemented to manage the HttpConnectionHelper answer.
 */

public interface HttpConnectionResultHelper {
	/**
	 * Each result is null when its request failed; id echoes the caller's id.
	 */
	public void setResult(Bitmap in, String filename, Integer id);
	public void setResult(InputStream in, Integer id);
}
