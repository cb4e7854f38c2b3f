/*
 * Launches the main activity under a Tokyo default zone and checks that the header shows the
 * Caracas time and long date in Spanish. It then checks that the notice dialog can't be cancelled,
 * stores the "don't show" choice and starts the news loading when its button is pressed. A second
 * launch in the same test must not show the notice again.
 */
package com.tordator.samsung.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tordator.android.utils.File;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ElNacionalAppTest {

	@Test
	public void launchShowsCaracasTimeAndTheNoticeWhoseButtonStartsTheNews() {
		// Both the JVM and Joda default zones are set away from Caracas, so the check fails if the
		// header used the device zone instead of America/Caracas.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
		Locale spanish = new Locale("es", "ES");
		DateTime caracas = new DateTime(DateTimeZone.forID("America/Caracas"));
		// The time is printed before and after the launch, so a minute boundary passing during
		// setup still matches one of the two.
		String before = DateTimeFormat.forPattern("hh:mm a ").withLocale(spanish).print(caracas);

		ElNacionalApp app = Robolectric.buildActivity(ElNacionalApp.class).setup().get();

		String time = ((TextView) app.findViewById(R.id.header_date_tv)).getText().toString();
		String after = DateTimeFormat.forPattern("hh:mm a ").withLocale(spanish).print(new DateTime(DateTimeZone.forID("America/Caracas")));
		assertTrue(time, time.equals(before) || time.equals(after));
		assertEquals(DateTimeFormat.forPattern(" dd 'de' MMMM 'de' yyyy ").withLocale(spanish).print(caracas).toUpperCase(spanish),
				((TextView) app.findViewById(R.id.header_info_tv)).getText().toString());

		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertFalse(shadowOf(notice).isCancelable());
		((CheckBox) notice.findViewById(R.id.not_show_cb)).setChecked(true);
		notice.findViewById(R.id.btn_salir).performClick();

		assertFalse(notice.isShowing());
		// With the box checked, the file holds false under has_shown_dialog.
		assertEquals(Boolean.FALSE, File.readBoolFromFile(app, "has_shown_dialog"));
		// One news view is added to the container, and the loading layout shows its spinner in
		// place of the refresh button.
		assertEquals(1, ((ViewGroup) app.findViewById(R.id.newscontainer)).getChildCount());
		assertEquals(View.VISIBLE, app.findViewById(R.id.loading_layout).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.pb_refresh).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.btn_refresh).getVisibility());

		// The stored choice holds: the next launch starts the news without the notice.
		ElNacionalApp again = Robolectric.buildActivity(ElNacionalApp.class).setup().get();
		// Shown dialogs accumulate across the test, so still exactly one notice with btn_salir
		// means the second launch skipped it.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.btn_salir) != null).count());
		assertEquals(1, ((ViewGroup) again.findViewById(R.id.newscontainer)).getChildCount());
	}
}
