/*
 * Writes files of each kind with File and with the older Utils helpers in the Robolectric app's
 * private storage, then reads them back. It also checks that the asset and stream readers deliver
 * their text to a handler from the background. handed waits for a non-null message object, so a
 * reader that handed null would time out.
 */
package com.tordator.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tordator.samsung.en.AppTestSupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * ISO-8859-1 maps each character to one byte.
	 */
	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Runs the background task and returns what it handed to the handler. */
	private static Object handed(java.util.function.Consumer<Handler> task) throws InterruptedException {
		// A one-element array, because the anonymous handler cannot assign a local variable.
		Object[] result = new Object[1];
		task.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				result[0] = message.obj;
			}
		});
		AppTestSupport.idleUntil(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void fileWritesAndReadsBackEachKind() throws Exception {
		// A file that does not exist reads back as null.
		assertNull(File.readIntFromFile(context, "int"));
		File.writeIntToFile(42, context, "int");
		assertEquals(Integer.valueOf(42), File.readIntFromFile(context, "int"));

		assertNull(File.readBoolFromFile(context, "bool"));
		File.writeBoolToFile(true, context, "bool");
		assertEquals(Boolean.TRUE, File.readBoolFromFile(context, "bool"));
		// Any stored text other than the form writeBoolToFile(true) leaves reads as false, so "sí"
		// gives FALSE.
		File.writeFile("sí", context, "bool");
		assertEquals(Boolean.FALSE, File.readBoolFromFile(context, "bool"));

		File.writeStringListToFile(context, "list", new ArrayList<String>(Arrays.asList("a", "b")));
		assertEquals(Arrays.asList("a", "b"), File.readListFromFile(context, "list"));
		// A file that holds an int, not a list, reads as null.
		assertNull(File.readListFromFile(context, "int"));

		File.writeFile(stream("copia"), context, "copy");
		assertEquals("copia", File.readFile(context, "copy"));
	}

	@Test
	public void deprecatedUtilsWriteAndReadBackEachKind() throws Exception {
		Utils.writeIntToFile(7, context, "int");
		assertEquals(Integer.valueOf(7), Utils.readIntFromFile(context, "int"));
		Utils.writeBoolToFile(false, context, "bool");
		assertEquals(Boolean.FALSE, Utils.readBoolFromFile(context, "bool"));
		assertNull(Utils.readBoolFromFile(context, "missing"));

		Utils.writeIntListToFile(context, "ints", new ArrayList<Integer>(Arrays.asList(3, 14)));
		// Integers are stored joined by '|': [3, 14] becomes "3|14".
		assertEquals("3|14", Utils.readFile(context, "ints"));
		assertEquals(Arrays.asList(3, 14), Utils.readIntListFromFile(context, "ints"));
		Utils.writeIntListToFile(context, "ints", new ArrayList<Integer>());
		// Unlike File.readListFromFile, an empty list and a missing file both read as an empty
		// list rather than null.
		assertTrue(Utils.readIntListFromFile(context, "ints").isEmpty());
		assertTrue(Utils.readIntListFromFile(context, "missing").isEmpty());

		Utils.writeFile(stream("flujo"), context, "copy");
		assertEquals("flujo", Utils.readFile(context, "copy"));
	}

	@Test
	public void assetAndStreamTextReachTheHandlerFromTheBackground() throws Exception {
		Object font = handed(handler -> File.getStringFromAsset(handler, context, "fonts/Roboto-Regular.ttf"));
		// The background reader and the synchronous reader give the same text for the same binary
		// asset.
		assertEquals(Utils.getContentFromAsset(context, "fonts/Roboto-Regular.ttf"), font);
		// The leading bytes come through unchanged, one char each.
		assertTrue(((String) font).startsWith("\0\1\0\0"));

		// Lines are joined with no separator, and UTF-8 is decoded back, so "línea\nunida" becomes
		// "líneaunida".
		assertEquals("líneaunida", handed(handler -> Utils.getStringFromStream(handler,
				new ByteArrayInputStream("línea\nunida".getBytes(StandardCharsets.UTF_8)))));
	}
}
