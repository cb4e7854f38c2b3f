/*
 * Static helpers for an Android app: deprecated storage of strings, numbers, booleans and integer
 * lists as text in app-private files, asset and stream reading, string checks, XML attributes,
 * JSON array conversion, a one-button dialog, background calls, pagination and bitmap handling.
 * The int and bool writers pass their text form to writeFile, and the readers parse what readFile
 * returns, so values round-trip as text. Integer lists are stored here as pipe-joined text, unlike
 * the serialized lists of File, so the two list formats are not interchangeable. The file readers
 * report failure with null or an empty list rather than by throwing.
 */
package com.tordator.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings({ "deprecation", "rawtypes" })
public class Utils {

	///////// writing

	@Deprecated
	public static void writeIntToFile(Integer content, Context context,
			String filename) {
		if (content != null)
			writeFile(content + "", context, filename);
	}

	@Deprecated
	public static void writeBoolToFile(Boolean content, Context context,
			String filename) {
		if (content != null)
			writeFile(content.toString(), context, filename);
	}

	@Deprecated
	public static void writeFile(String content, Context context,
			String filename) {
		try {
			FileOutputStream fos = context.openFileOutput(filename,
					Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public static void writeFile(InputStream in, Context context,
			String filename) {
		try {
			FileOutputStream fos = context.openFileOutput(filename,
					Context.MODE_PRIVATE);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
			in.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	///////// reading

	@Deprecated
	public static InputStream getInputStreamFromFile(Context context,
			String filename) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fis;
	}

	@Deprecated
	public static String readFile(Context context, String filename) {
		try {
			InputStream fis = context.openFileInput(filename);
			StringBuffer strContent = new StringBuffer("");
			int ch;
			// Each byte becomes one char of equal value; a missing file or a read error returns
			// null.
			while ((ch = fis.read()) != -1) {
				strContent.append((char) ch);
			}
			fis.close();
			return strContent.toString();
		} catch (Exception e) {
		}
		return null;
	}

	@Deprecated
	public static Integer readIntFromFile(Context context, String filename) {
		Integer integer = null;
		try {
			// A missing file makes readFile return null, parseInt then throws, and the result
			// stays null; "42" gives 42.
			integer = Integer.parseInt(readFile(context, filename));
		} catch (Exception e) {
		}

		return integer;
	}

	@Deprecated
	public static Boolean readBoolFromFile(Context context, String filename) {
		try {
			// Only "true", in any case, gives true; other text gives false, and a file that can't
			// be read gives null.
			if (readFile(context, filename) != null)
				return Boolean.valueOf(readFile(context, filename));
			else
				return null;
		} catch (Exception e) {
		}
		return null;
	}

	///////// reading
	///////// lists

	@Deprecated
	public static ArrayList<Integer> readIntListFromFile(Context context,
			String filename) {
		// A missing file yields this empty list rather than null.
		ArrayList<Integer> list = new ArrayList<Integer>();
		String content = readFile(context, filename);
		if (content != null) {
			// The pipe is escaped because split takes a regex; "3|14|x" gives [3, 14] because x
			// fails to parse and is skipped, and an empty file gives [""], which is skipped too.
			String[] values = content.split("\\|");
			for (String val : values) {
				try {
					list.add(Integer.parseInt(val));
				} catch (Exception e) {
				}
			}
			return list;
		}
		return list;
	}

	@Deprecated
	public static void writeIntListToFile(Context context, String filename,
			ArrayList<Integer> list) {
		String content = "";
		for (Integer val : list) {
			// [3, 14, 15] builds "3|14|15|"; a null element is written as "null" and dropped when
			// read back, and an empty list writes an empty file.
			content += val + "|";
		}
		// Drop the trailing separator
		if (content.length() > 0)
			content = content.substring(0, content.length() - 1);

		writeFile(content, context, filename);
	}

	/////////// assets

	public static String getContentFromAsset(Context context, String filename) {
		String s = null;
		try {
			InputStream stream = context.getAssets().open(filename);

			// Read to the end of the stream. ISO-8859-1 maps every byte to one char, so no byte is
			// rejected.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = stream.read(buffer)) > 0) {
				content.write(buffer, 0, len);
			}
			stream.close();
			s = new String(content.toByteArray(), "ISO-8859-1");
		} catch (IOException e) {
			e.printStackTrace();
			// Null when the asset can't be opened or read.
			return null;
		}
		return s;
	}

	//////// string utils

	public static boolean startsWithIgnoreCase(String str, String prefix) {
		return startsWith(str, prefix, true);
	}

	private static boolean startsWith(String str, String prefix,
			boolean ignoreCase) {
		if (str == null || prefix == null) {
			// Two nulls match, while a null against a string does not.
			return (str == null && prefix == null);
		}
		if (prefix.length() > str.length()) {
			return false;
		}
		// Compares only the first prefix.length() chars, so ("Hello", "he") is true with
		// ignoreCase; an empty prefix matches any non-null string.
		return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/////////// other

	@Deprecated
	public static String getStringFromStream(final InputStream in) {
		return fetchStringFromStream(in);
	}

	private static String fetchStringFromStream(final InputStream in) {
		String total = "";

		// Bytes are decoded with the platform default charset.
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		while (true) {
			try {
				String line = r.readLine();
				if (line == null)
					break;
				// readLine strips line breaks, so the lines "a" and "b" join as "ab"; a read error
				// stops the loop and returns the text gathered so far.
				total += line;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		return total;
	}

	public static void getStringFromStream(Handler handler,
			final InputStream in) {
		// The callable reads the captured stream only when it runs, so the caller must leave that
		// stream alone until then.
		Callable<String> c = new Callable<String>() {
			public String call() throws Exception {
				return fetchStringFromStream(in);
			}
		};
		doBackgroundCall(handler, c);
	}

	public static Map<String, String> getAttributes(XmlPullParser parser)
			throws Exception {
		int acount = parser.getAttributeCount();
		// XmlPullParser gives -1 when the current event is not a start tag, so call this while the
		// parser is on START_TAG.
		if (acount == -1) {
			throw new Exception("Required entity attributes missing");
		}
		Map<String, String> attrs = new HashMap<String, String>(acount);
		for (int x = 0; x < acount; x++) {
			// Attribute names are the keys, so with a repeated name the later value wins.
			attrs.put(parser.getAttributeName(x), parser.getAttributeValue(x));
		}
		return attrs;
	}

	///////////////// OTHER STUFF

	public static JSONArray fromIntegerArrayListToJSONArray(
			ArrayList<Integer> array) {
		JSONArray arr = new JSONArray();
		for (Integer elem : array) {
			arr.put(elem);
		}
		return arr;
	}

	public static ArrayList<Integer> fromJSONArrayToIntegerArrayList(
			JSONArray arr) {
		ArrayList<Integer> array = new ArrayList<Integer>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				// An element not held as an Integer, such as a Long or Double, is skipped like
				// one that can't be read.
				array.add((Integer) (arr.get(i)));
			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
			}

		}
		return array;
	}

	public static JSONArray fromBooleanArrayListToJSONArray(
			ArrayList<Boolean> array) {
		JSONArray arr = new JSONArray();
		for (Boolean elem : array) {
			arr.put((elem));
		}
		return arr;
	}

	public static ArrayList<Boolean> fromJSONArrayToBooleanArrayList(
			JSONArray arr) {
		ArrayList<Boolean> array = new ArrayList<Boolean>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				// Only elements held as Boolean pass the cast; others, such as the JSON text
				// "true", are skipped.
				array.add((Boolean) (arr.get(i)));
			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/** Dialog alert with 1 (neutral) button **/
	public static AlertDialog createNeutralAlert(Context context,
			String message, String buttonText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// setCancelable(false) stops the back key from closing the dialog, so the neutral button,
		// which cancels it, is the way to close it.
		builder.setMessage(message)
				.setCancelable(false)
				.setNeutralButton(buttonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return builder.create();
	}

	public static void doBackgroundCall(Handler handler, Callable<?> c) {
		// A new CallableAsyncTask is created for each call with the handler and then executed with
		// the callable.
		new CallableAsyncTask(handler).execute(c);

	}

	public static void setSherlockOverflow(Context context) {
		// Runs only from Honeycomb on; earlier versions are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				ViewConfiguration config = ViewConfiguration.get(context);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					// Sets the private sHasPermanentMenuKey flag of this ViewConfiguration to
					// false, so code reading it treats the device as having no hardware menu key;
					// a missing field or refused access is ignored.
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception ex) {
			}
		}
	}

	public static void initCommonViewParams(Activity activity) {
		setSherlockOverflow(activity);
		// The decor view is the root of the window's view tree, so RobotoFontUtils receives the
		// whole activity layout.
		ViewGroup godfatherView = (ViewGroup) activity.getWindow()
				.getDecorView();
		RobotoFontUtils.setRobotoFont(activity, godfatherView);
	}

	// Generate pagination
	public static ArrayList<Integer> getPaginationLinks(int actualPage,
			int totalPages, int maxLinks) {
		// With 3 pages and 5 links, only 3 links are made.
		if (maxLinks > totalPages)
			maxLinks = totalPages;

		// halfLinks rounds up: 5 gives 3 and 4 gives 2.
		ArrayList<Integer> links = new ArrayList<Integer>();

		// Half pages
		int halfLinks = ((maxLinks % 2) == 0) ? maxLinks / 2 : (maxLinks / 2) + 1;

		// Not enough pages or ActualPage lower than half
		if (totalPages <= maxLinks || actualPage <= halfLinks) {
			// With 20 pages, 5 links and page 2, the result is 1 to 5.
			for (int i = 1; i <= maxLinks; i++)
				links.add(i);
			return links;
		}

		int maxNum = actualPage + (maxLinks / 2);
		if (maxNum > totalPages) {
			maxNum = totalPages;
		}

		// For page 7 of 20 with 5 links, maxNum is 9 and minNum is 5, giving 5 to 9; with 4 links,
		// maxNum is 9 and minNum is 6, giving 6 to 9.
		int minNum = (maxLinks % 2) == 0 ? actualPage - (maxLinks / 2) + 1
				: actualPage - maxLinks / 2;
		for (int i = minNum; i <= maxNum; i++) {
			links.add(i);
		}

		return links;
	}

	public static Bitmap makeBitmapCopy(Resources res, int id, int width, int height) {
		Bitmap tmp = BitmapFactory.decodeResource(res, id);
		Bitmap img = Bitmap.createScaledBitmap(tmp, width, height, true);
		// copy returns a new immutable ARGB_8888 bitmap that doesn't share tmp, which is then
		// recycled to free the decoded original.
		img = img.copy(Bitmap.Config.ARGB_8888, false);

		tmp.recycle();

		return img;
	}
	
	public static boolean isBitmapAvailable(Bitmap bm) {
		// A recycled bitmap still exists as an object but can't be drawn, so both checks are
		// needed.
		return bm!=null && !bm.isRecycled();
	}

}
