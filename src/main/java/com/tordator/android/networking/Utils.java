package com.tordator.android.networking;

import android.annotation.SuppressLint;
import android.util.Base64;

/*
 * Helper methods for HTTP requests.
 * 
 * - encodeAuthAccess: Used to send Authorization in an HTTP Request with Basic method.
 */

public class Utils {
	

	/*
	 * Encodes "name:passwd" in Base64 for a Basic Authorization header.
	 */

	@SuppressLint("NewApi")
	public static String encodeAuthAccess(String name, String passwd){
		// Example: "a" and "b" give "a:b", encoded as YTpi. NO_WRAP keeps the value on one line,
		// with no line breaks or final newline, as a header value needs.
		return Base64.encodeToString((name+":"+passwd).getBytes(), Base64.NO_WRAP);
	}

}
