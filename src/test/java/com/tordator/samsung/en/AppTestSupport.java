/*
 * Shared helpers for the app tests. They launch ElNacionalApp, press through the launch notice and
 * wait for the news bars to lay out, and they pump the main looper while background threads reply.
 * They also reach into private fields by reflection, fetch the options menu and send touches to
 * the news view.
 */
package com.tordator.samsung.en;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.tordator.samsung.en.components.NewsBar;
import com.tordator.samsung.en.components.NewsBarView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import newsfeed.FeedServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the launcher does and drives it while the network threads answer. */
public class AppTestSupport {

	/** Runs the feed stand-in around each test; a test may stop it and start it again. */
	static class Feed extends ExternalResource {
		/**
		 * Null between stop() and the next start(), so a second stop does nothing.
		 */
		private FeedServer server;

		@Override
		protected void before() throws Exception {
			start();
		}

		@Override
		protected void after() {
			stop();
		}

		void start() throws Exception {
			// Each start makes a new server, so a test can stop the feed and bring it back.
			server = new FeedServer();
		}

		void stop() {
			if (server != null) {
				server.stop();
				server = null;
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper, while the network threads answer, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		// Gives up after 500 rounds with 20 ms sleeps, about ten seconds plus idling time.
		for (int i = 0; i < 500; i++) {
			// The looper is idled before each check, so a condition already met by queued messages
			// returns without sleeping.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Launches ElNacionalApp with the intent, presses the notice's button and waits for the bars. */
	static ActivityController<ElNacionalApp> startNews(Intent intent) {
		// setup() runs the activity through create, start and resume.
		ActivityController<ElNacionalApp> controller = Robolectric.buildActivity(ElNacionalApp.class, intent).setup();
		ElNacionalApp app = controller.get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_salir).performClick();
		// The wait also ends when a dialog is showing again. In that case the bars are not waited
		// for.
		idleUntil(() -> app.loadingLayout.getVisibility() == ViewGroup.GONE || ShadowDialog.getLatestDialog().isShowing());
		if (app.loadingLayout.getVisibility() == ViewGroup.GONE) {
			// Each bar lays its stories out on a thread of its own, then sets its width.
			NewsBarView view = newsView(app);
			// A copy, so adding the header bar leaves the view's own list unchanged.
			List<Object> bars = new ArrayList<Object>(AppTestSupport.<List<Object>>field(view, "mElements"));
			bars.add(field(view, "headerBar"));
			// Entries that are not NewsBar pass at once; a NewsBar passes once its width is above
			// zero.
			idleUntil(() -> bars.stream().allMatch(bar -> !(bar instanceof NewsBar) || (Integer) field(bar, "width") > 0));
		}
		return controller;
	}

	/** The platform menu that ActionBarSherlock fills through the activity's onCreateOptionsMenu. */
	static Menu optionsMenu(Activity activity) {
		idle();
		// Reads the private mSherlock field and then its mMenu.
		MenuWrapper menu = field(field(activity, "mSherlock"), "mMenu");
		return menu.unwrap();
	}

	static NewsBarView newsView(ElNacionalApp app) {
		return (NewsBarView) ((ViewGroup) app.findViewById(R.id.newscontainer)).getChildAt(0);
	}

	/** Sends a touch at raw screen coordinates to the news view. */
	static void touch(NewsBarView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the meta state is 0.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(NewsBarView view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * The unchecked cast puts the type on the caller: a wrong T fails only where the value is
	 * used.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		// The walk starts at the runtime class and climbs, so private fields of superclasses are
		// found, and a field redeclared lower down wins.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// declared higher up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
