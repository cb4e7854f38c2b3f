/*
 * Saves values to the app's private files and reads them back, and reads bundled assets. Text
 * values go through writeFile, and text reads go through readFile or readAsset into readStream,
 * which closes the stream. Objects such as lists are stored with Java serialization by
 * writeListToFile and restored by readListFromStream. Every failure is caught: writers print a
 * stack trace, while readers return null instead of throwing. getStringFromAsset wraps the asset
 * read in a Callable and hands it to Utils.doBackgroundCall.
 */
package com.tordator.android.utils;

import android.content.Context;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class File {

	///////// WRITING

	public static void writeIntToFile(Integer content, Context context,
			String filename) {
		// A null value writes nothing and leaves any earlier file as it was; 42 is stored as the
		// text "42".
		if (content != null)
			writeFile(content + "", context, filename);
	}

	public static void writeBoolToFile(Boolean content, Context context,
			String filename) {
		if (content != null)
			writeFile(content.toString(), context, filename);
	}

	public static void writeListToFile(Context context, String filename,
			Object list) {
		try {
			// MODE_PRIVATE replaces any existing file, so if the write below fails the old content
			// is already gone.
			FileOutputStream fos = context.openFileOutput(filename,
					Context.MODE_PRIVATE);
			ObjectOutputStream out = null;
			out = new ObjectOutputStream(fos);

			// The object must be Serializable; otherwise writeObject throws, and the exception is
			// only printed.
			out.writeObject(list);

			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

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

	public static void writeFile(InputStream in, Context context,
			String filename) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(filename,
					Context.MODE_PRIVATE);

			// Copies in 1024-byte chunks until read reports the end of the stream; 2500 bytes go
			// as 1024, 1024 and 452.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed, whether or not the copy succeeds. After that, the caller
			// must not reuse the input.
			try {
				in.close();
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
		}
	}

	///////// READING

	public static InputStream getInputStreamFromFile(Context context,
			String filename) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the file can't be opened, for example when it doesn't exist; the caller must
		// check for null and close the stream.
		return fis;
	}

	private static String readStream(InputStream is) {
		try {
			StringBuffer strContent = new StringBuffer("");
			int ch;
			while ((ch = is.read()) != -1) {
				// Each byte becomes one char with the same value, 0 to 255, with no charset
				// decoding.
				strContent.append((char) ch);
			}
			return strContent.toString();
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		// Reached only after a read error; the finally block has still closed the stream.
		return null;
	}

	public static String readFile(Context context, String filename) {
		try {
			InputStream is = context.openFileInput(filename);
			return readStream(is);
		} catch (Exception e) {
		}
		return null;
	}

	public static String readAsset(Context context, String filename) {
		try {
			InputStream is = context.getAssets().open(filename);
			return readStream(is);
		} catch (Exception e) {
		}
		return null;
	}

	private static Object readListFromStream(InputStream fis) {
		Object data = null;
		try {
			ObjectInputStream in = null;
			in = new ObjectInputStream(fis);
			// Null on any failure, such as bytes that aren't a serialized object or a class that
			// can't be loaded.
			data = in.readObject();
			in.close();

		} catch (Exception ex) {
		}
		return data;
	}

	public static Object readListFromFile(Context context, String filename) {
		Object o = null;
		try {
			FileInputStream fis = context.openFileInput(filename);
			o = readListFromStream(fis);
		} catch (Exception e) {
		}
		System.out.println("flag 4 " + o);

		return o;
	}

	public static Object readListFromAsset(Context context, String filename) {
		Object data = null;
		try {
			InputStream is = context.getAssets().open(filename);
			data = readListFromStream(is);
		} catch (Exception e) {

		}
		return data;
	}

	public static Integer readIntFromFile(Context context, String filename) {
		Integer integer = null;
		try {
			// A missing file gives null, and parseInt(null) throws, so the result stays null; "42"
			// gives 42 and "4x" gives null.
			integer = Integer.parseInt(readFile(context, filename));
		} catch (Exception e) {
		}

		return integer;
	}

	public static Boolean readBoolFromFile(Context context, String filename) {
		try {
			// Boolean.valueOf is true only for "true" in any case, so "yes" gives false; a file
			// that can't be read gives null.
			if (readFile(context, filename) != null)
				return Boolean.valueOf(readFile(context, filename));
			else
				return null;
		} catch (Exception e) {
		}
		return null;
	}

	/////////// LISTS 
	
	public static void writeIntListToFile(Context context, String filename,
			ArrayList<Integer> list) {
		writeListToFile(context, filename, list);
	}

	public static ArrayList<Integer> readIntListFromFile(Context context,
			String filename) {
		// Generics are erased, so this cast accepts any ArrayList whatever its elements and passes
		// null through; a stored object of another class throws ClassCastException here.
		return (ArrayList<Integer>) readListFromFile(context, filename);
	}

	public static void writeStringListToFile(Context context, String filename,
			ArrayList<String> list) {
		// Read back with readListFromFile and a cast to ArrayList<String>.
		writeListToFile(context, filename, list);
	}

	/////////////// ASSET

	public static String readStringFromAsset(Context context, String filename) {
		return readAsset(context, filename);
	}

	// Read the asset in a separate thread
	// @param filename Asset filename
	// @param context Application context
	// @param handler Handler for the callback
	public static void getStringFromAsset(Handler handler,
			final Context context, final String filename) {
		Callable<String> c = new Callable<String>() {
			public String call() throws Exception {
				// The captured context and filename are used when the callable runs, not when it
				// is built.
				return readStringFromAsset(context, filename);
			}
		};
		Utils.doBackgroundCall(handler, c);
	}

}
