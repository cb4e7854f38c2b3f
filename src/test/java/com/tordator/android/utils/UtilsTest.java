/*
 * Checks the Utils helpers one at a time under Robolectric: the pagination window, null handling
 * in the string helpers, JSON array conversions, XML attribute reading, the neutral alert, bitmap
 * copies and the Roboto font pass.
 */
package com.tordator.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.Xml;
import android.widget.Button;
import android.widget.TextView;

import com.tordator.samsung.en.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void paginationLinksStartCentreAndCutAtTheEnd() {
		// The window never starts before 1, so page 2 of 20 with 5 links gives 1 to 5.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), Utils.getPaginationLinks(2, 20, 5));
		// Page 10 sits in the middle: two links before it and two after.
		assertEquals(Arrays.asList(8, 9, 10, 11, 12), Utils.getPaginationLinks(10, 20, 5));
		// With an even count of 4, page 10 gets one link before it and two after.
		assertEquals(Arrays.asList(9, 10, 11, 12), Utils.getPaginationLinks(10, 20, 4));
		// Near the end the window is cut, not shifted: page 19 of 20 shows 17 to 20, only four
		// links.
		assertEquals(Arrays.asList(17, 18, 19, 20), Utils.getPaginationLinks(19, 20, 5));
		// When there are fewer pages than links, all pages are shown.
		assertEquals(Arrays.asList(1, 2, 3), Utils.getPaginationLinks(3, 3, 5));
		// Zero pages give an empty list.
		assertEquals(Collections.emptyList(), Utils.getPaginationLinks(1, 0, 5));
	}

	@Test
	public void stringHelpersTreatNulls() {
		assertTrue(Utils.startsWithIgnoreCase("Hello", "he"));
		assertFalse(Utils.startsWithIgnoreCase("he", "hello"));
		// Two nulls count as a match; one null against a string does not.
		assertTrue(Utils.startsWithIgnoreCase(null, null));
		assertFalse(Utils.startsWithIgnoreCase("a", null));
		assertFalse(Utils.startsWithIgnoreCase(null, "a"));
		assertTrue(Utils.isEmpty(null));
		assertTrue(Utils.isEmpty(""));
		// Only null and "" are empty; whitespace is not.
		assertFalse(Utils.isEmpty(" "));
	}

	@Test
	public void jsonArraysConvertBothWays() throws Exception {
		assertEquals("[3,14]", Utils.fromIntegerArrayListToJSONArray(new ArrayList<Integer>(Arrays.asList(3, 14))).toString());
		assertEquals(Arrays.asList(3, 14), Utils.fromJSONArrayToIntegerArrayList(new JSONArray("[3,14]")));
		assertEquals("[true,false]", Utils.fromBooleanArrayListToJSONArray(new ArrayList<Boolean>(Arrays.asList(true, false))).toString());
		assertEquals(Arrays.asList(true, false), Utils.fromJSONArrayToBooleanArrayList(new JSONArray("[true,false]")));
	}

	@Test
	public void attributesAreReadOnlyAtAStartTag() throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// Before next(), the parser is still at the start of the document, where getAttributes
		// throws.
		parser.setInput(new StringReader("<temp_c data=\"27\" unit=\"C\"/>"));
		try {
			Utils.getAttributes(parser);
			fail("read attributes before the start tag");
		} catch (Exception expected) {
			assertEquals("Required entity attributes missing", expected.getMessage());
		}
		// next() moves onto the start tag, where both attributes are read into a map keyed by
		// name.
		parser.next();
		assertEquals("27", Utils.getAttributes(parser).get("data"));
		assertEquals(2, Utils.getAttributes(parser).size());
	}

	@Test
	public void neutralAlertClosesOnlyThroughItsButton() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AlertDialog alert = Utils.createNeutralAlert(activity, "Aviso", "Ok");
		alert.show();
		// The alert is not cancelable, so the back key and outside taps do not close it.
		assertFalse(shadowOf(alert).isCancelable());
		Button ok = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Ok", ok.getText().toString());
		ok.performClick();
		// The looper is idled so the dismiss triggered by the click has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
	}

	@Test
	public void bitmapCopyIsScaledAndStaysAvailableUntilRecycled() {
		// The copy is scaled to exactly the requested 10×20, whatever the drawable's own size.
		Bitmap copy = Utils.makeBitmapCopy(RuntimeEnvironment.getApplication().getResources(), R.drawable.sol, 10, 20);
		assertEquals(10, copy.getWidth());
		assertEquals(20, copy.getHeight());
		assertTrue(Utils.isBitmapAvailable(copy));
		copy.recycle();
		// A recycled bitmap, and null, both count as unavailable.
		assertFalse(Utils.isBitmapAvailable(copy));
		assertFalse(Utils.isBitmapAvailable(null));
	}

	@Test
	public void commonViewParamsPutTheAssetFontOnEveryTextView() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		activity.setContentView(R.layout.edittweet);
		TextView count = (TextView) activity.findViewById(R.id.textcount);
		TextView nested = (TextView) activity.findViewById(R.id.close_btn);
		Typeface before = count.getTypeface();
		Utils.initCommonViewParams(activity);
		// The typeface is replaced, and a TextView deeper in the layout gets the very same
		// instance.
		assertNotSame(before, count.getTypeface());
		assertSame(count.getTypeface(), nested.getTypeface());
		// Robolectric's typeface shadow keeps the asset path as the family name, which shows the
		// font came from the asset.
		assertEquals("fonts/Roboto-Regular.ttf", shadowOf(count.getTypeface()).getFontDescription().getFamilyName());
	}
}
