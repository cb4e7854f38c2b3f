package com.tordator.samsung.en;

import static com.tordator.samsung.en.AppTestSupport.field;
import static com.tordator.samsung.en.AppTestSupport.idle;
import static com.tordator.samsung.en.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tordator.android.utils.File;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget, added and driven as the launcher does, against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderWidgetManagerShadow.class)
public class WidgetTest {

	@Rule
	public final AppTestSupport.Feed feed = new AppTestSupport.Feed();

	private Application context;
	private ShadowAppWidgetManager widgets;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		// Rebuilding the views on every update makes getViewFor show the latest layout, for
		// example the stories layout replacing the loading one.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** Adds the widget and waits until it shows its first page of stories. */
	private int addWidget() {
		// The widget starts on the loading layout, and text_title_1 exists only once the stories
		// layout is applied.
		int id = widgets.createWidget(ElNacionalWidget.class, R.layout.widget_loading);
		idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.text_title_1) != null);
		return id;
	}

	private String text(int id, int view) {
		return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
	}

	private void click(int id, int view) {
		widgets.getViewFor(id).findViewById(view).performClick();
	}

	/** Clicks the button and waits for the page whose first story is the given one. */
	private void clickFor(int id, int button, String firstTitle) {
		click(id, button);
		// text_content_1 is missing while another layout is shown, so its presence is checked
		// before its text is read.
		idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.text_content_1) != null
				&& firstTitle.equals(text(id, R.id.text_content_1)));
	}

	@Test
	public void updateShowsThreeStoriesTheirImagesAndTheWeather() {
		// Permissions and a fix are set before the widget exists, so its refresh can ask for the
		// weather at that place.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location caracas = new Location(LocationManager.GPS_PROVIDER);
		caracas.setLatitude(10.5);
		caracas.setLongitude(-66.9);
		ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		locations.simulateLocation(caracas);

		int id = addWidget();
		assertEquals("Sucesos", text(id, R.id.text_title_1));
		assertEquals("Detenidos tres sospechosos de robo en el centro", text(id, R.id.text_content_1));
		assertEquals("Incendio controlado en un depósito del este", text(id, R.id.text_content_2));
		assertEquals("Mundo", text(id, R.id.text_title_3));
		// Loading is over, and no animation alarm is left scheduled.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widget_en_is_loading", true));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		idleUntil(() -> ((ImageView) widgets.getViewFor(id).findViewById(R.id.entry_img_1)).getDrawable() instanceof BitmapDrawable
				&& "27 \u00b0C".equals(text(id, R.id.tv_weather)));
		BitmapDrawable image = (BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.entry_img_1)).getDrawable();
		// Images and weather arrive after the stories; the first image is 120 px wide, and the sun
		// icon is read from ImageView's private mResource.
		assertEquals(120, image.getBitmap().getWidth());
		assertEquals(R.drawable.sol, (int) field(widgets.getViewFor(id).findViewById(R.id.iv_weather), "mResource"));

		// The next fix releases the listener that the refresh registered.
		assertFalse(locations.getLocationUpdateListeners().isEmpty());
		locations.simulateLocation(caracas);
		idle();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void loadingAnimatesThenAFailureToastsAndTheRefreshButtonStillWorks() throws Exception {
		feed.stop();
		CountDownLatch answer = new CountDownLatch(1);
		// Holds every request on the latch, so the widget stays in its loading state while the
		// alarms are checked.
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		down.createContext("/", exchange -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		int id;
		try {
			id = widgets.createWidget(ElNacionalWidget.class, R.layout.widget_loading);
			idle();
			// The loading animation is an alarm repeating every 200 ms; firing it twice advances
			// the refresh icon to cargando2.
			assertEquals(200, alarms.peekNextScheduledAlarm().interval);
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			idle();
			ImageView icon = (ImageView) widgets.getViewFor(id).findViewById(R.id.button_refresh_img);
			assertEquals(R.drawable.cargando2, (int) field(icon, "mResource"));

			// Once released, each request gets 503. The widget shows its arrows again, toasts the
			// connection error and cancels the animation alarm.
			answer.countDown();
			idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.button_right) != null);
			assertEquals(context.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
			assertTrue(alarms.getScheduledAlarms().isEmpty());
		} finally {
			down.stop(0);
		}
		// id is assigned inside the try, so the same widget can be refreshed once the rule's
		// server is back.
		feed.start();
		clickFor(id, R.id.button_refresh_img, "Detenidos tres sospechosos de robo en el centro");
	}

	@Test
	public void arrowsTurnThePagesAndWrapAtTheEnds() {
		int id = addWidget();
		// A page holds three stories: right from page 0 shows page 1, and left returns to page 0.
		clickFor(id, R.id.button_right, "Elecciones anticipadas convocadas en el sur");
		clickFor(id, R.id.button_left, "Detenidos tres sospechosos de robo en el centro");
		// Ten headlines make four pages; the last holds one story.
		clickFor(id, R.id.button_left, "Nadadora local bate el récord nacional");
		assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.entry_2).getVisibility());
		clickFor(id, R.id.button_right, "Detenidos tres sospechosos de robo en el centro");
	}

	@Test
	public void anArrowOnAnEmptyFeedKeepsThePage() throws Exception {
		feed.stop();
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("[]".getBytes());
			exchange.close();
		});
		empty.start();
		try {
			// The arrow is broadcast straight to the provider with no widget added. With an empty
			// list the page number must stay 0.
			context.sendBroadcast(new Intent(ElNacionalWidget.ACTION_WIDGET_FW_ARROW).setComponent(new ComponentName(context, ElNacionalWidget.class)));
			idle();
			// The loading flag is read with a default of true, so the wait ends only once the
			// widget has written false.
			idleUntil(() -> !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widget_en_is_loading", true));
			assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("widget_en_page_num", 0));
		} finally {
			empty.stop(0);
		}
	}

	@Test
	public void tappingAStoryOpensTheAppOnIt() {
		int id = addWidget();
		// entry_2 holds the second story, whose id 1002 reaches the app in tordator.en_newsid.
		click(id, R.id.entry_2);
		idle();
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(ElNacionalApp.class.getName(), started.getComponent().getClassName());
		assertEquals("1002", started.getStringExtra("tordator.en_newsid"));
	}

	@Test
	public void settingsStoreTheRateAndReArmTheTimerUntilDisabled() {
		// The rate is stored in seconds, so 600 checks the 10-minute button. Choosing 5 and saving
		// writes 300 and re-arms one alarm at 300 × 1000 = 300000 ms.
		File.writeFile("600", context, "widget_en_refresh_rate");
		WidgetConfigurationActivity settings = Robolectric.setupActivity(WidgetConfigurationActivity.class);
		assertTrue(((RadioButton) settings.findViewById(R.id.radio_10)).isChecked());
		((RadioButton) settings.findViewById(R.id.radio_5)).setChecked(true);
		settings.findViewById(R.id.save_btn).performClick();
		idle();
		assertTrue(settings.isFinishing());
		assertEquals("300", File.readFile(context, "widget_en_refresh_rate"));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(300000, scheduled.get(0).interval);

		File.writeFile("60", context, "widget_en_refresh_rate");
		settings = Robolectric.setupActivity(WidgetConfigurationActivity.class);
		assertTrue(((RadioButton) settings.findViewById(R.id.radio_1)).isChecked());
		((RadioButton) settings.findViewById(R.id.radio_10)).setChecked(true);
		// Close leaves the stored 60 unchanged but still leaves a single alarm, armed at 60 × 1000
		// = 60000 ms.
		settings.findViewById(R.id.close_btn).performClick();
		idle();
		assertEquals("60", File.readFile(context, "widget_en_refresh_rate"));
		scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(60000, scheduled.get(0).interval);

		// Disabling the provider cancels the refresh alarm.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(context, ElNacionalWidget.class)));
		idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
