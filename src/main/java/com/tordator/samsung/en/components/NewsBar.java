/*
 * Loads a JSON array of news from the bar's URL and shows it as a horizontal row of NewsElement
 * tiles. The first tile is large, and each later tile is small with a 3-pixel gap before it.
 * Parsing runs on a background thread. Each move, redraw or visibility check then passes every
 * tile to handleImageLoading, which on its own thread fetches a missing image for a displayed tile
 * or clears a hidden one. Images come from app.mCache or from HttpConnectionHelper.getBitmap under
 * a random request id held in elementsMap, which setResult uses to find the tile. Both collections
 * are guarded by locking elementsList.
 */
package com.tordator.samsung.en.components;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.androidquery.callback.AjaxStatus;
import com.tordator.android.networking.HttpConnectionHelper;
import com.tordator.android.networking.HttpConnectionResultHelper;
import com.tordator.samsung.en.ElNacionalApp;
import com.tordator.samsung.en.objects.BarElement;
import com.tordator.samsung.en.objects.News;
import com.tordator.samsung.en.objects.NewsElement;
import com.tordator.samsung.en.utils.Constants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class NewsBar extends InfoBar implements HttpConnectionResultHelper {
	/**
	 * Maps each pending image request id to its tile so that setResult can find the tile when the
	 * bitmap arrives; newsCb replaces it whenever a new JSON array arrives.
	 */
	protected HashMap<Integer, NewsElement> elementsMap;
	/**
	 * Needed because inside the anonymous Runnable in fetchImage, this would be the Runnable and
	 * not the bar that receives the callback.
	 */
	private NewsBar _this;
	private ArrayList<NewsElement> elementsList;

	public NewsBar(ElNacionalApp app, int yPos, String url, String sectionName,
			int wWidth, int wHeight, NewsBarView nbview) {
		super(app, yPos, url, sectionName, wWidth, wHeight, nbview);
		init();
	}

	public NewsBar(ElNacionalApp app, int yPos, String url, String sectionName,
			boolean isHeader, int wWidth, int wHeight, NewsBarView nbview) {
		super(app, yPos, url, sectionName, isHeader, wWidth, wHeight, nbview);
		init();
	}

	public NewsBar(ElNacionalApp app, int yPos, String url, String sectionName,
			int wWidth, int wHeight, boolean isMundoSamsung, NewsBarView nbview) {
		super(app, yPos, url, sectionName, wWidth, wHeight, isMundoSamsung,
				nbview);
		init();
	}

	public NewsBar(ElNacionalApp app, int yPos, String url, String sectionName,
			boolean isHeader, int wWidth, int wHeight, boolean isMundoSamsung,
			NewsBarView nbview) {
		super(app, yPos, url, sectionName, isHeader, wWidth, wHeight,
				isMundoSamsung, nbview);
		init();
	}

	@SuppressLint("UseSparseArrays")
	private void init() {
		System.out.println("newsbar initial y:" + this.yPos);

		this._this = this;
		this.elementsMap = new HashMap<Integer, NewsElement>();
		this.elementsList = new ArrayList<NewsElement>();
		// The list is still empty here, so size()-1 is -1 and width becomes
		// elementLargeWidth-elementWidth-3; newsCb recomputes it once parsing ends, giving for 5
		// tiles elementLargeWidth+4*(elementWidth+3).
		this.width = elementLargeWidth + (elementWidth + 3)
				* (this.elementsList.size() - 1);

		connect();
	}

	public void connect() {
		// AQuery calls the method named "newsCb" on this object, so that method must keep its name
		// and its (String, JSONArray, AjaxStatus) signature.
		aq.ajax(url, JSONArray.class, this, "newsCb");
	}

	@Override
	public void animateVert(int distY, int wWidth, int wHeight) {
		super.animateVert(distY, wWidth, wHeight);
		NewsElement elem;

		if (this.elementsList != null) {
			synchronized (this.elementsList) {
				for (int i = 0; i < this.elementsList.size(); i++) {
					elem = this.elementsList.get(i);
					elem.moveY(mY, wWidth, wHeight);
					// A vertical move can bring a tile into view or take it out of view, so image
					// loading is checked again for each tile.
					handleImageLoading(elem, i);
				}
			}
		}
	}

	@Override
	public void repositionBar() {
		NewsElement elem;
		setInitialPosition();
		if (this.elementsList != null) {
			synchronized (this.elementsList) {
				for (int i = 0; i < this.elementsList.size(); i++) {
					elem = this.elementsList.get(i);
					elem.setInitialPosition();
					// Tiles go back to their initial positions, so their visibility and images are
					// reconsidered as well.
					handleImageLoading(elem, i);
				}
			}
		}
	}

	@Override
	public void animateHoriz(float distX, int wWidth, int wHeight) {
		super.animateHoriz(distX, wWidth, wHeight);
		NewsElement elem;

		if (this.elementsList != null) {
			synchronized (this.elementsList) {
				for (int i = 0; i < this.elementsList.size(); i++) {
					elem = this.elementsList.get(i);
					// Tile 0 sits at mX; tile i sits after the large tile, i gaps and i-1 small
					// tiles, so with a large width of 200 and a small width of 100, tile 2 is at
					// mX+6+100+200 = mX+306.
					if (i == 0) {
						elem.moveX(this.mX, wWidth, wHeight);
					} else {
						elem.moveX(
								this.mX + i * 3 + elementWidth * (i - 1)
										+ elementLargeWidth, wWidth, wHeight);
					}
					handleImageLoading(elem, i);
				}
			}
		}
	}

	private void handleImageLoading(BarElement elem, int index) {
		// Because of the cast, the call resolves to the NewsElement overload, which starts the
		// loading thread; it does not call itself.
		handleImageLoading((NewsElement) elem, index);
	}

	@Override
	public void doDraw(Canvas canvas) {
		super.doDraw(canvas);

		if (this.elementsList != null) {
			synchronized (this.elementsList) {
				for (BarElement elem : this.elementsList)
					elem.doDraw(canvas);
			}
		}
	}

	/**
	 * Returns the first tile that contains the point, or null if none does.
	 */
	public BarElement isChildInArea(float posX, float posY) {
		BarElement newsElem = null;
		synchronized (this.elementsList) {
			for (NewsElement elem : this.elementsList) {
				if (elem.isInArea(posX, posY)) {
					newsElem = elem;
					break;
				}
			}
		}
		return newsElem;
	}

	@Override
	public void setResult(final Bitmap image, String filename,
			final Integer id) {
		Runnable processImageThread = new Runnable() {
			@Override
			public void run() {
				synchronized (elementsList) {
					NewsElement elem=elementsMap.get(id);
					setNewsElemBitmap(elem, image);
				}
			}
		};

		// run() is called directly, so the lookup and scaling happen on the caller's thread under
		// the lock.
		processImageThread.run();
	}
	
	private void setNewsElemBitmap(final NewsElement elem,Bitmap image){
		if(elem!=null && image!=null){
			// The previous bitmap is kept so it can be recycled after the scaled one replaces it.
			Bitmap bm =	elem.getBmNewsImg();
			final Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, elem.width,
					elementImgHeight, true);
			elem.setBmNewsImg(scaledBitmap);
			
			Thread cacheStoreThread = new Thread(){
				@Override
				public void run(){
					// Stores the scaled bitmap under the image URL, so a later fetchImage for this
					// news finds it in the cache.
					app.mCache.put(elem.news.imageURL, scaledBitmap);
				}
			};
			cacheStoreThread.start();
			
			// Scaling to the same size returns the image itself, which is now installed.
			if (scaledBitmap != image) image.recycle();
			// Only a real loaded image is recycled; the shared BITMAP_IMAGE_NOTAVAIL placeholder
			// is installed with imgLoaded false, so it is never recycled here.
			if(elem.imgLoaded && bm!=null){
				bm.recycle();
			}
			elem.imgLoaded=true;
		}else if(elem!=null){
			elem.imgLoaded=false;
			elem.setBmNewsImg(Constants.BITMAP_IMAGE_NOTAVAIL);
		}		
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public void setResult(InputStream in, Integer id) {

	}

	@SuppressLint("UseSparseArrays")
	public void newsCb(String url, final JSONArray jsonNewsArray,
			AjaxStatus status) {
		if (jsonNewsArray != null) {
			// A new result resets the horizontal scroll, so the row starts from the first tile
			// again.
			this.mX = 0;
			nbview.barLoaded(app.CONNECTION_OK);
			// On reload, fresh collections replace the old ones before parsing, and the images of
			// the old tiles are cleared.
			if (this.elementsList.size() != 0) {
				ArrayList<NewsElement> tempList = this.elementsList;
				this.elementsList = new ArrayList<NewsElement>();
				this.elementsMap = new HashMap<Integer, NewsElement>();

				for (NewsElement elem : tempList) {
					elem.clearImg();
				}
			}

			Thread parseNewsThread = new Thread() {
				@Override
				public void run() {
					try {
						// An exception on any entry ends parsing of the rest and is swallowed, but
						// width is still computed from the tiles added so far.
						for (int i = 0; i < jsonNewsArray.length(); i++) {
							processSingleNews(jsonNewsArray.getJSONObject(i), i);
						}
					} catch (Exception e) {
					}
					
					width = elementLargeWidth + (elementWidth + 3)
							* (elementsList.size() - 1);
				}
			};
			parseNewsThread.start();
		} else {
			System.out.println(url);
			System.out.println("null content. Status code:" + status.getCode()
					+ " error:" + status.getMessage() + " dur:"
					+ status.getDuration());
			nbview.barLoaded(app.CONNECTION_ERROR_NOJSON);
		}
	}

	private void processSingleNews(JSONObject jsonNews, int elemIndex) {
		News news = new News(jsonNews);
		NewsElement newsElem;
		news.sectionName = sectionName;

		synchronized (this.elementsList) {
			// Header bars place tiles at yPos+mY; other bars place them half a tile height below
			// mY. The x passed is the left offset plus half the tile width.
			if (isHeader) {
				if (elemIndex == 0) {
					newsElem = new NewsElement(elementLargeWidth / 2, yPos + mY,
							4, app, wWidth, wHeight);
				} else {
					newsElem = new NewsElement(elementWidth / 2 + elemIndex
							* 3 + elementWidth * (elemIndex - 1)
							+ elementLargeWidth, yPos + mY, 3, app, wWidth,
							wHeight);
				}
			} else {
				if (elemIndex == 0) {
					newsElem = new NewsElement(elementLargeWidth / 2, mY
							+ elementLargeHeight / 2, 2, app, wWidth, wHeight);
				} else {
					newsElem = new NewsElement(elementWidth / 2 + elemIndex
							* 3 + elementWidth * (elemIndex - 1)
							+ elementLargeWidth, mY + elementHeight / 2, 1,
							app, wWidth, wHeight);
				}
			}

			// The news is set first, so threads that see the element also see its news.
			newsElem.news = news;
			this.elementsList.add(newsElem);
		}

		// At parse time an image is fetched only for a displayed tile with a non-empty URL; other
		// tiles show the placeholder until handleImageLoading runs.
		if (newsElem.isDisplayed && news.imageURL != null
				&& !news.imageURL.equals("")) {
			fetchImage(newsElem);
		} else {
			newsElem.setBmNewsImg(Constants.BITMAP_IMAGE_NOTAVAIL);
		}
		if(news.text!=null)
			newsElem.prepareLayouts();
	}
	
	private void handleImageLoading(final NewsElement newsElem, int index){
		Thread thread=new Thread(){
			@Override
			public void run(){			
				// Tiles that already have a bitmap, including the placeholder, are left alone.
				if (newsElem.getBmNewsImg() == null) {
					if (newsElem.isDisplayed) {
						// isLoading stops repeated moves from sending duplicate requests for the
						// same tile.
						if(!newsElem.isLoading){
							System.out.println("fetching img: "
									+ newsElem.news.sectionName+" "+newsElem.news.text);
							fetchImage(newsElem);
						}
					} else {
						System.out.println("image cleared: "
								+ newsElem.news.sectionName+" "+newsElem.news.text);
						newsElem.clearImg();
					}
				}
			}
		};
		
		thread.start();
	}

	private void fetchImage(final NewsElement newsElem) {
		final News news = newsElem.news;

		if (news.imageURL != null) {
			newsElem.isLoading=true;
			
			// On a cache hit, the cached bitmap is installed directly and no network request is
			// made.
			CacheableBitmapDrawable cbm = this.app.mCache.get(news.imageURL);
			if (cbm == null) {
				System.out.println("2 IMG NOT IN CACHE " + news.imageURL);

				// pick a request id not yet used in elementsMap, under the lock that setResult
				// reads it with, as several threads fetch at once
				Random randomGenerator = new Random();
				int randomNum;
				synchronized (this.elementsList) {
					// Ids fall in 0 to 9999, and the loop draws again until it finds an id with no
					// pending request.
					randomNum = randomGenerator.nextInt(10000);
					while (this.elementsMap.containsKey(randomNum)) {
						randomNum = randomGenerator.nextInt(10000);
					}
					this.elementsMap.put(randomNum, newsElem);
				}

				final int randomID = randomNum;
				// The HTTP helper is started from the UI thread, and its result comes back through
				// setResult under randomID.
				this.app.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HttpConnectionHelper.getBitmap(news.imageURL, app,
								_this, randomID);
					}
				});
			} else {
				System.out.println("2 IMG IS IN CACHE!!!");
				newsElem.setBmNewsImg(cbm.getBitmap());
			}
		}
	}

	@Override
	public void checkDisplayed(int displayWidth, int displayHeight) {
		NewsElement elem;

		synchronized (this.elementsList) {
			for (int i = 0; i < elementsList.size(); i++) {
				elem = this.elementsList.get(i);
				// Updates the tile's visibility flag for the current display size before
				// handleImageLoading reads it.
				elem.isDisplayed(displayWidth, displayHeight);
				handleImageLoading(elem, i);
			}
		}
	}
}
