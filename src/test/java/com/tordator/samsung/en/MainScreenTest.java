package com.tordator.samsung.en;

import static com.tordator.samsung.en.AppTestSupport.field;
import static com.tordator.samsung.en.AppTestSupport.idle;
import static com.tordator.samsung.en.AppTestSupport.idleUntil;
import static com.tordator.samsung.en.AppTestSupport.newsView;
import static com.tordator.samsung.en.AppTestSupport.optionsMenu;
import static com.tordator.samsung.en.AppTestSupport.startNews;
import static com.tordator.samsung.en.AppTestSupport.tap;
import static com.tordator.samsung.en.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.tordator.android.utils.File;
import com.tordator.samsung.en.components.FavsBar;
import com.tordator.samsung.en.components.NewsBar;
import com.tordator.samsung.en.components.NewsBarView;
import com.tordator.samsung.en.components.NewsDetail;
import com.tordator.samsung.en.objects.NewsElement;
import com.tordator.samsung.en.utils.Constants;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen against the feed stand-in. The header is 48 px high; the headlines' first story
 * spans 0..100 x 0..120 of the news view, and each bar below it sits 125 px lower.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * 108 is 48 + 60, the vertical middle of the first story below the header. 233 is 48 + 125 +
	 * 60, the same point one bar lower in Sucesos.
	 */
	private static final int HEADLINES_Y = 48 + 60, SUCESOS_Y = 48 + 185;

	@Rule
	public final AppTestSupport.Feed feed = new AppTestSupport.Feed();

	/**
	 * Pops the next activity started for a result, so each call consumes one tap's launch. It must
	 * be a DetailAction, and the id comes from the JSON in its jsonNews extra.
	 */
	private static String openedStoryId(ElNacionalApp app) throws Exception {
		Intent detail = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(DetailAction.class.getName(), detail.getComponent().getClassName());
		return new JSONObject(detail.getStringExtra("jsonNews")).getString("id");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void barsShowTheFeedsStoriesAndKeepTheirImagesInTheCache() {
		ElNacionalApp app = startNews(null).get();
		NewsBarView view = newsView(app);
		assertEquals(View.GONE, app.loadingLayout.getVisibility());
		assertEquals(View.VISIBLE, view.getVisibility());

		NewsBar headlines = field(view, "headerBar");
		List<NewsElement> stories = field(headlines, "elementsList");
		// Stories arrive asynchronously; the headlines bar holds ten once its request has been
		// answered.
		idleUntil(() -> stories.size() == 10);
		assertEquals("Detenidos tres sospechosos de robo en el centro", stories.get(0).news.text);
		assertEquals("Destacadas", stories.get(0).news.sectionName);
		// The story without a photo keeps the placeholder.
		assertSame(Constants.BITMAP_IMAGE_NOTAVAIL, stories.get(1).getBmNewsImg());

		String url = stories.get(0).news.imageURL;
		// The first image counts as downloaded once its URL is in the memory cache; the story then
		// holds a 100 x 60 bitmap.
		idleUntil(() -> app.mCache.getFromMemoryCache(url) != null);
		Bitmap image = stories.get(0).getBmNewsImg();
		assertNotSame(Constants.BITMAP_IMAGE_NOTAVAIL, image);
		assertEquals(100, image.getWidth());
		assertEquals(60, image.getHeight());

		// A downloaded image that already has the slot's size is installed as it is.
		Map<Integer, NewsElement> requests = field(headlines, "elementsMap");
		// The bar keys its pending image requests by id in elementsMap. The key whose value is
		// this very story object is the id that setResult expects for it.
		int request = requests.keySet().stream().filter(key -> requests.get(key) == stories.get(0)).findFirst().get();
		// The immutable 100 x 60 bitmap must come back as the same object and must not be recycled
		// by the install.
		Bitmap exact = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		headlines.setResult(exact, null, request);
		assertSame(exact, stories.get(0).getBmNewsImg());
		assertFalse(exact.isRecycled());
	}

	@Test
	public void theLoadStandsWhenOnlyTheLastBarToAnswerFails() throws Exception {
		// The rule's server is stopped so this test can take port 80 and script the answers
		// itself.
		feed.stop();
		CountDownLatch othersAnswered = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// A cached pool lets the other sections be answered while the handler for section 10001
		// waits on the latch.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// Every other section gets an empty list with status 200. Section 10001 is held until
			// the others are counted and then fails with 503, so it is the last bar to answer.
			if (exchange.getRequestURI().getQuery().endsWith("&section=10001")) {
				try {
					othersAnswered.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				exchange.sendResponseHeaders(503, -1);
			} else {
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("[]".getBytes());
			}
			exchange.close();
		});
		server.start();
		try {
			ElNacionalApp app = Robolectric.buildActivity(ElNacionalApp.class).setup().get();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_salir).performClick();
			NewsBarView view = newsView(app);
			// elementsToLoad at 1 means every other bar has answered and only the held section is
			// pending.
			idleUntil(() -> (Integer) field(view, "elementsToLoad") == 1);
			othersAnswered.countDown();
			// Once the failure is counted, the loading layout must be gone and the news view shown
			// despite that one error.
			idleUntil(() -> (Integer) field(view, "elementsToLoad") != 1);
			assertEquals(View.GONE, app.loadingLayout.getVisibility());
			assertEquals(View.VISIBLE, view.getVisibility());
		} finally {
			// Counting down again frees the held handler if an assertion failed before the
			// release, so its thread isn't left blocked.
			othersAnswered.countDown();
			server.stop(0);
		}
	}

	@Test
	public void withoutTheFeedTheErrorDialogRefreshesOnceItIsUp() throws Exception {
		// With nothing listening on the port the first load fails, and an error dialog offers a
		// retry.
		feed.stop();
		ElNacionalApp app = startNews(null).get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.connection_error), shadowOf(error).getMessage().toString());
		assertEquals(View.GONE, newsView(app).getVisibility());

		// The server is restarted before the positive button is clicked, so the refresh it
		// triggers can load the bars.
		feed.start();
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(error.isShowing());
		idleUntil(() -> app.loadingLayout.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, newsView(app).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSurfaceMadeAgainAtOnceGetsADrawThread() throws Exception {
		NewsBarView view = newsView(startNews(null).get());
		List<Object> bars = field(view, "mElements");
		List<Object> newsBars = new ArrayList<Object>(bars);
		// The headlines bar is kept outside mElements, so it is added to the copy; only NewsBar
		// entries are then checked for loading stories.
		newsBars.add(field(view, "headerBar"));
		// Until its image is in, a story draws the loading animation, which Robolectric can't decode.
		idleUntil(() -> newsBars.stream().filter(bar -> bar instanceof NewsBar)
				.allMatch(bar -> AppTestSupport.<List<NewsElement>>field(bar, "elementsList").stream().noneMatch(story -> story.isLoading)));
		// A surface whose canvas can be drawn on, unlike Robolectric's.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Robolectric's SurfaceView shadow keeps its holder in a private field. Replacing it makes
		// lockCanvas hand the draw thread the 480 x 800 bitmap canvas.
		Field holder = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
		holder.setAccessible(true);
		holder.set(shadowOf(view), new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		});

		// The draw thread waits in the middle of a frame while the surface goes and comes back.
		CountDownLatch held = new CountDownLatch(1);
		// Takes the bars list's monitor and keeps it for 500 ms; the latch tells the test once the
		// monitor is held.
		Thread frame = new Thread(() -> {
			synchronized (bars) {
				held.countDown();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		frame.start();
		held.await();
		// Creating the surface starts a draw thread, read back from mThread, which ends up BLOCKED
		// while the frame thread holds the list.
		view.surfaceCreated(view.getHolder());
		Thread drawing = field(view, "mThread");
		idleUntil(() -> drawing.getState() == Thread.State.BLOCKED);
		// Destroying and creating the surface again while that thread is blocked is the case under
		// test. Once the lock is released the old thread must end, so join returns, and mThread
		// must hold a new live thread.
		view.surfaceDestroyed(view.getHolder());
		view.surfaceCreated(view.getHolder());
		frame.join();
		drawing.join();
		Thread redrawing = field(view, "mThread");
		assertTrue(redrawing.isAlive());
		// Destroying the surface once more ends the redraw thread, as it ended the first one.
		view.surfaceDestroyed(view.getHolder());
	}

	@Test
	public void cancelOnTheErrorDialogClosesTheApp() {
		feed.stop();
		ElNacionalApp app = startNews(null).get();
		// Negative on the connection error dialog finishes the activity instead of retrying.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void refreshShowsLoadingAndReadsImagesBackFromTheCache() throws Exception {
		ElNacionalApp app = startNews(null).get();
		NewsBar headlines = field(newsView(app), "headerBar");
		List<NewsElement> first = field(headlines, "elementsList");
		// Waits for a full first load with the first image cached, so the refresh below starts
		// from a cached URL.
		idleUntil(() -> first.size() == 10 && app.mCache.getFromMemoryCache(first.get(0).news.imageURL) != null);
		Bitmap cached = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		// A distinct bitmap is put under the same URL and joined before the refresh. If the
		// reloaded story holds this very object, its image came from the cache rather than a new
		// download.
		Thread put = new Thread(() -> app.mCache.put(first.get(0).news.imageURL, cached));
		put.start();
		put.join();

		// The refresh shows the loading layout and swaps the refresh button for the spinner until
		// the reload ends.
		app.findViewById(R.id.btn_refresh).performClick();
		assertEquals(View.VISIBLE, app.loadingLayout.getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.pb_refresh).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.btn_refresh).getVisibility());

		idleUntil(() -> app.loadingLayout.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, app.findViewById(R.id.btn_refresh).getVisibility());
		// The list is read again after the reload rather than reusing the one read before it.
		List<NewsElement> reloaded = field(headlines, "elementsList");
		idleUntil(() -> reloaded.size() == 10 && reloaded.get(0).getBmNewsImg() != null);
		assertSame(cached, reloaded.get(0).getBmNewsImg());
	}

	@Test
	public void dragsMoveTheBarsAndATapOpensTheStoryUnderIt() throws Exception {
		ElNacionalApp app = startNews(null).get();
		NewsBarView view = newsView(app);

		// A small move is still a tap.
		touch(view, MotionEvent.ACTION_DOWN, 50, SUCESOS_Y);
		// A 10 px move across and down still counts as a tap, so the first Sucesos story, 1001,
		// opens.
		touch(view, MotionEvent.ACTION_MOVE, 60, SUCESOS_Y + 10);
		touch(view, MotionEvent.ACTION_UP, 60, SUCESOS_Y + 10);
		assertEquals("1001", openedStoryId(app));

		// Dragging the headlines left by one story brings the second under the finger.
		touch(view, MotionEvent.ACTION_DOWN, 200, HEADLINES_Y);
		// Dragging from x 200 to x 97 moves 103 px, more than one 100 px story, and the drag
		// itself opens nothing.
		touch(view, MotionEvent.ACTION_MOVE, 97, HEADLINES_Y);
		touch(view, MotionEvent.ACTION_UP, 97, HEADLINES_Y);
		assertEquals(null, shadowOf(app).getNextStartedActivityForResult());
		// x 50 now falls on the headlines' second story, 1002.
		tap(view, 50, HEADLINES_Y);
		assertEquals("1002", openedStoryId(app));

		// Dragging up by one bar puts Mundo where Sucesos was.
		touch(view, MotionEvent.ACTION_DOWN, 50, SUCESOS_Y);
		// Dragging up 125 px, one bar's spacing, moves Mundo into Sucesos' place, so a tap there
		// opens 1003.
		touch(view, MotionEvent.ACTION_MOVE, 50, SUCESOS_Y - 125);
		touch(view, MotionEvent.ACTION_UP, 50, SUCESOS_Y - 125);
		tap(view, 50, SUCESOS_Y);
		assertEquals("1003", openedStoryId(app));
	}

	@Test
	public void favouritesBarFollowsTheFileOnReturnFromAStory() throws Exception {
		// The favourites file stores each story as its JSON string, and titulo becomes the text
		// the bar shows.
		String favourite = new JSONObject().put("id", "2001").put("titulo", "Favorita guardada").toString();
		ArrayList<String> favourites = new ArrayList<String>();
		favourites.add(favourite);
		String file = RuntimeEnvironment.getApplication().getString(R.string.favs_file);
		File.writeListToFile(RuntimeEnvironment.getApplication(), file, favourites);

		ElNacionalApp app = startNews(null).get();
		NewsBarView view = newsView(app);
		idleUntil(() -> view.isFavsBarDisplayed);
		FavsBar bar = field(view, "favsBar");
		List<NewsElement> shown = field(bar, "elementsList");
		assertEquals("Favorita guardada", shown.get(0).news.text);

		tap(view, 50, HEADLINES_Y);
		Intent detail = shadowOf(app).getNextStartedActivityForResult().intent;
		// The file is emptied while the story is open, so a RESULT_OK return must re-read it and
		// hide the bar. Refilling the file before the next return brings the bar back.
		File.writeListToFile(app, file, new ArrayList<String>());
		shadowOf(app).receiveResult(detail, Activity.RESULT_OK, null);
		idleUntil(() -> !view.isFavsBarDisplayed);

		tap(view, 50, HEADLINES_Y);
		detail = shadowOf(app).getNextStartedActivityForResult().intent;
		File.writeListToFile(app, file, favourites);
		shadowOf(app).receiveResult(detail, Activity.RESULT_OK, null);
		idleUntil(() -> view.isFavsBarDisplayed);
	}

	private static Intent openStory(String id) {
		// This is the same extra the widget sets when a story is tapped; the app opens that
		// story's panel.
		return new Intent(RuntimeEnvironment.getApplication(), ElNacionalApp.class).putExtra("tordator.en_newsid", id);
	}

	/** Taps the panel's bottom icon at the index: 0 share, 1 favourite, 2 e-mail, 3 close. */
	private static void tapPanelIcon(ElNacionalApp app, NewsDetail panel, int index) {
		int interspace = app.getResources().getInteger(R.integer.detail_bottom_bar_icon_interspace);
		// Icons start at the panel's x plus a quarter of its width plus one gap, and each takes 32
		// px plus interspace. Adding 16 hits an icon's middle; for index 1 that is left + 32 +
		// interspace + 16.
		int left = (Integer) field(panel, "mX") + (Integer) field(panel, "width") / 4 + interspace;
		// The icons' bottom edge is the screen height less the bar's padding and bottom margin. 16
		// above it is their middle, and the header height is added as for the bar positions.
		int bottom = (Integer) field(panel, "screenHeight") - app.getResources().getInteger(R.integer.detail_bottom_bar_padding)
				- app.getResources().getInteger(R.integer.DETAIL_BOTTOM_TOOLBAR_MARGIN_BOTTOM);
		tap(newsView(app), left + index * (32 + interspace) + 16, app.headerLayout.getHeight() + bottom - 16);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void storyIdFromTheWidgetOpensItsPanelWithTheFetchedStory() throws Exception {
		ElNacionalApp app = startNews(openStory("1007")).get();
		NewsBarView view = newsView(app);
		assertTrue(view.isDetailOpen());
		NewsDetail panel = field(view, "newsDetail");
		// The story is fetched by id, so its text appears only after that request returns.
		idleUntil(() -> panel.news.text != null);
		assertEquals("La inflación mensual baja por tercer mes", panel.news.text);
		String story = panel.news.getJSONString();
		assertEquals("1007", new JSONObject(story).getString("id"));
		String file = app.getString(R.string.favs_file);

		// Index 1 toggles the favourite: the first tap adds the story's JSON to the file and shows
		// a toast, and the second tap removes it.
		tapPanelIcon(app, panel, 1);
		assertTrue(((List<?>) File.readListFromFile(app, file)).contains(story));
		assertEquals(app.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast());
		tapPanelIcon(app, panel, 1);
		assertFalse(((List<?>) File.readListFromFile(app, file)).contains(story));
		assertEquals(app.getString(R.string.fav_removed), ShadowToast.getTextOfLatestToast());

		// Index 2 starts a chooser wrapping an e-mail intent whose body is the story's enlace.
		tapPanelIcon(app, panel, 2);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals(new JSONObject(story).getString("enlace"), email.getStringExtra(Intent.EXTRA_TEXT));

		// An image that already has the panel's size is kept as it is.
		Bitmap exact = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		// Request id 0 goes to the panel; the immutable 200 x 120 bitmap must stay the same object
		// and unrecycled.
		panel.setResult(exact, null, 0);
		assertSame(exact, field(panel, "bmNewsImg"));
		assertFalse(exact.isRecycled());

		// Index 3 closes the panel.
		tapPanelIcon(app, panel, 3);
		assertFalse(view.isDetailOpen());
	}

	@Test
	public void backClosesThePanelThenAsksBeforeLeaving() {
		ElNacionalApp app = startNews(openStory("1007")).get();
		assertTrue(newsView(app).isDetailOpen());
		// The first back only closes the open panel and leaves the activity running.
		app.onBackPressed();
		assertFalse(newsView(app).isDetailOpen());

		// With no panel open, back asks with closing_msg: negative keeps the activity, and
		// positive finishes it.
		app.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.closing_msg), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(confirm.isShowing());
		assertFalse(app.isFinishing());

		app.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void aboutShowsNameVersionAndText() {
		ElNacionalApp app = startNews(null).get();
		assertEquals("Acerca de", optionsMenu(app).findItem(R.id.about).getTitle());
		assertTrue(shadowOf(app).clickMenuItem(R.id.about));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message is the app name, the version label, 1.0 and the about text joined with
		// nothing between them.
		assertEquals(app.getString(R.string.app_name) + app.getString(R.string.menu_about_version) + "1.0"
				+ app.getString(R.string.menu_about_title), message);
	}

	@Test
	public void rotationSwapsTheLoadingBackgroundAndPlacesTheBarsAgain() throws Exception {
		ActivityController<ElNacionalApp> controller = startNews(null);
		ElNacionalApp app = controller.get();
		NewsBarView view = newsView(app);
		// Dragging up one bar puts Mundo at SUCESOS_Y before the rotation.
		touch(view, MotionEvent.ACTION_DOWN, 50, SUCESOS_Y);
		touch(view, MotionEvent.ACTION_MOVE, 50, SUCESOS_Y - 125);
		touch(view, MotionEvent.ACTION_UP, 50, SUCESOS_Y - 125);

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		// The same activity object survives the change, so the app handles the configuration
		// itself rather than being recreated.
		assertSame(app, controller.get());
		assertEquals(48, app.loadingLayout.getBackground().getIntrinsicWidth());
		// The tap opens 1001 in Sucesos again, so the bars were placed from the top after the
		// rotation.
		tap(view, 50, SUCESOS_Y);
		assertEquals("1001", openedStoryId(app));

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		// Back in portrait, the 32 px loading background returns.
		assertEquals(32, app.loadingLayout.getBackground().getIntrinsicWidth());
	}
}
