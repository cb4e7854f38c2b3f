package com.tordator.samsung.en.components;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.tordator.android.networking.HttpConnectionHelper;
import com.tordator.android.networking.HttpConnectionResultHelper;
import com.tordator.samsung.en.ElNacionalApp;
import com.tordator.samsung.en.R;
import com.tordator.samsung.en.objects.BarElement;
import com.tordator.samsung.en.objects.News;
import com.tordator.samsung.en.objects.NewsElement;
import com.tordator.samsung.en.utils.Constants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Bar of favourite news. It rebuilds its elements from app.getFavsList() on a background thread,
 * then adds itself to or removes itself from NewsBarView.
 */
public class FavsBar extends InfoBar implements HttpConnectionResultHelper {

	private ArrayList<NewsElement> elementsList;
	protected HashMap<Integer, NewsElement> elementsMap;
	private FavsBar self;

	public FavsBar(ElNacionalApp app, int y, int wWidth, int wHeight,
			NewsBarView nbview) {
		super(app, y, app.getString(R.string.favs_section_name), wWidth,
				wHeight, nbview);
		init();
	}

	@SuppressLint("UseSparseArrays")
	private void init() {
		self = this;
		elementsMap = new HashMap<Integer, NewsElement>();
		elementsList = new ArrayList<NewsElement>();
		// The list is empty here, so this yields elementLargeWidth - elementWidth - 3, which is -3
		// because both widths equal imageOffset*5.
		width = elementLargeWidth + (elementWidth + 3) * (elementsList.size() - 1);

		fetchFavs();
	}

	public void fetchFavs() {
		// Every reload scrolls back to the left edge.
		mX = 0;
		if (elementsList.size() != 0) {
			// The old elements are swapped out for fresh collections first, and only then are
			// their images cleared.
			ArrayList<NewsElement> tempList = elementsList;
			elementsList = new ArrayList<NewsElement>();
			elementsMap = new HashMap<Integer, NewsElement>();
			for (NewsElement elem : tempList) {
				elem.clearImg();
			}
		}

		final ArrayList<String> favs = app.getFavsList();

		Thread parseNewsThread = new Thread() {
			public void run() {
				try {
					// Element i is laid out by index, so i must equal its position in
					// elementsList. An exception stops the loop and keeps the elements added so
					// far.
					for (int i = 0; i < favs.size(); i++) {
						processSingleNews(new News(favs.get(i)), i);
					}
				} catch (Exception e) {

				}

				// Three-pixel gaps between elements. With imageOffset 10 and 3 favourites: 50 +
				// 53*2 = 156.
				width = elementLargeWidth + (elementWidth + 3) * (elementsList.size()-1);
				
				// Checking isFavsBarDisplayed keeps the bar from being added twice or removed when
				// absent.
				if (elementsList.isEmpty() && nbview.isFavsBarDisplayed) {
					nbview.removeFavoritesBar();
				} else if (!elementsList.isEmpty() && !nbview.isFavsBarDisplayed) {
					nbview.addFavoritesBar(self);
				}
			}
		};
		parseNewsThread.start();

	}

	@Override
	public void animateVert(int distY, int wWidth, int wHeight) {
		super.animateVert(distY, wWidth, wHeight);
		System.out.println("animate vert "+distY);
		if (elementsList != null) {
			synchronized (elementsList) {
				for (int i = 0; i < elementsList.size(); i++) {
					NewsElement elem = elementsList.get(i);
					elem.moveY(mY, wWidth, wHeight);
					handleImageLoading(elem, i);
				}
			}
		}

	}

	@Override
	public void repositionBar() {
		super.setInitialPosition();
		if (elementsList != null) {
			synchronized (elementsList) {
				for (int i = 0; i < elementsList.size(); i++) {
					NewsElement elem = elementsList.get(i);
					elem.setInitialPosition();
					handleImageLoading(elem, i);
				}
			}
		}
	}

	@Override
	public void animateHoriz(float distX, int wWidth, int wHeight) {
		super.animateHoriz(distX, wWidth, wHeight);
		if (elementsList != null) {
			synchronized (elementsList) {

				for (int i = 0; i < elementsList.size(); i++) {
					NewsElement elem = elementsList.get(i);
					if (i == 0) {
						elem.moveX(mX, wWidth, wHeight);
					} else {
						// Offset past the large first element, i-1 regular ones and i gaps. With
						// mX 0 and widths 50, i=2 gives 6+50+50 = 106.
						elem.moveX((mX + 3 * i + elementWidth * (i - 1))
								+ elementLargeWidth, wWidth, wHeight);
					}
					handleImageLoading(elem, i);
				}
			}
		}
	}

	private void handleImageLoading(BarElement elem, int index) {
		handleImageLoading((NewsElement) elem, index);
	}

	@Override
	public void doDraw(Canvas canvas) {
		super.doDraw(canvas);
		if (elementsList != null) {
			synchronized (elementsList) {
				for (BarElement elem : elementsList) {
					elem.doDraw(canvas);
				}
			}
		}
	}

	public BarElement isChildInArea(float posX, float posY) {
		BarElement elem = null;
		// Returns the first element hit, or null.
		synchronized (elementsList) {
			for (BarElement element : elementsList) {
				if (element.isInArea(posX, posY)) {
					elem = element;
					break;
				}
			}
		}
		return elem;
	}

	@Override
	public void setResult(final Bitmap image, String url, final Integer id) {
		Runnable processImageThread = new Runnable() {

			public void run() {
				//bring the position-specific list
				synchronized (elementsList) {
					// id is the random key from fetchImage. An unknown id gives null, which
					// setNewsElemBitmap ignores.
					NewsElement elem = elementsMap.get(id);
					setNewsElemBitmap(elem, image);
				}
			}
		};

		processImageThread.run();

	}

	// centralized function to set news image bitmap to an element regardless of
	// where this image is coming from
	private void setNewsElemBitmap(final NewsElement elem, Bitmap image) {

		if (elem != null && image != null) {
			Bitmap bm = elem.getBmNewsImg();

			// Scaled to the element's width and the bar's image height (imageOffset*3).
			final Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, elem.width,
					elementImgHeight, true);

			// set image for adapter
			elem.setBmNewsImg(scaledBitmap);

			// put in cache
			// The cache write, keyed by imageURL, runs on its own thread so this caller does not
			// wait for it.
			Thread cacheStoreThread = new Thread() {
				public void run() {
					app.mCache.put(elem.news.imageURL, scaledBitmap);
				}
			};
			cacheStoreThread.start();

			// Scaling to the same size returns the image itself, which is now installed.
			if (scaledBitmap != image) image.recycle();
			// Only a bitmap installed by an earlier load is recycled, never the shared
			// BITMAP_IMAGE_NOTAVAIL placeholder.
			if (elem.imgLoaded && bm != null) {
				bm.recycle();
			}
			elem.imgLoaded = true;
		} else if (elem != null) {
			// A null image marks the element unloaded and shows the placeholder.
			elem.imgLoaded = false;

			elem.setBmNewsImg(Constants.BITMAP_IMAGE_NOTAVAIL);
		}

	}

	@Override
	@SuppressLint("UseSparseArrays")
	public void setResult(InputStream inputStream, Integer id) {

	}

	private void processSingleNews(News news, int i) {

		// add info to list
		news.sectionName = this.sectionName;

		NewsElement newsElem = null;
		// bring the position-specific list as synchronized
		synchronized (elementsList) {
			//creates appropriate element regarding where it is in the list
			if (isHeader) {
				// X is the element centre. Header bars use types 4 and 3 at yPos+mY, other bars
				// use 2 and 1 centred on mY. With imageOffset 10, i=1 is centred at 25+3+0+50 =
				// 78.
				if (i == 0) {
					newsElem = new NewsElement(elementLargeWidth / 2, yPos
							+ mY, 4, app, wWidth, wHeight);
				} else {
					newsElem = new NewsElement(elementWidth / 2 + i * 3
							+ elementWidth * (i - 1) + elementLargeWidth, yPos
							+ mY, 3, app, wWidth, wHeight);
				}
			} else {
				if (i == 0) {
					newsElem = new NewsElement(elementLargeWidth / 2, mY
							+ elementLargeHeight / 2, 2, app, wWidth, wHeight);
				} else {

					newsElem = new NewsElement(elementWidth / 2 + i * 3
							+ elementWidth * (i - 1) + elementLargeWidth, mY
							+ elementHeight / 2, 1, app, wWidth, wHeight);
				}
			}

			// Added under the same lock that the draw and animate loops take, with its news set
			// first, so threads that see the element also see its news.
			newsElem.news = news;
			elementsList.add(newsElem);

		}

		// acquire bitmap
		if (!newsElem.isDisplayed || news.imageURL == null
				|| news.imageURL.equals("")) {
			newsElem.setBmNewsImg(Constants.BITMAP_IMAGE_NOTAVAIL);
		} else {
			fetchImage(newsElem);
		}

		// set text if it came
		if (news.text != null) {
			newsElem.prepareLayouts();
		}

	}

	/**
	 * Each call starts a new thread. It fetches only when no bitmap is set, the element is
	 * displayed and no load is running. A hidden element without a bitmap is cleared.
	 */
	private void handleImageLoading(final NewsElement newsElem, int i) {
		Thread thread = new Thread() {
			public void run() {
				if (newsElem.getBmNewsImg() == null) {
					if (newsElem.isDisplayed) {
						if (!newsElem.isLoading) {
							System.out.println("fetching img: " + newsElem.news.sectionName + " " + newsElem.news.text);							
								fetchImage(newsElem);
						}
					} else {
						System.out.println("image cleared: " + newsElem.news.sectionName+ " " +newsElem.news.text);
						newsElem.clearImg();
					}
				}
			}
		};
		thread.start();

	}

	private void fetchImage(NewsElement newsElem) {
		final News news = newsElem.news;

		// Set before the cache lookup so handleImageLoading does not start a second fetch.
		newsElem.isLoading = true;
		
		CacheableBitmapDrawable cbm = app.mCache.get(news.imageURL);

		if (cbm == null) {
			System.out.println("2 IMG NOT IN CACHE " + news.imageURL);
			// image not available in cache, gotta download it
			// address the tasks with a random unique id
			Random randomGenerator = new Random(); 
			// Ids fall in 0..9999 and are redrawn until unused in elementsMap. Entries stay until
			// fetchFavs replaces the map.
			// Drawn and stored under the lock that setResult reads the map with, as several
			// threads fetch at once.
			int randomNum;
			synchronized (elementsList) {
				randomNum = randomGenerator.nextInt(10000);
				while (elementsMap.containsKey(randomNum)) {
					randomNum = randomGenerator.nextInt(10000);
				}
				// store that element with the unique id for later processing
				elementsMap.put(randomNum, newsElem);
			}
			
			final int randomID = randomNum;

			// fire image request
			app.runOnUiThread(new Runnable() {
				public void run() {
					// Calls the HTTP Helper class with the required params
					HttpConnectionHelper.getBitmap(news.imageURL, app, self,
							randomID);
				}
			});

		} else {
			System.out.println("2 IMG IS IN CACHE!!!");
			// image is in cache
			newsElem.setBmNewsImg(cbm.getBitmap());
		}
	}
	
	@Override
	public void checkDisplayed(int screenWidth, int screenHeight){
		synchronized (elementsList) {
			for (int i = 0; i < elementsList.size(); i++) {
				BarElement elem = elementsList.get(i);
				elem.isDisplayed(screenWidth, screenHeight);
				handleImageLoading(elem, i);
			}
		}
	}

}
