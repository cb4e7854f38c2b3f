/*
 * Runs a home-screen app widget that shows news stories three at a time, with page arrows, a
 * refresh button, a frame-by-frame loading spinner and the local temperature. Broadcasts arrive in
 * onReceive, which turns alarm ticks and button taps into a headline request and a weather request
 * through HttpConnectionHelper. The results come back through the two setResult callbacks, keyed
 * by a stream-type constant or, for thumbnails, a story index. Parsed stories, cached thumbnails
 * and the weather sit in instance fields, while the page number, the loading flag and the spinner
 * frame are kept in the default SharedPreferences. Every redraw rebuilds the whole RemoteViews
 * layout, listeners included, and pushes it to every instance of this widget through its
 * ComponentName.
 */
package com.tordator.samsung.en;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tordator.android.networking.HttpConnectionHelper;
import com.tordator.android.networking.HttpConnectionResultHelper;
import com.tordator.android.utils.File;
import com.tordator.android.utils.Utils;
import com.tordator.samsung.en.objects.News;
import com.tordator.samsung.en.objects.Weather;
import com.tordator.samsung.en.utils.Constants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class ElNacionalWidget extends AppWidgetProvider implements HttpConnectionResultHelper {

	public static String ACTION_WIDGET_CONFIGURE = "ActionConfigureWidget";
	public static String ACTION_WIDGET_SHOW_NEWS = "ActionWidgetShowNews";
	/**
	 * Each story slot has its own action because PendingIntents whose Intents differ only in
	 * extras count as equal, so with one shared action and FLAG_UPDATE_CURRENT all three slots
	 * would open the last story set.
	 */
	public static String ACTION_WIDGET_SHOW_NEWS_1 = "ActionWidgetShowNews1";
	public static String ACTION_WIDGET_SHOW_NEWS_2 = "ActionWidgetShowNews2";
	public static String ACTION_WIDGET_SHOW_NEWS_3 = "ActionWidgetShowNews3";
	public static String ACTION_WIDGET_BW_ARROW = "ActionWidgetBWArrow";
	public static String ACTION_WIDGET_FW_ARROW = "ActionWidgetFWArrow";
	/**
	 * RECEIVER restarts the refresh timer, RECEIVER_REFRESH fetches the feeds, and LOADING is the
	 * spinner tick sent every 200 ms while a fetch runs.
	 */
	public static final String ACTION_WIDGET_RECEIVER = "ActionWidgetReceiver";
	public static final String ACTION_WIDGET_RECEIVER_REFRESH = "ActionWidgetReceiverRefresh";
	public static final String ACTION_WIDGET_LOADING = "ActionWidgetLoading";
	/**
	 * Holds the whole parsed feed across all pages, not just the visible slots; it stays null
	 * until a news response is parsed.
	 */
	private List<News> noticiasList = null;
	/**
	 * Keyed by image URL. A key with a null value marks a download that has been requested but has
	 * not yet returned.
	 */
	private HashMap<String, Bitmap> newsImgs = null;
	/**
	 * Stories per page, matching the three entry views in widget_main.
	 */
	private int MAX_NEWS = 3;
	private Context context;
	/**
	 * Spinner frames that onLoading cycles through in order.
	 */
	private int[] loading = { R.drawable.cargando0, R.drawable.cargando1,
			R.drawable.cargando2, R.drawable.cargando3 };
	/**
	 * Ids passed to HttpConnectionHelper and handed back to setResult so each response can be told
	 * apart.
	 */
	private final int NEWS_STREAM = 0;
	private final int NEWS_STREAM_PAGE_UP = 2;
	private final int NEWS_STREAM_PAGE_DOWN = 3;
	private final int WEATHER_STREAM = 1;
	private Weather localWeather;
	/**
	 * Coordinates in millionths of a degree; a latitude of 0 is treated as having no location yet.
	 */
	private int latE6 = 0;
	private int longE6 = 0;
	/**
	 * Zero-based page index; the copy under widget_en_page_num in preferences is the one that
	 * carries over between broadcasts.
	 */
	private int actualPage = 0;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		//Sanitize preferences
		final SharedPreferences prefMngr = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefMngr.edit();
		// Restarts the spinner at its first frame.
		editor.putInt("widget_en_loading_pos", 0);
		editor.commit();
		// With a refresh rate above zero this starts the repeating refresh alarm; with zero it
		// sends a single refresh broadcast now.
		createTimer(context, ACTION_WIDGET_RECEIVER_REFRESH);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// Each branch below compares the action by string, so these constants must match the
		// actions set on the alarms and click intents.
		if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
			// Cancelling first keeps a restart from leaving the spinner alarm running and replaces
			// the refresh alarm with one at the current rate.
			cancelTimers(context);
			createTimer(context, ACTION_WIDGET_RECEIVER_REFRESH);
		} else if (intent.getAction().equals(ACTION_WIDGET_RECEIVER_REFRESH)) {
			refreshNews(null);
		} else if (intent.getAction().equals(ACTION_WIDGET_SHOW_NEWS_1)) {
			onNewsClicked(context, intent);
		} else if (intent.getAction().equals(ACTION_WIDGET_SHOW_NEWS_2)) {
			onNewsClicked(context, intent);
		} else if (intent.getAction().equals(ACTION_WIDGET_SHOW_NEWS_3)) {
			onNewsClicked(context, intent);
		} else if (intent.getAction().equals(ACTION_WIDGET_FW_ARROW)) {
			refreshNews(true);
		} else if (intent.getAction().equals(ACTION_WIDGET_BW_ARROW)) {
			refreshNews(false);
		} else if (intent.getAction().equals(ACTION_WIDGET_LOADING)) {
			onLoading(context, intent);
		}
		// Lets AppWidgetProvider still dispatch the standard widget broadcasts, such as update and
		// disabled, to onUpdate and onDisabled.
		super.onReceive(context, intent);
	}

	/**
	 * Moves the stored page one step and wraps it into range, as a ceiling of size / MAX_NEWS;
	 * with 10 stories there are 4 pages, so forward from page 3 gives 4 % 4 = 0 and backward from
	 * 0 gives (-1 % 4) + 4 = 3. The list must be non-empty, or allowedPages is 0 and the modulo
	 * divides by zero; parseNewsFeed checks this before calling.
	 */
	private void updatePage(boolean forward) {
		final SharedPreferences prefMngr = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefMngr.edit();
		// Starts from the stored page, not the field, so the page survives between broadcasts.
		try {
			actualPage = prefMngr.getInt("widget_en_page_num", 0);
		} catch (Exception e) {
		}
		if (forward) {
			actualPage++;
		} else {
			actualPage--;
		}
		int allowedPages = (noticiasList.size() / MAX_NEWS);
		if ((noticiasList.size() % MAX_NEWS) > 0) {
			allowedPages++;
		}
		if(actualPage >= 0){
			actualPage = actualPage % (allowedPages);
		} else {
			// Java's remainder keeps the sign of the dividend, so -1 % 4 is -1 and adding
			// allowedPages brings it back to the last page.
			actualPage = (actualPage % allowedPages) + allowedPages;
		}
		editor.putInt("widget_en_page_num", actualPage);
		editor.commit();
	}

	/**
	 * Wires the config, arrow and refresh buttons onto the given views; every redraw must call
	 * this because each RemoteViews replaces the whole widget.
	 */
	private void setupListeners(Context context, RemoteViews views) {
		setupRefreshListener(context, views);
		final Intent configIntent = new Intent(context,
				WidgetConfigurationActivity.class);
		configIntent.setAction(ACTION_WIDGET_CONFIGURE);
		final Intent backwardIntent = new Intent(context,
				ElNacionalWidget.class);
		backwardIntent.setAction(ACTION_WIDGET_BW_ARROW);
		final Intent forwardIntent = new Intent(context,
				ElNacionalWidget.class);
		forwardIntent.setAction(ACTION_WIDGET_FW_ARROW);

		// Getting Intents
		final PendingIntent configPendingIntent = PendingIntent.getActivity(
				context, 0, configIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.button_config, configPendingIntent);
		final PendingIntent backwardPendingIntent = PendingIntent
				.getBroadcast(context, 0, backwardIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.button_left, backwardPendingIntent);
		final PendingIntent forwardPendingIntent = PendingIntent.getBroadcast(
				context, 0, forwardIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.button_right, forwardPendingIntent);
		// Makes sure the refresh-rate entry holds an integer, writing 0 when it is missing or
		// unreadable.
		try {
			Integer.parseInt(File.readFile(context,
					"widget_en_refresh_rate"));
		} catch (Exception e) {
			int refreshRate = 0;
			File.writeFile(refreshRate + "", context,
					"widget_en_refresh_rate");
			e.printStackTrace();
		}
	}

	private void setupRefreshListener(Context context, RemoteViews views) {
		final Intent refreshIntent = new Intent(context,
				ElNacionalWidget.class);
		refreshIntent.setAction(ACTION_WIDGET_RECEIVER_REFRESH);
		final PendingIntent refreshPendingIntent = PendingIntent
				.getBroadcast(context, 0, refreshIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.button_refresh_img,
				refreshPendingIntent);
	}

	/**
	 * Null means a plain refresh of the current page, true a move forward and false a move back;
	 * the choice travels as the stream id and comes back in setResult.
	 */
	public void refreshNews(Boolean changePage) {
		int streamType = NEWS_STREAM;
		if (changePage != null) {
			if (changePage) {
				streamType = NEWS_STREAM_PAGE_UP;
			} else {
				streamType = NEWS_STREAM_PAGE_DOWN;
			}
		}
		// The spinner runs until a news response, good or failed, reaches setResult, which cancels
		// it.
		setLoading(context, ACTION_WIDGET_LOADING);
		// The headline feed, as the main screen's "Destacadas" bar reads it.
		HttpConnectionHelper.getStream("http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10", context, this, streamType);
		// The weather request goes out on its own and does not wait for the news result.
		refreshWeather();
	}

	private void refreshWeather() {
		getLocation();

		// Without a known location no weather is requested and the widget keeps showing only news.
		if (latE6 != 0) {
			HttpConnectionHelper.getStream("http://weather.example/ig/api?weather=,,," + latE6 + "," + longE6, context, this, WEATHER_STREAM);
		}
	}


	/**
	 * Opens the app on the tapped story, passing its id on under the same extra key the slot's
	 * intent used.
	 */
	private void onNewsClicked(Context context, Intent intent) {
		this.context = context;

		String newsID = "";
		try {
			newsID = intent.getStringExtra("tordator.en_newsid");
		} catch (NullPointerException npe) {
		}
		// A missing extra becomes an empty id, so the app still opens.
		if (newsID == null) {
			newsID = "";
		}
		final Intent appIntent = new Intent(context, ElNacionalApp.class);
		appIntent.putExtra("tordator.en_newsid", newsID);

		final PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws one spinner frame per LOADING tick; a tick that arrives once the flag is cleared draws
	 * nothing.
	 */
	private void onLoading(Context context, Intent intent) {
		final SharedPreferences prefMngr = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isLoading = prefMngr.getBoolean("widget_en_is_loading",
				false);
		if (isLoading) {
			final int layout = R.layout.widget_loading;
			final RemoteViews views = new RemoteViews(context.getPackageName(),
					layout);
			setupRefreshListener(context, views);
			int pos = 0;
			try {
				pos = prefMngr.getInt("widget_en_loading_pos", 0);
			} catch (Exception e) {

			}
			pos++;
			// Steps through the four frames, 0, 1, 2, 3, then back to 0.
			pos = (pos % loading.length);
			final SharedPreferences.Editor editor = prefMngr.edit();
			editor.putInt("widget_en_loading_pos", pos);
			editor.commit();
			// Only the refresh button is wired on this layout, so while loading the other buttons
			// do nothing.
			views.setImageViewResource(R.id.button_refresh_img, loading[pos]);
			final AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			appWidgetManager.updateAppWidget(new ComponentName(context,
					ElNacionalWidget.class), views);
		}
	}

	/**
	 * isPageUp follows refreshNews: null for a plain refresh, true or false for a page move.
	 */
	private void parseNewsFeed(InputStream inputStream, Context context,
			Boolean isPageUp) {
		// Parse the document
		if (inputStream != null) {
			// Replaces the whole story list, so image indices from earlier requests now point into
			// the new list.
			noticiasList = parseNewsStream(inputStream);
			// Removing imgs from cache. An empty list has no page to turn to.
			if (isPageUp != null && !noticiasList.isEmpty()) {
				// The cached thumbnails are dropped after a page move, so the new page's images
				// are fetched again.
				updatePage(isPageUp);
				clearNewsEntryImages();
			} else if (isPageUp == null) {
				// A plain refresh stays on the stored page.
				actualPage = PreferenceManager.getDefaultSharedPreferences(context).getInt("widget_en_page_num", 0);
			}
			Log.d(context.getString(R.string.app_name), "Widget page: "
					+ actualPage);
		}
		// Runs even when the stream is null, redrawing from whatever list is already held.
		update();
	}

	private void parseWeatherFeed(InputStream inputStream) {
		localWeather = parseWeatherStream(inputStream);
		update();
	}

	private void update() {
		// Shows the slice [page*3, (page+1)*3); page 2 covers stories 6, 7 and 8.
		getNewsImages(actualPage * MAX_NEWS, (actualPage + 1) * MAX_NEWS);
		updateNewsFeed(actualPage * MAX_NEWS, (actualPage + 1) * MAX_NEWS);
	}

	private void updateNewsFeed(int initPos, int endPos) {
		if (noticiasList != null) {
			if (!noticiasList.isEmpty()) {
				setupNewsEntries(noticiasList, initPos, endPos);
			}
		}
	}

	/**
	 * Starts a download for each story in the range whose image URL is not yet in the cache;
	 * stories past the list end are skipped.
	 */
	private void getNewsImages(int initPos, int endPos) {
		if (noticiasList != null) {
			if (!noticiasList.isEmpty()) {
				News entrada;
				for (int i = initPos; i < endPos && i < noticiasList.size(); i++) {
					entrada = noticiasList.get(i);
					if (newsImgs == null) {
						newsImgs = new HashMap<String, Bitmap>();
					}
					// Registers the URL with a null bitmap and asks for the image, with the story's
					// index as its id. setResult fills the bitmap in, and until then
					// setupNewsEntry leaves the slot image unchanged.
					if (!newsImgs.keySet().contains(entrada.imageURL)) {
						newsImgs.put(entrada.imageURL, null);
						HttpConnectionHelper.getBitmap(entrada.imageURL, context, this, i);
					}
				}
			}
		}
	}

	/**
	 * Builds the main layout from the given range and pushes it; a null list, as after a
	 * connection error, gives a layout with only its buttons wired.
	 */
	private void setupNewsEntries(List<News> newsList, int initPos, int endPos) {

		final int layout = R.layout.widget_main;
		final RemoteViews views = new RemoteViews(context.getPackageName(),
				layout);
		if (newsList != null) {
			int i = initPos;
			int listSize = newsList.size();
			// Slot 1 is filled whenever the range starts inside the list; slots 2 and 3 are hidden
			// when the list runs out, so with 10 stories page 3 shows only story 9.
			if (i < endPos && i < listSize) {
				setupNewsEntry(newsList.get(i), views, R.id.text_content_1,
						R.id.text_title_1, R.id.entry_1, R.id.entry_img_1,
						ACTION_WIDGET_SHOW_NEWS_1);
				i++;
			}
			if (i < endPos && i < listSize) {
				setupNewsEntry(newsList.get(i), views, R.id.text_content_2,
						R.id.text_title_2, R.id.entry_2, R.id.entry_img_2,
						ACTION_WIDGET_SHOW_NEWS_2);
				i++;
			} else {
				views.setViewVisibility(R.id.entry_2, View.INVISIBLE);
			}
			if (i < endPos && i < listSize) {
				setupNewsEntry(newsList.get(i), views, R.id.text_content_3,
						R.id.text_title_3, R.id.entry_3, R.id.entry_img_3,
						ACTION_WIDGET_SHOW_NEWS_3);
				i++;
			} else {
				views.setViewVisibility(R.id.entry_3, View.INVISIBLE);
			}
			// The weather shows whenever a parse has produced one, whichever response triggered
			// the redraw.
			if (localWeather != null) {
				views.setTextViewText(R.id.tv_weather,
						(localWeather.degrees + " \u00b0C"));
				views.setImageViewResource(R.id.iv_weather,
						localWeather.wIcon);
			}
		}

		// Listeners go on last so the pushed layout has every button wired.
		setupListeners(context, views);
		final AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		appWidgetManager.updateAppWidget(new ComponentName(context,
				ElNacionalWidget.class), views);
	}

	/**
	 * Fills one slot: the section name as its title, the story text as its body, a tap intent
	 * carrying the story id, and the thumbnail once it has arrived.
	 */
	private void setupNewsEntry(News newsEntry, RemoteViews views,
			int textViewDescription, int textViewTitle, int entryLayout,
			int entryImage, String intentAction) {
		views.setTextViewText(textViewDescription, newsEntry.text);
		views.setTextViewText(textViewTitle, newsEntry.sectionName);

		final Intent openNewsIntent = new Intent(context, ElNacionalWidget.class);
		openNewsIntent.setAction(intentAction);
		openNewsIntent.putExtra("tordator.en_newsid", newsEntry.id);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, openNewsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(entryLayout, pendingIntent);
		// Until the download returns the slot image is not touched, so the layout's own image
		// shows.
		if (newsImgs != null) {
			if (newsImgs.get(newsEntry.imageURL) != null) {
				views.setImageViewBitmap(entryImage,
						newsImgs.get(newsEntry.imageURL));
			}
		}
	}

	/**
	 * Called for each thumbnail download; streamID is the story index given in getNewsImages. The
	 * image is scaled to the constant width and six times the OFFSET_Y_IMAGE integer, stored under
	 * that story's image URL, and the widget is redrawn.
	 */
	public void setResult(Bitmap imgDecoded, String filename, Integer streamID) {
		if (newsImgs == null) {
			newsImgs = new HashMap<String, Bitmap>();
		}
		int imageHeight = context.getResources()
				.getInteger(R.integer.OFFSET_Y_IMAGE) * 6;
		if (imgDecoded != null) {
			if (noticiasList != null) {
				// An index past the current list, as after a reload with fewer stories, is
				// ignored.
				if (noticiasList.size() > streamID) {
					Bitmap scaledImage = Bitmap.createScaledBitmap(imgDecoded,
							Constants.NEWS_ELEMENT_IMG_WIDTH, imageHeight, true);
					newsImgs.put(noticiasList.get(streamID).imageURL, scaledImage);
					// The source bitmap is released once the scaled copy is cached, unless the
					// scaling returned the source itself.
					if (scaledImage != imgDecoded) imgDecoded.recycle();
					// The redraw asks for images again, but the URL is now in the cache, so no new
					// request is sent.
					update();
				}
			}
		}
	}

	/**
	 * Handles feed responses; a null stream means the connection failed.
	 */
	public void setResult(InputStream inputStream, Integer streamType) {
		// streamType is an Integer, so these comparisons unbox it to int.
		if (streamType == WEATHER_STREAM) {
			if (inputStream != null) {
				parseWeatherFeed(inputStream);
			}
		} else if (streamType == NEWS_STREAM) {
			// Stops the spinner as soon as news comes back, before parsing.
			cancelLoading(context);
			if (inputStream != null) {
				parseNewsFeed(inputStream, context, null);
			} else {
				cancelLoading(context);
				Toast.makeText(context,
						context.getString(R.string.connection_error),
						Toast.LENGTH_SHORT).show();
				// Pushes the bare layout so the buttons still work after the failure.
				setupNewsEntries(null, 0, 0);
			}
		} else if (streamType == NEWS_STREAM_PAGE_DOWN
				|| streamType == NEWS_STREAM_PAGE_UP) {
			cancelLoading(context);
			if (inputStream != null) {
				parseNewsFeed(inputStream, context,
						streamType == NEWS_STREAM_PAGE_UP);
			} else {
				cancelLoading(context);
				Toast.makeText(context,
						context.getString(R.string.connection_error),
						Toast.LENGTH_SHORT).show();
				setupNewsEntries(null, 0, 0);
			}
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-character chunks and closes it; a null stream gives
	 * an empty string and a read failure gives null.
	 */
	private String convertStreamToString(InputStream is) {
		String result;

		if (is != null) {
			result = null;
			try {
				Writer writer = new StringWriter();
				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(new InputStreamReader(is,
							"UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}
				// Only reached once the reader loop and closing the stream have both finished
				// without an exception.
				result = writer.toString();
			} catch (Exception e) {
			}
		} else {
			result = "";
		}

		return result;
	}

	// The feed is a JSON array of stories. A story that fails to parse ends the list there.
	private List<News> parseNewsStream(InputStream inputStream) {
		List<News> newsList = new ArrayList<News>();
		try {
			JSONArray stories = new JSONArray(convertStreamToString(inputStream));
			for (int i = 0; i < stories.length(); i++) {
				newsList.add(new News(stories.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newsList;
	}

	/**
	 * Reads the first current_conditions element of the XML, taking the data attribute of its
	 * temp_c and icon children. It returns null when no such element appears or when any error
	 * occurs, and always closes the stream.
	 */
	private Weather parseWeatherStream(InputStream inputStream) {
		Weather myWeather = null;
		final XmlPullParser parser = Xml.newPullParser();
		try {
			// Set the feed stream
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();
			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Tags before current_conditions are ignored because myWeather is still null.
					if (name.equalsIgnoreCase("current_conditions")) {
						myWeather = new Weather();
					} else if (myWeather != null) {
						if (name.equalsIgnoreCase("temp_c")) {
							myWeather.degrees = Utils.getAttributes(parser).get(
									"data");
						} else if (name.equalsIgnoreCase("icon")) {
							myWeather.setIcon(Utils.getAttributes(parser).get(
									"data"));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					// Parsing stops at the end of the first block, so any later elements are not
					// read.
					if (name.equalsIgnoreCase("current_conditions")) {
						done = true;
					}
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			myWeather = null;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		return myWeather;
	}

	/**
	 * Uses request code 0 and no flags, so cancelTimer can rebuild a PendingIntent that matches
	 * this one for the same action.
	 */
	private void createTimer(Context context, String action) {
		int seconds = getRefreshRate(context);
		final Intent widgetUpdate = new Intent(context, ElNacionalWidget.class);
		widgetUpdate.setAction(action);
		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, 0);
		if (seconds > 0) {
			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// The first run fires at once, then repeats every seconds * 1000 ms; 900 seconds gives
			// 900000 ms.
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(), seconds * 1000, newPending);
		} else {
			try {
				newPending.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Cancels the alarm for the action and then the PendingIntent itself.
	 */
	private void cancelTimer(Context context, String action) {
		final Intent widgetUpdate = new Intent(context, ElNacionalWidget.class);
		widgetUpdate.setAction(action);
		final PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, 0);
		final AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
		newPending.cancel();
	}

	private void cancelTimers(Context context) {
		cancelTimer(context, ACTION_WIDGET_RECEIVER_REFRESH);
		cancelLoading(context);
	}

	private void cancelLoading(Context context) {
		cancelLoading(context, ACTION_WIDGET_LOADING);
	}

	/**
	 * Reads the refresh interval in seconds; when the entry cannot be read or parsed it writes 0
	 * and returns 0, which means refresh once with no repeating alarm.
	 */
	private int getRefreshRate(Context context) {
		int refreshRate = 0;
		// if the file can't be read, create it with the default rate
		try {
			refreshRate = Integer.parseInt(Utils.readFile(context,
					"widget_en_refresh_rate"));
		} catch (Exception e) {
			Utils.writeFile(refreshRate + "", context,
					"widget_en_refresh_rate");
		}
		return refreshRate;
	}

	/**
	 * Sets the loading flag and starts a repeating alarm that sends the action every 200 ms to
	 * drive onLoading.
	 */
	private void setLoading(Context context, String action) {
		final SharedPreferences prefMngr = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefMngr.edit();
		editor.putBoolean("widget_en_is_loading", true);
		editor.commit();
		final Intent widgetUpdate = new Intent(context, ElNacionalWidget.class);
		widgetUpdate.setAction(action);
		final PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, 0);
		final AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), 200, newPending);
	}

	/**
	 * Clears the flag first, so a tick that is already queued draws nothing, then cancels the
	 * alarm and its PendingIntent.
	 */
	private void cancelLoading(Context context, String action) {
		final SharedPreferences prefMngr = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefMngr.edit();
		editor.putBoolean("widget_en_is_loading", false);
		editor.commit();
		final Intent widgetUpdate = new Intent(context, ElNacionalWidget.class);
		widgetUpdate.setAction(action);
		final PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, 0);
		final AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(newPending);
		newPending.cancel();
	}

	/**
	 * Runs when the last instance of the widget is removed and stops both the refresh and spinner
	 * alarms.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		cancelTimers(context);
	}

	/**
	 * Registers the listener with the first provider that accepts it, then reads that provider's
	 * last known location. A fix such as 41.5, -2.25 becomes latE6 41500000 and longE6 -2250000,
	 * with the cast cutting off any fraction.
	 */
	private void getLocation() {
		final LocationManager myLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		final LocationListener myLocationListener = new MyLocationListener();
		boolean keepgoing = true;
		String locationProvider = null;
		// Each provider that throws is logged and skipped; keepgoing turns false as soon as one
		// accepts.
		for (int i = 0; i < myLocationManager.getAllProviders().size()
				&& keepgoing; i++) {
			locationProvider = myLocationManager.getAllProviders().get(i);
			try {
				myLocationManager.requestLocationUpdates(locationProvider, 0,
						0, myLocationListener);
				keepgoing = false;
			} catch (Exception e) {
				Log.d(context.getString(R.string.app_name), "Widget location provider "
						+ locationProvider + " not working");
			}
		}
		if (keepgoing == false) {
			if (locationProvider != null) {
				myLocationManager.requestLocationUpdates(locationProvider, 0,
						0, myLocationListener);
				final Location loc = myLocationManager
						.getLastKnownLocation(locationProvider);
				// With no last known location the coordinates keep their earlier values, and
				// refreshWeather sends nothing while latE6 is 0.
				if (loc != null) {
					latE6 = (int) (loc.getLatitude() * 1000000);
					longE6 = (int) (loc.getLongitude() * 1000000);
				} else {
					Log
							.d(context.getString(R.string.app_name),
									"Widget last known location unavailable");
				}
			}
		}
	}

	/**
	 * Stores the first fix it receives into the widget's coordinate fields for the next weather
	 * request.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location argLocation) {
			latE6 = (int) (argLocation.getLatitude() * 1000000);
			longE6 = (int) (argLocation.getLongitude() * 1000000);
			// One fix is enough: each refresh asks again, and the last known location it reads
			// then holds this one.
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	/**
	 * Recycles every cached bitmap and empties the map, so any later update fetches each image
	 * again.
	 */
	private void clearNewsEntryImages() {
		if (newsImgs != null) {
			for (Bitmap bm : newsImgs.values()) {
				if (bm != null) {
					try {
						bm.recycle();
					} catch (Exception e) {
						// Ignore bitmaps that fail to recycle
					}
				}
			}
			newsImgs.clear();
		}
	}

}
