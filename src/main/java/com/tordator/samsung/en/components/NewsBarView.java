/*
 * Shows a vertical stack of horizontally scrollable news bars on a SurfaceView, with a header bar
 * on top and an optional detail panel above everything. init builds the header and the section
 * bars at fixed vertical spacing. Each bar reports through barLoaded, and when every expected
 * callback has arrived the loading indicator is hidden and either drawing starts or a
 * connection-error dialog appears. onTouchEvent hit-tests the touched object, then moves the whole
 * stack vertically, scrolls one bar sideways, or on a tap opens the detail activity for the
 * touched news element. doDraw, bar moves and favourites changes all lock mElements while using
 * it.
 */
package com.tordator.samsung.en.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.tordator.android.utils.Utils;
import com.tordator.samsung.en.DetailAction;
import com.tordator.samsung.en.ElNacionalApp;
import com.tordator.samsung.en.R;
import com.tordator.samsung.en.objects.BarElement;
import com.tordator.samsung.en.objects.News;
import com.tordator.samsung.en.objects.NewsElement;
import com.tordator.samsung.en.utils.Constants;

import java.util.ArrayList;
import java.util.Iterator;

import org.holoeverywhere.app.AlertDialog;

public class NewsBarView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Kinds of object a touch can land on; checkIfDragged stores one in clickedObjectType, and
	 * onTouchEvent picks its drag or tap handling from it.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_HEADER_BAR = 1;
	private static final int TYPE_NEWS_BAR = 2;
	private static final int TYPE_DETAIL_PANEL = 3;
	private static final int TYPE_ADS_BAR = 4;
	private static final int TYPE_FAVS_BAR = 5;

	/**
	 * Height of one bar, six times the OFFSET_Y_IMAGE integer; adjacent bars are spaced by this
	 * plus 5 pixels.
	 */
	private int newsElementHeight;
	private ViewThread mThread;
	/**
	 * Static, so shared by every instance; set from the display size in setScreenMeasures and from
	 * surfaceChanged.
	 */
	private static int mWidth, mHeight;

	private ArrayList<InfoBar> mElements;
	private Paint mPaint;
	/**
	 * origX/origY hold where the current touch went down, for the click tolerance;
	 * initialX/initialY hold the last processed point, so deltaX/deltaY are the move since the
	 * previous drag step.
	 */
	private float initialX = 0, initialY = 0, deltaX = 0, deltaY = 0, origX = 0,
			origY = 0;
	private NewsBar headerBar;
	/**
	 * posY is the running vertical scroll offset that animateVert applies to the whole stack.
	 */
	private int posY = 0, clickedObjectType = 0;
	private InfoBar touchedBar;
	private ElNacionalApp context;
	private boolean isClick, isLoading = true, firstLoad = true,
			didConnect = false;
	/**
	 * elementsToLoad counts barLoaded calls still awaited for the current load;
	 * notLoadableElements counts bars in mElements that are left out of that count.
	 */
	private int elementsToLoad, notLoadableElements;
	/**
	 * When non-null, a detail panel for the news with this id opens once a load succeeds.
	 */
	private String id = null;
	private FavsBar favsBar = null;
	private NewsDetail newsDetail;

	public boolean isFavsBarDisplayed = false;

	/**
	 * setScreenMeasures must run before any bar is built, since every bar constructor receives
	 * mWidth and mHeight.
	 */
	private void init(ElNacionalApp context, String id) {
		this.id = id;
		this.context = context;
		newsElementHeight = context.getResources().getInteger(
				R.integer.OFFSET_Y_IMAGE) * 6;
		mElements = new ArrayList<InfoBar>();
		mPaint = new Paint();
		getHolder().addCallback(this);
		// Created but not started here; surfaceCreated replaces it with a started thread because
		// this one is never alive.
		mThread = new ViewThread(this);
		mPaint.setColor(Color.WHITE);

		if (context.getResources().getBoolean(R.bool.is_tab)) {
			setupLargeImg();
		} else {
			setupMediumImg();
		}

		setupImgs();

		setScreenMeasures();

		notLoadableElements = 0;
		// The header sits at half a bar height and is kept outside mElements, which is why the
		// load counts add one for it.
		headerBar = new NewsBar(
				context,
				newsElementHeight / 2,
				"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10",
				"Destacadas", true, mWidth, mHeight, this);

		// Each list bar's y is (newsElementHeight + 5) times its 1-based index plus half a bar;
		// with a bar height of 60 the first lands at 65 + 30 = 95 and the second at 130 + 30 =
		// 160.
		mElements.add(new NewsBar(
				context,
				(newsElementHeight + 5) * (mElements.size() + 1)
						+ (newsElementHeight / 2),
				"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10&section=60000",
				"Sucesos", mWidth, mHeight, this));

		mElements.add(new NewsBar(
				context,
				(newsElementHeight + 5) * (mElements.size() + 1)
						+ (newsElementHeight / 2),
				"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10&section=50000",
				"Mundo", mWidth, mHeight, this));

		mElements
				.add(new AdsBar(
						context,
						(newsElementHeight + 5) * (mElements.size() + 1)
								+ (newsElementHeight / 2),
						"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10&section=50000",
						"Publicidad", mWidth, mHeight, this));
		// the ads bar does not report a load result
		notLoadableElements += 1;

		mElements.add(new NewsBar(
				context,
				(newsElementHeight + 5) * (mElements.size() + 1)
						+ (newsElementHeight / 2),
				"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10&section=110000",
				"Regiones", mWidth, mHeight, this));

		mElements.add(new NewsBar(
				context,
				(newsElementHeight + 5) * (mElements.size() + 1)
						+ (newsElementHeight / 2),
				"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10&section=40000",
				"Economía", mWidth, mHeight, this));

		mElements.add(new NewsBar(
				context,
				(newsElementHeight + 5) * (mElements.size() + 1)
						+ (newsElementHeight / 2),
				"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10&section=70000",
				"Deportes", mWidth, mHeight, this));

		mElements
				.add(new NewsBar(
						context,
						(newsElementHeight + 5) * (mElements.size() + 1)
								+ (newsElementHeight / 2),
						"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10&section=130000",
						"Ciencia y Tecnología", mWidth, mHeight, this));

		mElements.add(new NewsBar(
				context,
				(newsElementHeight + 5) * (mElements.size() + 1)
						+ (newsElementHeight / 2),
				"http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=10&section=10001",
				"Salud", mWidth, mHeight, this));

		// Only constructs a FavsBar; it joins mElements through addFavoritesBar(FavsBar), which
		// also raises notLoadableElements.
		if (!context.getFavsList().isEmpty()) {
			addFavoritesBar();
		}

		// Eight list bars plus the header, minus the ads bar, gives eight expected callbacks;
		// adding a favourites bar raises both terms, so the result stays eight.
		elementsToLoad = (mElements.size() + 1) - notLoadableElements;

	}

	public NewsBarView(ElNacionalApp context) {
		super(context);
		init(context, null);
	}

	public NewsBarView(ElNacionalApp context, String id) {
		super(context);
		init(context, id);
	}

	public NewsBarView(ElNacionalApp context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}

	public NewsBarView(ElNacionalApp context, AttributeSet attrs, String id) {
		super(context, attrs);
		init(context, id);
	}

	/**
	 * Reads the default display size into the shared static fields; displayOnSurfaceChange calls
	 * it again to pick up a new size.
	 */
	private void setScreenMeasures() {
		Display disp = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		NewsBarView.mWidth = disp.getWidth();
		NewsBarView.mHeight = disp.getHeight();
	}

	public void doDraw(long elapsed, Canvas canvas) {
		// Nothing is drawn until the first load completes; during a later refresh, drawing goes
		// on once a bar of the new load has connected.
		if (!isLoading || !firstLoad) {

			if (didConnect) {
				canvas.drawColor(context.getResources().getColor(
						R.color.mainbackgroundcolor));

				// Locked so the list cannot change under the loop while favourites are added or
				// removed.
				synchronized (mElements) {
					for (InfoBar element : mElements) {
						element.doDraw(canvas);
					}
				}
				headerBar.doDraw(canvas);
				if (newsDetail != null) {
					newsDetail.doDraw(canvas);
				}

			}

		}
	}

	/**
	 * Only records the new size; repositioning happens in displayOnSurfaceChange.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		NewsBarView.mWidth = width;
		NewsBarView.mHeight = height;
	}

	/**
	 * Bars are repositioned and their visibility rechecked only when no load is in progress.
	 */
	public void displayOnSurfaceChange() {
		setScreenMeasures();
		if (!isLoading) {
			repositionAllBars();
			checkDisplayedElements(mWidth, mHeight);
		}
	}

	/**
	 * Starts a new thread only if none is running, so a recreated surface gets a fresh one and a
	 * repeated create does not start two.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (!mThread.isAlive()) {
			mThread = new ViewThread(this);
			mThread.setRunning(true);
			mThread.start();
		}

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mThread.isAlive()) {
			// Waits for the thread to finish, so it no longer draws on this surface and a surface
			// created next starts a fresh one.
			mThread.setRunning(false);
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * A bar drag moves the header and every list bar together: checkLast (dragging up, deltaY < 0)
	 * or checkFirst bounds the step, posY accumulates it, and list bar i goes to posY +
	 * (newsElementHeight + 5)(i + 1). A detail drag only scrolls the panel.
	 */
	private void animateVert(Object element, float distY) {
		if (element instanceof InfoBar) {
			synchronized (mElements) {
				int size = mElements.size();
				float res;
				if (deltaY < 0) {
					res = mElements.get(size - 1).checkLast(mWidth, mHeight,
							distY);
				} else {
					res = headerBar.checkFirst(mWidth, mHeight, distY);
				}
				posY += res;
				headerBar.animateVert(posY, mWidth, mHeight);
				for (int i = 0; i < size; i++) {
					InfoBar elem = mElements.get(i);
					elem.animateVert(
							posY + (newsElementHeight + 5) * (1 + i), mWidth,
							mHeight);
				}
			}
		} else if (element instanceof NewsDetail) {
			((NewsDetail) element).animateVert((int) distY);
		}
	}

	private void repositionAllBars() {

		headerBar.repositionBar();
		synchronized (mElements) {
			int size = mElements.size();
			for (int i = 0; i < size; i++) {
				InfoBar elem = mElements.get(i);
				elem.repositionBar();
			}
		}
	}

	/**
	 * Only the touched bar scrolls sideways; an AdsBar matches none of these branches and stays
	 * put.
	 */
	private void animateHoriz(Object element, float distX) {
		if (element instanceof NewsBar) {
			((NewsBar) element).animateHoriz(distX, mWidth, mHeight);
		} else if (element instanceof FavsBar) {
			((FavsBar) element).animateHoriz(distX, mWidth, mHeight);
		} else if (element instanceof NewsDetail) {
			((NewsDetail) element).animateHoriz(distX);
		}
	}

	/**
	 * Turns the raw y into view coordinates by subtracting the header layout's height, then tests
	 * the detail panel, the header, then list bars in order, so the first hit wins; a bar of any
	 * other subtype is returned without changing clickedObjectType.
	 */
	private Object checkIfDragged(float posX, float posY) {

		posY = posY - context.headerLayout.getHeight();

		if (newsDetail != null && newsDetail.isInArea(posX, posY)) {
			clickedObjectType = TYPE_DETAIL_PANEL;
			return newsDetail;
		}

		if (headerBar != null && headerBar.isInArea(posX, posY)) {
			clickedObjectType = TYPE_HEADER_BAR;
			return headerBar;
		}

		Iterator<InfoBar> iterator = mElements.iterator();
		while (iterator.hasNext()) {
			InfoBar bar = iterator.next();
			if (bar.isInArea(posX, posY)) {

				if (bar instanceof NewsBar) {
					clickedObjectType = TYPE_NEWS_BAR;
					return bar;
				} else if (bar instanceof AdsBar) {
					clickedObjectType = TYPE_ADS_BAR;
					return bar;
				} else if (bar instanceof FavsBar) {
					clickedObjectType = TYPE_FAVS_BAR;
					return bar;
				}

				else {
					return bar;
				}

			}
		}
		// TYPE_NONE makes the move and up handling ignore touchedBar.
		clickedObjectType = TYPE_NONE;
		return null;
	}

	/**
	 * Ignored while a load runs. Only the header and NewsBar instances reconnect, matching the
	 * count computed here, which leaves out the not-loadable bars.
	 */
	public void refresh() {
		if (!isLoading) {
			isLoading = true;
			context.showLoading();
			elementsToLoad = (mElements.size() + 1) - notLoadableElements;
			didConnect = false;
			headerBar.connect();
			synchronized (mElements) {
				for (InfoBar element : mElements) {
					if (element instanceof NewsBar) {
						((NewsBar) element).connect();
					}
				}
			}
		}
	}

	/**
	 * Asks the header and every list bar to recheck themselves against the given size.
	 */
	private void checkDisplayedElements(int width, int height) {
		headerBar.checkDisplayed(width, height);
		synchronized (mElements) {
			for (InfoBar element : mElements) {
				element.checkDisplayed(width, height);
			}
		}
	}

	/**
	 * Returns true for down and up events so the gesture keeps arriving here; move events return
	 * the superclass result.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		synchronized (e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				deltaX = deltaY = 0;
				origX = e.getRawX();
				origY = e.getRawY();
				initialX = origX;
				initialY = origY;

				System.out.println("action down " + initialX + ", " + initialY);
				Object obj = checkIfDragged(initialX, initialY);
				// touchedBar keeps its previous value when nothing is hit. Its later uses are gated
				// by clickedObjectType, which is TYPE_NONE in that case.
				if (obj instanceof NewsBar) {
					touchedBar = (NewsBar) obj;
				} else if (obj instanceof AdsBar) {
					touchedBar = (AdsBar) obj;
				} else if (obj instanceof FavsBar) {
					touchedBar = (FavsBar) obj;
				}

				isClick = true;
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				// small movements still count as a click
				if (isClick
						&& (Math.abs(e.getRawX() - origX) < 20)
						&& (Math.abs(e.getRawY() - origY) < 20)) {

				} else {

					// Once the finger leaves the 20-pixel box around the down point the gesture is
					// no longer a click, even if it returns. Example: down at (100, 200), move to
					// (105, 230): y is 30 away, so isClick turns false, deltaY = 30 beats deltaX =
					// 5, and the stack moves vertically.
					isClick = false;
					deltaX = e.getRawX() - initialX;
					deltaY = e.getRawY() - initialY;
					// The larger axis wins; equal deltas go horizontal.
					if (Math.abs(deltaY) > Math.abs(deltaX)) {
						if (clickedObjectType == TYPE_ADS_BAR
								|| clickedObjectType == TYPE_NEWS_BAR
								|| clickedObjectType == TYPE_FAVS_BAR
								|| clickedObjectType == TYPE_HEADER_BAR) {
							if (touchedBar != null)
								animateVert(touchedBar, deltaY);
						} else if (clickedObjectType == TYPE_DETAIL_PANEL
								&& newsDetail != null) {
							animateVert(newsDetail, deltaY);
						}
					} else if (Math.abs(deltaY) <= Math.abs(deltaX)) {
						if (clickedObjectType == TYPE_ADS_BAR
								|| clickedObjectType == TYPE_NEWS_BAR
								|| clickedObjectType == TYPE_FAVS_BAR
								|| clickedObjectType == TYPE_HEADER_BAR) {
							if (touchedBar != null)
								animateHoriz(touchedBar, deltaX);
						} else if (clickedObjectType == TYPE_DETAIL_PANEL
								&& newsDetail != null) {
							animateHoriz(newsDetail, deltaX);
						}
					}

					// Moving the anchor makes each later delta incremental, which animateVert
					// relies on as it adds every step to posY.
					initialX = e.getRawX();
					initialY = e.getRawY();

				}

				return super.onTouchEvent(e);

			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				// After a click no drag step ran, so initialX and initialY still equal the down
				// point.
				if (isClick) {
					System.out.println("clicked " + initialX + ", "
							+ (initialY - context.headerLayout.getHeight()));
					if ((clickedObjectType == TYPE_ADS_BAR
							|| clickedObjectType == TYPE_NEWS_BAR
							|| clickedObjectType == TYPE_FAVS_BAR
							|| clickedObjectType == TYPE_HEADER_BAR)
							&& touchedBar != null) {

						BarElement elem = null;

						// Children are hit-tested only while no detail panel is open; otherwise
						// elem stays null and the tap closes the panel.
						if (newsDetail == null
								&& (clickedObjectType == TYPE_NEWS_BAR || clickedObjectType == TYPE_HEADER_BAR)) {
							elem = (((NewsBar) touchedBar).isChildInArea(
									initialX,
									initialY
											- context.headerLayout.getHeight()));
						} else if (newsDetail == null
								&& clickedObjectType == TYPE_FAVS_BAR) {
							elem = (((FavsBar) touchedBar).isChildInArea(
									initialX,
									initialY
											- context.headerLayout.getHeight()));
						}

						if (elem != null && elem instanceof NewsElement) {

							Intent detailActivityIntent = new Intent(context,
									DetailAction.class);

							// FLAG_ACTIVITY_NO_HISTORY keeps DetailAction off the back stack once
							// the user leaves it.
							detailActivityIntent
									.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

							News news = ((NewsElement) elem).news;

							Bundle bundle = new Bundle();

							// The news travels as its JSON string under the "jsonNews" key.
							bundle.putString("jsonNews", news.getJSONString());

							detailActivityIntent.putExtras(bundle);

							context.startActivityForResult(detailActivityIntent,
									context.DETAIL_ACTIVITY_ID);
						} else {
							// Reached by a tap on an empty spot of a bar, on the ads bar, or on
							// any bar while the panel is open.
							if (newsDetail != null) {

								closeDetail();
							}
						}
					} else if (clickedObjectType == TYPE_DETAIL_PANEL) {
						// The panel gets coordinates with both the header layout height and the
						// notification bar height removed.
						newsDetail.clicked(
								initialX,
								initialY - context.headerLayout.getHeight()
										- context.notifBarHeight);
					}
				} else {
					System.out.println("not click");
				}
			}
			return true;
		}
	}

	/**
	 * Fills shared static Constants bitmaps: the no-photo image at 5 by 3 image offsets, and four
	 * news element backgrounds 5 offsets wide and one bar (6 offsets) high.
	 */
	private void setupImgs() {
		Resources res = getResources();

		int imageOffset = context.getResources().getInteger(
				R.integer.OFFSET_Y_IMAGE);

		int width = imageOffset * 5, height = imageOffset * 3;

		Constants.BITMAP_IMAGE_NOTAVAIL = Utils.makeBitmapCopy(res,
				R.drawable.no_foto, width, height);
		Constants.BITMAP_NEWS_ELEMENT_GREY_SMALL = Utils.makeBitmapCopy(
				getResources(), R.drawable.noticia_peq_gris, width,
				newsElementHeight);
		Constants.BITMAP_NEWS_ELEMENT_ORANGE_SMALL = Utils.makeBitmapCopy(
				getResources(), R.drawable.noticia_peq_naranja, width,
				newsElementHeight);
		Constants.BITMAP_NEWS_ELEMENT_BLUE_LARGE = Utils.makeBitmapCopy(
				getResources(), R.drawable.noticia_grande_azul, width,
				newsElementHeight);
		Constants.BITMAP_NEWS_ELEMENT_ORANGE_LARGE = Utils.makeBitmapCopy(
				getResources(), R.drawable.noticia_grande_naranja, width,
				newsElementHeight);

	}

	/**
	 * Stored globally; init picks 168 on tablets (is_tab) and 120 otherwise.
	 */
	private void setupMediumImg() {
		Constants.NEWS_ELEMENT_IMG_WIDTH = 120;
	}

	private void setupLargeImg() {
		Constants.NEWS_ELEMENT_IMG_WIDTH = 168;
	}

	/**
	 * Called once per loadable bar per load. At zero the load ends: loading is hidden, the count
	 * is reset, and either the requested detail opens or the view is hidden behind a
	 * connection-error dialog whose buttons refresh or finish the activity.
	 */
	public void barLoaded(int status) {
		// This bar's result; the local shadows the field, which is updated through
		// this.didConnect.
		boolean didConnect = status == context.CONNECTION_OK ? true
				: false;
		elementsToLoad--;
		// The field turns true once any bar of this load has connected, which is enough for
		// doDraw to start drawing and for the load to count as a success.
		this.didConnect |= didConnect;
		if (elementsToLoad == 0) {
			context.hideLoading();
			isLoading = false;
			firstLoad = false;
			// This reset does not subtract notLoadableElements; refresh recomputes the count
			// before the next load starts.
			elementsToLoad = (mElements.size() + 1);
			if (this.didConnect) {
				// Runs after every successful load, refreshes included, and builds the detail from
				// a News carrying only the id.
				if (id != null) {

					News news = new News();
					news.id = id;
					newsDetail = new NewsDetail(context, news, mWidth, mHeight);
				}
			} else {
				setVisibility(View.GONE);
				context.loadingLayout.setVisibility(View.VISIBLE);
				// The dialog cannot be dismissed without a button; refresh proceeds from it
				// because isLoading is already false here.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.connection_error))
						.setCancelable(false)
						.setPositiveButton(
								"Refrescar",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										refresh();
										dialog.cancel();
									}
								})
						.setNegativeButton("Cancelar",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										context.finish();
									}
								});
				builder.create().show();

			}
		}
	}

	public boolean isDetailOpen() {
		return newsDetail != null;
	}

	/**
	 * Closes and drops the panel, so isDetailOpen turns false and taps reach the bars' children
	 * again.
	 */
	public void closeDetail() {
		if (newsDetail != null) {

			newsDetail.close();
			newsDetail = null;

		}
	}

	/**
	 * Reloads the held favourites bar, or constructs a new one just below the last list bar when
	 * none is held.
	 */
	public void refreshFavs() {
		if (favsBar != null) {
			favsBar.fetchFavs();
		} else {
			new FavsBar(
					context,
					(newsElementHeight + 5) * (mElements.size() + 1)
							+ (newsElementHeight / 2), mWidth, mHeight, this);
		}
	}

	public void addFavoritesBar() {
		new FavsBar(context,
				(newsElementHeight + 5) * (mElements.size() + 1)
						+ (newsElementHeight / 2), mWidth, mHeight, this);
	}

	/**
	 * Appends at the end of mElements, matching the y from addFavoritesBar, which used the list
	 * size before this add.
	 */
	public void addFavoritesBar(FavsBar fvBar) {

		isFavsBarDisplayed = true;

		favsBar = fvBar;
		synchronized (mElements) {
			mElements.add(favsBar);
			notLoadableElements += 1;
			// The favourites bar counts as not loadable, so the callbacks still expected stay as
			// they are, even while the bars are loading. Removal below undoes this.
		}
	}

	public void removeFavoritesBar() {

		isFavsBarDisplayed = false;

		if (favsBar != null) {
			synchronized (mElements) {

				// Lowers the not-loadable count only if the bar was really in the list, keeping it
				// equal to the number of such bars present.
				if (mElements.contains(favsBar)) {
					mElements.remove(favsBar);
					notLoadableElements -= 1;

				}

			}
		}

		// Cleared even when not found, so refreshFavs builds a new bar next time.
		favsBar = null;

	}
}
